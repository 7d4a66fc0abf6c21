package kd.epm.eb.common.params;

/** Model parameters, stored in eb_global_param under the constant's name. */
public enum ParamEnum {
    /** Round rule results to the metric's decimal places. */
    BG094
}
