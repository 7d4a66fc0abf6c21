/*
 * Serializable data object for one business rule, which RuleService rebuilds from the stored
 * ruledto JSON. Besides identity and status, it holds the formula text and its MDX halves, the
 * left range, and one entry per right-side item with the members that item reads or fixes, keyed
 * by memberKey. It also keeps period and Prior offsets per memberKey, functions, views and
 * successor rule ids. Collections start empty except oriRightMembers, rightMemberCacheNav,
 * dimRefProp and calcRefMember, which stay null until set. Setters keep the caller's object and
 * getters hand out the live one, so changes made outside alter the rule.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * A business rule: its formula, left range, right items, functions and offsets.
 */
public class RuleDto implements Serializable {

    /**
     * The fixed UID keeps Java serialization compatible while the fields stay the same; every
     * field type, including both LeafFeature types and RuleFunction, must itself be serializable
     * for that to work.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Rule id, which RuleBo.getId reads.
     */
    private Long id;
    private Long modelId;
    private String number;
    private String name;
    private Long groupId;
    /** Business model id; the key the rules are cached and reloaded by. */
    private Long bizCtrlRangeId;
    private String status;
    private String useScope;
    /** Dataset of the left side. */
    private Long dataSetId;
    /**
     * Read by RuleBo.getMainDimensionId, together with dataSetId.
     */
    private Long mainDimensionId;
    private Long mainDimensionViewId;
    /** The stored formula, {@code <left> = <right>}, items written {@code MBR:[memberKey]}. */
    private String formulaString;
    /**
     * RuleCalcContext takes its MDX strings through its constructor, so setting mdxLeft or
     * mdxRight later does not change a context that has already been built.
     */
    private String mdxLeft;
    private String mdxRight;
    /** Which left cells the rule writes, as the MDX engine takes it. */
    private LeafFeature leafFeature;
    /** The leaf setting the user chose. */
    private kd.epm.eb.olap.service.LeafFeature newLeafFeature;
    /**
     * Both flags default to false.
     */
    private boolean leftMainMemNotCalc;
    private boolean skipSelf;
    /** Left range: dimension number to member numbers; a missing or empty set is unrestricted. */
    private Map<String, Set<String>> leftMembers = new HashMap<>();
    /** One item per {@code MBR:[memberKey]} on the right side. */
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>();
    /** memberKey to dimension to members read by that item. */
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>();
    /**
     * Same shape as rightMembers (memberKey to dimension to members), but null until set.
     */
    private Map<String, Map<String, Set<String>>> oriRightMembers;
    /**
     * Same memberKey-to-dimension-to-members shape, also null until set.
     */
    private Map<String, Map<String, Set<String>>> rightMemberCacheNav;
    /** memberKey to dimension to the members the item fixes. */
    private Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>();
    /** Union of rightPageMembers over the items. */
    private Map<String, Set<String>> unionPageRightMembers = new HashMap<>();
    /** memberKey to budget-period offset. */
    private Map<String, Integer> offsetMap = new HashMap<>();
    /** JSON {memberKey: offset}. */
    private String periodOffset;
    /**
     * Starts empty; a missing key reads as null, not false.
     */
    private Map<String, Boolean> yearOffsetMap = new HashMap<>();
    private Map<String, String> definePeriodMap = new HashMap<>();
    /**
     * Null until set; priorOffsetMap holds the offsets themselves.
     */
    private String priorOffsetDim;
    /** memberKey to Prior offset. */
    private Map<String, Integer> priorOffsetMap = new HashMap<>();
    /**
     * Starts as an empty, mutable list.
     */
    private List<RuleFunction> functions = new ArrayList<>();
    /**
     * Dimension-to-set shape like leftMembers; this field and calcRefMember stay null until set.
     */
    private Map<String, Set<String>> dimRefProp;
    private Map<String, Set<String>> calcRefMember;
    /**
     * Defaults to false.
     */
    private boolean ifHasNotParam;
    /** Dimension number to view id. */
    private Map<String, Long> viewMap = new HashMap<>();
    private String ruleView;
    /** Comma-separated ids of the rules that follow. */
    private String successors;
    /**
     * Null until set, as are ruleView and successors.
     */
    private String offSuccessors;
    /**
     * Boxed Boolean, so it has a third state, null, which is also its initial value; unboxing it
     * to boolean while it is null throws.
     */
    private Boolean shrekRealNumCalc;
    /**
     * Defaults to false.
     */
    private boolean algoExecOlapRule;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public Long getMainDimensionViewId() {
        return mainDimensionViewId;
    }

