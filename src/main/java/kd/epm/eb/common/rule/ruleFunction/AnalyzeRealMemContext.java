/*
 * Immutable bundle of the inputs that one call of RuleFunction.analyzeRealMember needs for one
 * dimension of one traced cell. The constructor keeps every map by reference, so the caller's
 * later changes show through the getters. The base method reads dimNumber, viewMap,
 * dimViewNumberMap, currMemberMap and modelCache. viewMap and dimViewNumberMap may be null, but
 * currMemberMap must be non-null whenever the function selects no member.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Input of {@link RuleFunction#analyzeRealMember}: the dimension to resolve for one traced cell,
 * the item's members found so far and the left cell's members.
 */
public class AnalyzeRealMemContext {

    /**
     * Member lookups in RuleFunctionUtils.getRangeMembers go through this cache, with the view
     * resolved from the maps below.
     */
    private final IModelCacheHelper modelCache;
    /** Dimension number to view id of the dataset the item reads. */
    private final Map<String, Long> viewMap;
    /**
     * The only dimension resolved per call; a function bound to another dimension yields no
     * members for it.
     */
    private final String dimNumber;
    /** The item's members per dimension before any function is applied. */
    private final Map<String, Set<String>> currMemberMap;
    /** The traced (left) cell: dimension number to member number. */
    private final Map<String, String> leftMemberMap;
    private final Long datasetId;
    private final boolean yvRelationHasMem;
    /** View number to view id of this dimension. */
    private final Map<String, Long> dimViewNumberMap;
    private final Map<String, Set<String>> ruleLeftMembers;

    public AnalyzeRealMemContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                 Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap,
                                 Long datasetId, boolean yvRelationHasMem, Map<String, Long> dimViewNumberMap,
                                 Map<String, Set<String>> ruleLeftMembers) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.dimNumber = dimNumber;
        this.currMemberMap = currMemberMap;
        this.leftMemberMap = leftMemberMap;
        this.datasetId = datasetId;
        this.yvRelationHasMem = yvRelationHasMem;
        this.dimViewNumberMap = dimViewNumberMap;
        this.ruleLeftMembers = ruleLeftMembers;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * Entries may be missing: for a dimension absent here the base method returns only the
     * function's own members, possibly none.
     */
    public Map<String, Set<String>> getCurrMemberMap() {
        return currMemberMap;
    }

    public Map<String, String> getLeftMemberMap() {
        return leftMemberMap;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public boolean isYvRelationHasMem() {
        return yvRelationHasMem;
    }

    public Map<String, Long> getDimViewNumberMap() {
        return dimViewNumberMap;
    }

    public Map<String, Set<String>> getRuleLeftMembers() {
        return ruleLeftMembers;
    }
}
