package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Input of analyzeRange for one batch of the partition dimension. The rule's items record the
 * range they were analysed with (member key -> range); clearCollect empties it between batches.
 */
public class Evaluator {

    private final String partDimension;
    private final RuleDto ruleDto;
    private final IModelCacheHelper modelCache;
    private final String[] dimensionNum;
    private final Dataset dataset;
    private Map<String, String> bpMemberYearMap;
    private final Map<String, Map<String, Set<String>>> collect = new HashMap<>();

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNum, Dataset dataset) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNum = dimensionNum;
        this.dataset = dataset;
    }

    public void collect(String memberKey, Map<String, Set<String>> range) {
        collect.put(memberKey, range);
    }

    public Map<String, Map<String, Set<String>>> getCollect() {
        return collect;
    }

    public void clearCollect() {
        collect.clear();
    }

    public String getPartDimension() {
        return partDimension;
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

    public Dataset getDataset() {
        return dataset;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }
}
