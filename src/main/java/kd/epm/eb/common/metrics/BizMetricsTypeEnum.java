/*
 * Business metric kinds; only rule execution time is defined.
 */
package kd.epm.eb.common.metrics;

public enum BizMetricsTypeEnum {
    RULE_EXECUTE_TIME
}
