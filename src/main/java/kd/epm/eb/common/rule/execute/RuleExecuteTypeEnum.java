/*
 * Two ways a run starts, each exposing through getType a code equal to its constant name.
 */
package kd.epm.eb.common.rule.execute;

/**
 * How a rule run was started: a retry of a failed run, or a dependent calculation.
 */
public enum RuleExecuteTypeEnum {
    REPEAT_CALC("REPEAT_CALC"),
    DEPEN("DEPEN");

    private final String code;

    RuleExecuteTypeEnum(String code) {
        this.code = code;
    }

    public String getType() {
        return code;
    }
}
