/*
 * Result kinds that RuleFunctionEnum attaches to each rule function.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * What a rule function returns.
 */
public enum RuleFunctionTypeEnum {
    Numeric, Bool, String, Member, MemberSet
}
