/*
 * Describes one term on the right side of a rule formula: the item it reads and from which
 * dataset, its period offset and aggregation, the members it fixes or filters, and whether it sits
 * inside a rule function. It only holds values. formulaMemberList and refMemberMap start as empty
 * collections, while the other maps and lists start null until they are set.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One right-side term of a rule formula.
 */
public class RuleRightItemDto implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The item key, as in {@code MBR:[memberKey]}. */
    private String memberKey;
    /**
     * Boxed, so it is null until set.
     */
    private Long dataSetId;
    /** Budget-period offset, or null. */
    private Integer periodOffset;
    /** The offset counts within the year of definePeriod. */
    private boolean yearOffsetVar;
    private String definePeriod;
    private String yvLeftYearBp;
    private boolean yvRelationHasMem;
    private boolean periodshift;
    private boolean loop;
    /** {@code AggType} index. */
    private Integer aggType;
    /**
     * Starts empty, so the getter returns null only after setFormulaMemberList(null).
     */
    private List<FormulaMemberDto> formulaMemberList = new ArrayList<>();
    /** Members the item fixes; a present but empty set means no data. */
    private Map<String, Set<String>> refMemberMap = new HashMap<>();
    /**
     * Unlike refMemberMap this starts null, so readers must handle null as well as an empty map.
     */
    private Map<String, Set<String>> filterRefMemberMap;
    /** Key of the rule function that holds the item, or null. */
    private String refFunctionKey;
    /**
     * Starts null, like functionRefDimList and skipDimList below.
     */
    private Map<String, Long> refFunctionDimView;
    private List<String> functionRefDimList;
    /** Dimensions the rule function resolves. */
    private List<String> skipDimList;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * No offset is null rather than 0, so unboxing the result without a check throws
     * NullPointerException.
     */
    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    /**
     * A primitive, so it reads false until set; the same holds for the other boolean flags.
     */
    public boolean isYearOffsetVar() {
        return yearOffsetVar;
    }

    public void setYearOffsetVar(boolean yearOffsetVar) {
        this.yearOffsetVar = yearOffsetVar;
    }

    public String getDefinePeriod() {
        return definePeriod;
    }

    public void setDefinePeriod(String definePeriod) {
        this.definePeriod = definePeriod;
    }

    public String getYvLeftYearBp() {
        return yvLeftYearBp;
    }

    public void setYvLeftYearBp(String yvLeftYearBp) {
        this.yvLeftYearBp = yvLeftYearBp;
    }

    public boolean isYvRelationHasMem() {
        return yvRelationHasMem;
    }

    public void setYvRelationHasMem(boolean yvRelationHasMem) {
        this.yvRelationHasMem = yvRelationHasMem;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public void setPeriodshift(boolean periodshift) {
        this.periodshift = periodshift;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public Integer getAggType() {
        return aggType;
    }

    public void setAggType(Integer aggType) {
        this.aggType = aggType;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    /**
     * Replaces the default empty list by reference, with no copy.
     */
    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    /**
     * Returns the live map: adding to it changes this item.
     */
    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    /**
     * Stores the given map by reference; passing null drops the default empty map.
     */
    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    public Map<String, Set<String>> getFilterRefMemberMap() {
        return filterRefMemberMap;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public Map<String, Long> getRefFunctionDimView() {
        return refFunctionDimView;
    }

    public void setRefFunctionDimView(Map<String, Long> refFunctionDimView) {
        this.refFunctionDimView = refFunctionDimView;
    }

    public List<String> getFunctionRefDimList() {
        return functionRefDimList;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    public List<String> getSkipDimList() {
        return skipDimList;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }
}