    public void setMainDimensionViewId(Long mainDimensionViewId) {
        this.mainDimensionViewId = mainDimensionViewId;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        // mdxLeft and mdxRight are not derived from this text here. For example, the formula
        // "MBR:[a] = MBR:[b] * MBR:[c]" calls for two right items, b and c, and those have to be
        // set separately.
        this.formulaString = formulaString;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        // The two leaf settings use different LeafFeature types, so setting one never updates the
        // other.
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public boolean isLeftMainMemNotCalc() {
        return leftMainMemNotCalc;
    }

    public void setLeftMainMemNotCalc(boolean leftMainMemNotCalc) {
        this.leftMainMemNotCalc = leftMainMemNotCalc;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        // Keeps the caller's map; passing null replaces the default empty map with null.
        this.leftMembers = leftMembers;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        // The items and the memberKey maps (rightMembers, rightPageMembers, offsetMap,
        // priorOffsetMap) are separate objects, so setting one does not update the others.
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, Set<String>>> getOriRightMembers() {
        return oriRightMembers;
    }

    public void setOriRightMembers(Map<String, Map<String, Set<String>>> oriRightMembers) {
        this.oriRightMembers = oriRightMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, Set<String>>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String, Map<String, Set<String>>> rightPageMembers) {
        // unionPageRightMembers is not recomputed here and must be set again whenever the page
        // members change.
        this.rightPageMembers = rightPageMembers;
    }

    public Map<String, Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(Map<String, Set<String>> unionPageRightMembers) {
        // A union in this shape can be built by calling MapUtils.mergeMap on each value of
        // rightPageMembers.
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        // periodOffset is not regenerated here; for example, an offsetMap of {k1: -1} matches a
        // periodOffset of {"k1":-1} only when both have been set.
        this.offsetMap = offsetMap;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        // The text is stored as given, without parsing it into offsetMap.
        this.periodOffset = periodOffset;
    }

    public Map<String, Boolean> getYearOffsetMap() {
        return yearOffsetMap;
    }

    public void setYearOffsetMap(Map<String, Boolean> yearOffsetMap) {
        this.yearOffsetMap = yearOffsetMap;
    }

    public Map<String, String> getDefinePeriodMap() {
        return definePeriodMap;
    }

    public void setDefinePeriodMap(Map<String, String> definePeriodMap) {
        this.definePeriodMap = definePeriodMap;
    }

    public String getPriorOffsetDim() {
        return priorOffsetDim;
    }

    public void setPriorOffsetDim(String priorOffsetDim) {
        this.priorOffsetDim = priorOffsetDim;
    }

    public Map<String, Integer> getPriorOffsetMap() {
        return priorOffsetMap;
    }

    public void setPriorOffsetMap(Map<String, Integer> priorOffsetMap) {
        // Keyed by memberKey like offsetMap; the dimension it applies to is stored separately in
        // priorOffsetDim.
        this.priorOffsetMap = priorOffsetMap;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }

    public void setCalcRefMember(Map<String, Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        // Same dimension-number-to-view-id shape that IOlapQuery.addViews accepts.
        this.viewMap = viewMap;
    }

    public String getRuleView() {
        return ruleView;
    }

    public void setRuleView(String ruleView) {
        this.ruleView = ruleView;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        // Stores the id list, such as "101,102", as text, without parsing or checking it.
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Boolean getShrekRealNumCalc() {
        // May return null; see the field.
        return shrekRealNumCalc;
    }

    public void setShrekRealNumCalc(Boolean shrekRealNumCalc) {
        this.shrekRealNumCalc = shrekRealNumCalc;
    }

    public boolean isAlgoExecOlapRule() {
        return algoExecOlapRule;
    }

    public void setAlgoExecOlapRule(boolean algoExecOlapRule) {
        this.algoExecOlapRule = algoExecOlapRule;
    }
}
