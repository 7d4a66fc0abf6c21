/*
 * Immutable triple that ties a batch-qualified rule key to the rule's definition and the
 * AlgoCalcRequest that computes it; all fields are final and set only in the constructor.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * One rule in one batch of a trace, with the request that computes it.
 */
public class RuleNodeBo {

    /** {@code <ruleId>_<offset tuple>}, not the rule id. */
    private final String ruleId;
    private final RuleDto ruleDto;
    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    /**
     * Because the key carries the offset tuple, two nodes of one rule at different offsets return
     * different values here.
     */
    public String getRuleId() {
        return ruleId;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }
}
