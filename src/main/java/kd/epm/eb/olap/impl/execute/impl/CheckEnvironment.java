/*
 * Holds the shared state of one rule check. The constructor indexes the rule's functions by
 * function key and its right-hand items by member key. It also resolves, once, the rule dataset's
 * dimension numbers, the main dimension's number and the data type of the first left-hand metric.
 * While the check walks the expression, callers move the enclosing-node fields (parentExpress,
 * parentToolEnum, spParentToolEnum, compare, rangeDataSetId) through setters and record findings
 * through the add methods. checkFunAndMemberRefDim reads what addFunRefDimension recorded, so a
 * set function's dimensions must be added before an item under it is checked. Getters hand out the
 * maps themselves, so later additions show through to every holder.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * State of a rule check (doCheck): the rule's model, functions and items, the function that
 * encloses the node being checked, and what the check records (dimensions per function, items
 * per set function, aggregation per item).
 */
public class CheckEnvironment {

    private final IModelCacheHelper modelCache;
    private final RuleDto ruleDto;
    /**
     * Function key -> function; a key that occurs twice keeps the later function.
     */
    private final Map<String, IRuleFunction> functionMap = new HashMap<>();
    /**
     * Member key -> right-hand item; a repeated member key keeps the last item.
     */
    private final Map<String, RuleRightItemDto> rightItemMap = new HashMap<>();
    private final Long dataSetId;
    /**
     * Dimension numbers of the rule dataset, empty rather than null when the rule has no dataset.
     */
    private final Set<String> currentDataSetDimSet;
    /**
     * Number of the rule's main dimension, or null when the rule names none or the cache has no
     * such dimension.
     */
    private final String mainDimNumber;
    /**
     * Data type of the first left-hand metric member, or null when there is none;
     * isTextOrEnumMetricDataType and isDateMetricDataType test it.
     */
    private final String metricDataType;

    /**
     * Enclosing expression of the node being checked; only its setter changes it, and it is never
     * read inside this class.
     */
    private IExpress parentExpress;
    private ToolEnum parentToolEnum;
    private ToolEnum spParentToolEnum;
    private Long rangeDataSetId;
    /** true while the operands of a comparison are checked */
    private boolean compare;
    /**
     * Function key -> dimension numbers the function works on, in the order added; read by
     * checkFunAndMemberRefDim.
     */
    private final Map<String, Set<String>> functionRefDimension = new HashMap<>();
    /**
     * Set function key -> member keys of the items it covers, in the order added, each kept once.
     */
    private final Map<String, Set<String>> funKeyRefMemKey = new HashMap<>();
    /**
     * Set function key -> key of its enclosing function; one parent per key, so a second call
     * replaces the first.
     */
    private final Map<String, String> funKeyRefParentFunKey = new HashMap<>();
    /**
     * Member key -> aggregation type index; the last index added for a key wins.
     */
    private final Map<String, Integer> memberAggType = new HashMap<>();
    /**
     * Member keys recorded under a period shift, each kept once in first-seen order.
     */
    private final Set<String> hasPeriodShiftMember = new LinkedHashSet<>();

