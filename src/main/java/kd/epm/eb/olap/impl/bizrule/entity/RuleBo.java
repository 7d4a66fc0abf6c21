/*
 * Wraps a RuleDto and exposes its id, number, main dimension and dataset through delegating
 * getters.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * A rule as the start of a trace; the identity getters read the wrapped rule.
 */
public class RuleBo {

    private final RuleDto ruleDto;

    public RuleBo(RuleDto ruleDto) {
        // The wrapped rule must not be null, because every getter reads through it; later changes
        // to the RuleDto show through these getters.
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public String getNumber() {
        return ruleDto.getNumber();
    }

    public Long getMainDimensionId() {
        return ruleDto.getMainDimensionId();
    }

    public Long getDataSetId() {
        return ruleDto.getDataSetId();
    }
}
