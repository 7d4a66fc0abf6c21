/*
 * Immutable pair passed to IExpress.checkRuleEnlarge; both the rule and the dimension set are
 * stored by reference as given.
 */
package kd.epm.eb.olap.impl.execute;

import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Input of checkRuleEnlarge: the rule and the dimension numbers of its dataset.
 */
public class RuleEnlargeEvaluator {

    private final RuleDto ruleDto;
    private final Set<String> dimNumbers;

    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers) {
        this.ruleDto = ruleDto;
        this.dimNumbers = dimNumbers;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }
}
