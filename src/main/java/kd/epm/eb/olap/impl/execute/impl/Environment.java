/*
 * Bundles the settings and collected results passed along while one rule's expression tree is
 * rendered. The caller fills it through setters before rendering, and expressions read it and add
 * to dimAttribute and functionVirtualMap as they go. Most fields start null or false until a
 * setter is called. The exceptions are functionMap and ruleRightItemDtoMap, which start as empty
 * maps, and the two final collections. The final collections have no setters and are handed out by
 * reference, so every addition lands in the one instance shared by all readers of this
 * environment.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * What a rule's expression tree reads while it is turned into MDX or store text, and the few
 * things it records on the way (dimension attributes, virtual members).
 */
public class Environment {

    private IModelCacheHelper modelCache;
    private RuleDto ruleDto;
    /**
     * Starts empty; setFunctionMap replaces the map itself rather than copying entries into it.
     */
    private Map<String, RuleFunction> functionMap = new HashMap<>();
    private Map<String, Set<String>> leftMembers;
    /** The dataset id of the request (callers store the dataset id here). */
    private Long bizModelId;
    private String calcDimNumber;
    private String mainDimNumber;
    private FunReturnType leftReturnType;
    /**
     * This and the following collections stay null until their setters run, so a reader must
     * handle null.
     */
    private Set<String> fixDimension;
    private Map<String, Long> analyzeViewMap;
    private Map<Long, Set<String>> otherCubeFixDimension;
    private Map<Long, Map<String, Member>> fillInDefaultMap;
    private boolean needLink;
    /**
     * Empty by default and replaced whole by its setter, as with functionMap.
     */
    private Map<String, RuleRightItemDto> ruleRightItemDtoMap = new HashMap<>();
    private boolean hasVirMember;
    /** virtual member name -> its MDX, for the MDX engine */
    private final Map<String, String> functionVirtualMap = new LinkedHashMap<>();
    private boolean hashJoin;
    /** dimension -> member properties the functions read */
    private final Map<String, Set<String>> dimAttribute = new HashMap<>();
    private String periodShift;
    private boolean toNumber;
    private Set<String> setFunCoveredDimensions;

    public void addDimAttribute(String dimNumber, String attribute) {
        // Attributes keep their first-added order and each is listed once: adding (Entity, level)
        // twice and then (Entity, code) gives Entity -> [level, code].
        dimAttribute.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>()).add(attribute);
    }

    public Map<String, Set<String>> getDimAttribute() {
        // Returns the live map, so a reader sees attributes added after the call.
        return dimAttribute;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        // The given map is stored as is, so later changes the caller makes to it show through.
        this.functionMap = functionMap;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        // Stored by reference like the other collection setters; no copy is taken.
        this.leftMembers = leftMembers;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public FunReturnType getLeftReturnType() {
        return leftReturnType;
    }

    public void setLeftReturnType(FunReturnType leftReturnType) {
        this.leftReturnType = leftReturnType;
    }

    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }

    public Map<String, Long> getAnalyzeViewMap() {
        return analyzeViewMap;
    }

    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        this.analyzeViewMap = analyzeViewMap;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }

    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    public Map<Long, Map<String, Member>> getFillInDefaultMap() {
        return fillInDefaultMap;
    }

    public void setFillInDefaultMap(Map<Long, Map<String, Member>> fillInDefaultMap) {
        this.fillInDefaultMap = fillInDefaultMap;
    }

    public boolean isNeedLink() {
        return needLink;
    }

    public void setNeedLink(boolean needLink) {
        this.needLink = needLink;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }

    public Map<String, String> getFunctionVirtualMap() {
        // No setter: entries go in through the returned map, whose LinkedHashMap keeps them in
        // insertion order.
        return functionVirtualMap;
    }

    public boolean isHashJoin() {
        return hashJoin;
    }

    public void setHashJoin(boolean hashJoin) {
        this.hashJoin = hashJoin;
    }

    public String getPeriodShift() {
        return periodShift;
    }

    public void setPeriodShift(String periodShift) {
        this.periodShift = periodShift;
    }

    public boolean isToNumber() {
        return toNumber;
    }

    public void setToNumber(boolean toNumber) {
        this.toNumber = toNumber;
    }

    public Set<String> getSetFunCoveredDimensions() {
        return setFunCoveredDimensions;
    }

    public void setSetFunCoveredDimensions(Set<String> setFunCoveredDimensions) {
        this.setFunCoveredDimensions = setFunCoveredDimensions;
    }
}
