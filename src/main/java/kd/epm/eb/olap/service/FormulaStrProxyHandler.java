/*
 * Keeps a rule and a formula text until bind is called. Each call to bind builds a fresh copy of
 * the rule carrying that text.
 */
package kd.epm.eb.olap.service;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Gives a rule that is the given rule with another formula text (used to calculate one part of a
 * formula). The given rule is left unchanged.
 */
public class FormulaStrProxyHandler {

    private final RuleDto ruleDto;
    private final String formulaString;

    public FormulaStrProxyHandler(RuleDto ruleDto, String formulaString) {
        this.ruleDto = ruleDto;
        this.formulaString = formulaString;
    }

    public Object bind() {
        RuleDto copy = new RuleDto();
        try {
            // BeanUtils copies the readable properties of ruleDto onto copy; the destination comes
            // first in the argument order. A reflective failure is rethrown as a KDBizException
            // carrying the cause's message.
            BeanUtils.copyProperties(copy, ruleDto);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        // The formula is set after the copy so the original's formula does not overwrite it.
        copy.setFormulaString(formulaString);
        return copy;
    }
}
