/*
 * Two retry outcomes, each with a code string equal to its constant name.
 */
package kd.epm.eb.common.rule.execute;

/**
 * Outcome of a retry, kept in eb_rule_instance_log.retrystatus.
 */
public enum RuleRetryStatusEnum {
    FAIL("FAIL"),
    SUCCESS("SUCCESS");

    private final String code;

    RuleRetryStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
