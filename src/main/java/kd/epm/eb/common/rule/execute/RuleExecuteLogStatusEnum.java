/*
 * Two execution-log states, each with a code string equal to its constant name.
 */
package kd.epm.eb.common.rule.execute;

/**
 * Status of a rule execution log (eb_rule_instance_log.executestatus).
 */
public enum RuleExecuteLogStatusEnum {
    EXECUTING("EXECUTING"),
    FAIL("FAIL");

    private final String code;

    RuleExecuteLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
