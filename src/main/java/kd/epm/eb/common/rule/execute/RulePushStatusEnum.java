/*
 * A single detail-log state whose code equals its constant name.
 */
package kd.epm.eb.common.rule.execute;

/**
 * Status of a rule execution detail log (eb_rule_inst_detail_log.pushstatus).
 */
public enum RulePushStatusEnum {
    FAIL("FAIL");

    private final String code;

    RulePushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
