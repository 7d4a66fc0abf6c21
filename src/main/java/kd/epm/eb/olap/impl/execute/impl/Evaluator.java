/*
 * Carries the rule, the model cache and the dimension numbers for one analyzeRange batch; the
 * constructor stores only these three, and bpMemberYearMap stays null until setBpMemberYearMap is
 * called.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Input of analyzeRange for one batch of the partition dimension. The partition dimension and the
 * dataset are not read here.
 */
public class Evaluator {

    private final RuleDto ruleDto;
    private final IModelCacheHelper modelCache;
    /**
     * Kept as the array passed in, not copied, so changes the caller makes to it are seen through
     * getDimensionNum.
     */
    private final String[] dimensionNum;
    /**
     * The only field that can change after construction; null until set.
     */
    private Map<String, String> bpMemberYearMap;

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNum, Dataset dataset) {
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNum = dimensionNum;
    }

    /** Called between batches; the items record nothing on the evaluator, so nothing is kept. */
    public void clearCollect() {
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String[] getDimensionNum() {
        return dimensionNum;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }
}
