/*
 * Adds no behaviour to RuleFunction; RuleFunctionFactory builds this type whenever the stored
 * function name equals Member's name.
 */
package kd.epm.eb.common.rule.ruleFunction;

/**
 * The {@code @Member} function: the member of a dimension whose number is a value read from a
 * member tuple ({@code DIMGROUP}), given by a nested string function ({@code STRINGFUN}) or fixed.
 */
public class MemberRuleFunction extends RuleFunction {

    private static final long serialVersionUID = 1L;
}
