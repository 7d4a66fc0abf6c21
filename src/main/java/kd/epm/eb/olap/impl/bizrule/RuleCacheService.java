/*
 * Wraps the rules of a business model in a RuleCache holder, loading them through RuleService.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.List;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The rules of a business model. They are read on every call, so a rule upgrade is seen at once.
 */
public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    public RuleCache listRuleFromLocalCache(Long bizCtrlRangeId) {
        // Each call makes a new RuleCache and runs a fresh query; the id goes to
        // listRuleByBizModel, so the list is in seq order.
        return new RuleCache(RuleService.getInstance().listRuleByBizModel(bizCtrlRangeId));
    }

    public static class RuleCache {
        /**
         * The list is kept as given, not copied.
         */
        private final List<RuleDto> ruleDtoList;

        public RuleCache(List<RuleDto> ruleDtoList) {
            this.ruleDtoList = ruleDtoList;
        }

        public List<RuleDto> getRuleDtoList() {
            return ruleDtoList;
        }
    }
}
