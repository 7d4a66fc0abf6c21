/*
 * Holds the context that toPanel calls read while turning an expression into display pieces. It is
 * a mutable bag whose maps start empty and whose setters replace whole maps, so lookups return
 * null instead of failing when no setter ran. getFuncMockCalcValue finds a function's key from its
 * concrete type and reads the traced value from ruleMemberMap, the same map that items use.
 * funcValueMap collects per-function display values in insertion order. createKey draws from a
 * per-instance counter, so its keys are unique only within one instance.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;

/**
 * What toPanel reads: the model, the rule and its functions, and, when a cell is traced, the
 * values of the rule's items and functions (ruleMemberMap, keyed by member key or function key).
 */
public class PanelEnvironment {

    private IModelCacheHelper modelCache;
    private RuleDto ruleDto;
    private Map<String, RuleFunction> functionMap = new HashMap<>();
    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = new HashMap<>();
    private MemberPropCache memberPropCache;
    private Map<String, Long> viewMap = new HashMap<>();
    /** function key -> {show prefix, mock value} */
    private final Map<String, String[]> funcValueMap = new LinkedHashMap<>();
    /**
     * Counter behind createKey; it only grows.
     */
    private int keySeq = 0;

    /** A fresh key for a text piece. */
    public String createKey() {
        // Post-increment: the first call gives panel0, the next panel1.
        return "panel" + keySeq++;
    }

    /**
     * The traced value of a function: the entry of ruleMemberMap under its key, or null.
     */
    public Object getFuncMockCalcValue(IExpress express) {
        String key = null;
        // AbstractFun is tested before OtherFun; items, literals and operations have no key and
        // give null.
        if (express instanceof AbstractFun) {
            key = ((AbstractFun) express).getFunKey();
        } else if (express instanceof OtherFun) {
            key = ((OtherFun) express).getFunctionKey();
        }
        // A missing key or missing entry both give null.
        ReportShowBizRuleMemberBo bo = key == null ? null : ruleMemberMap.get(key);
        return bo == null ? null : bo.getValue();
    }

    public void putFuncValue(String funKey, String funcValue, String showPrefix) {
        // Stored as {showPrefix, funcValue}, the reverse of the parameter order. A repeated key
        // replaces the pair but keeps its first position.
        funcValueMap.put(funKey, new String[]{showPrefix, funcValue});
    }

    public Map<String, String[]> getFuncValueMap() {
        // The live map itself, so entries added through it show up here too.
        return funcValueMap;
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
        this.functionMap = functionMap;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public void setMemberPropCache(MemberPropCache memberPropCache) {
        this.memberPropCache = memberPropCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }
}
