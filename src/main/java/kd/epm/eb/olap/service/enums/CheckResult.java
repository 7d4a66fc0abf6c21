/*
 * Holds two constants, AlgoCalc and OlapCalc, which carry no data.
 */
package kd.epm.eb.olap.service.enums;

/**
 * How a rule is calculated: by the MDX engine or by the cube store.
 */
public enum CheckResult {
    AlgoCalc, OlapCalc
}