    public CheckEnvironment(IModelCacheHelper modelCache, RuleDto ruleDto) {
        this.modelCache = modelCache;
        this.ruleDto = ruleDto;
        // Both lists may be null; the maps then stay empty and the lookups return null.
        if (ruleDto.getFunctions() != null) {
            for (RuleFunction function : ruleDto.getFunctions()) {
                functionMap.put(function.getFunctionKey(), function);
            }
        }
        if (ruleDto.getRuleRightItemDto() != null) {
            for (RuleRightItemDto item : ruleDto.getRuleRightItemDto()) {
                rightItemMap.put(item.getMemberKey(), item);
            }
        }
        this.dataSetId = ruleDto.getDataSetId();
        // Only the key set is kept, because the check only asks whether a dimension number belongs
        // to the dataset.
        this.currentDataSetDimSet = dataSetId == null ? Collections.emptySet() : modelCache.getDimensionMap(dataSetId).keySet();
        Dimension mainDimension = ruleDto.getMainDimensionId() == null ? null : modelCache.getDimension(ruleDto.getMainDimensionId());
        this.mainDimNumber = mainDimension == null ? null : mainDimension.getNumber();
        String metricDataType = null;
        // Only the first metric in the set's iteration order decides the type: left members
        // {Metric: {M1, M2}} look up M1 alone.
        Set<String> metrics = ruleDto.getLeftMembers() == null ? null : ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber());
        if (metrics != null && !metrics.isEmpty()) {
            // A metric unknown to the cache leaves the type null, so both type tests then return
            // false.
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metrics.iterator().next());
            metricDataType = metric == null ? null : metric.getDatatype();
        }
        this.metricDataType = metricDataType;
    }

    public RuleRightItemDto getRightItem(String memberKey) {
        return rightItemMap.get(memberKey);
    }

    /**
     * The dataset of a rule item: its own, or the rule's when it has none.
     */
    public Long getItemDataSetId(String memberKey) {
        RuleRightItemDto item = rightItemMap.get(memberKey);
        // Example: an item with dataset 7 gives 7; an unknown key, or an item whose dataset is
        // null, gives the rule's dataSetId, which may itself be null.
        return item != null && item.getDataSetId() != null ? item.getDataSetId() : dataSetId;
    }

    /**
     * Every dimension the set function works on must be a dimension of the item's dataset.
     */
    public void checkFunAndMemberRefDim(String setFunKey, String memberKey) {
        Set<String> dims = functionRefDimension.get(setFunKey);
        Long itemDataSetId = getItemDataSetId(memberKey);
        // With nothing recorded for the set function, or no dataset at all, there is nothing to
        // compare and the check passes.
        if (dims == null || itemDataSetId == null) {
            return;
        }
        // Example: function dimensions {Entity, Version} against a dataset that has only Entity
        // stop at Version.
        Set<String> datasetDims = modelCache.getDimensionMap(itemDataSetId).keySet();
        for (String dim : dims) {
            if (!datasetDims.contains(dim)) {
                Dimension dimension = modelCache.getDimension(dim);
                // Reports the dimension's name when the cache knows it, else its raw number; the
                // throw ends the loop at the first missing dimension.
                ParseExceptionCatcher.throwFunRefDimException(dimension == null ? dim : dimension.getName());
            }
        }
    }

    public boolean isTextOrEnumMetricDataType() {
        // A null type means no left metric was found, which counts as neither text nor date.
        return metricDataType != null && MetricDataTypeEnum.isString(metricDataType);
    }

    public boolean isDateMetricDataType() {
        return metricDataType != null && MetricDataTypeEnum.isDate(metricDataType);
    }

    public void addFunRefDimension(String funKey, String dimNumber) {
        // The set is created on first use for each function key; a repeated dimension is kept
        // once.
        functionRefDimension.computeIfAbsent(funKey, k -> new LinkedHashSet<>()).add(dimNumber);
    }

    public Map<String, Set<String>> getFunctionRefDimension() {
        return functionRefDimension;
    }

    public void addFunKeyRefMemKey(String setFunKey, String memberKey) {
        funKeyRefMemKey.computeIfAbsent(setFunKey, k -> new LinkedHashSet<>()).add(memberKey);
    }

    public Map<String, Set<String>> getFunKeyRefMemKey() {
        return funKeyRefMemKey;
    }

    public void addFunKeyRefParentFunKey(String setFunKey, String parentFunKey) {
        funKeyRefParentFunKey.put(setFunKey, parentFunKey);
    }

    public Map<String, String> getFunKeyRefParentFunKey() {
        return funKeyRefParentFunKey;
    }

    public void addMemberAggType(String memberKey, int aggTypeIndex) {
        memberAggType.put(memberKey, aggTypeIndex);
    }

    public Map<String, Integer> getMemberAggType() {
        return memberAggType;
    }

    public void addHasPeriodShiftMember(String memberKey) {
        hasPeriodShiftMember.add(memberKey);
    }

    public Set<String> getHasPeriodShiftMember() {
        return hasPeriodShiftMember;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Set<String> getCurrentDataSetDimSet() {
        return currentDataSetDimSet;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }

    public ToolEnum getParentToolEnum() {
        return parentToolEnum;
    }

    public void setParentToolEnum(ToolEnum parentToolEnum) {
        this.parentToolEnum = parentToolEnum;
    }

    public ToolEnum getSpParentToolEnum() {
        return spParentToolEnum;
    }

    public void setSpParentToolEnum(ToolEnum spParentToolEnum) {
        this.spParentToolEnum = spParentToolEnum;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    public Long getRangeDataSetId() {
        return rangeDataSetId;
    }

    public void setRangeDataSetId(Long rangeDataSetId) {
        this.rangeDataSetId = rangeDataSetId;
    }
}
