/*
 * Defines what every node of a parsed rule formula provides: rendering to MDX, to a Shrek string
 * or to display panels, range analysis against the left side's range, type checking through
 * doCheck and getReturnType, and an enlargement check. The default methods give neutral answers:
 * an empty set, false, or the plain return type. They also supply helpers shared by range analysis
 * and MDX rendering: copying a range, building the ignore range and turning a stored member list
 * into MDX.
 */
package kd.epm.eb.olap.impl.execute.face;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * A node of a parsed rule formula.
 */
public interface IExpress extends Serializable {

    /**
     * Key that marks a range as not calculated: createIgnoreRange produces only this key, and
     * getNewLeftRange drops it.
     */
    String IGNORE = "ignore";

    String toMdx(Environment env);

    String toShrekString(Environment env);

    List<ExprPanel> toPanel(PanelEnvironment env);

    Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator);

    /**
     * Returns a new mutable set on each call, so callers may add to it.
     */
    default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return new LinkedHashSet<>();
    }

    void doCheck(CheckEnvironment env);

    FunReturnType getReturnType();

    /**
     * The default ignores env and gives the context-free return type.
     */
    default FunReturnType getReturnType(CheckEnvironment env) {
        return getReturnType();
    }

    default boolean checkRightHasNumber() {
        return false;
    }

    default boolean checkRightHasCalcFuncValue() {
        return false;
    }

    /**
     * A fresh, mutable copy of the dimension entries of the range; the "ignore" marker is dropped.
     * A null range stays null.
     */
    default Map<String, Set<String>> getNewLeftRange(Map<String, Set<String>> leftRange) {
        if (leftRange == null) {
            return null;
        }
        // The member sets are copied, so edits never reach the caller's range, and a null set
        // becomes an empty one. Example: {Entity:[E1], ignore:[]} becomes {Entity:[E1]}, and
        // {ignore:[]} becomes an empty map, not null.
        Map<String, Set<String>> range = new HashMap<>(leftRange.size());
        leftRange.forEach((dim, members) -> {
            if (!IGNORE.equals(dim)) {
                range.put(dim, members == null ? new LinkedHashSet<>() : new LinkedHashSet<>(members));
            }
        });
        return range;
    }

    /**
     * A range with only the "ignore" key: the batch is not calculated by this rule.
     */
    default Map<String, Set<String>> createIgnoreRange() {
        Map<String, Set<String>> range = new HashMap<>(1);
        // The map and set are mutable, so callers may add to the ignore range.
        range.put(IGNORE, new LinkedHashSet<>());
        return range;
    }

    /**
     * The mock-calculated value of this function for the traced cell, or null.
     */
    default Object getFuncMockCalcValue(PanelEnvironment env) {
        // The default delegates to the panel environment's lookup, keyed by this node.
        return env.getFuncMockCalcValue(this);
    }

    default void handleFuncValueMap(PanelEnvironment env, String funKey, String funcValue, String showPrefix) {
        // The default records the value through env.putFuncValue unchanged.
        env.putFuncValue(funKey, funcValue, showPrefix);
    }

    /**
     * The members of the FormulaMemberPojo stored as JSON under allVals[itemKey] as MDX, joined by
     * joiner: ',' gives a tuple body, '*' a cross join. A member without a number stands for the
     * dimension's current member. asTuple wraps the result in parentheses so it reads as a value.
     */
    default String getDimRangeInfoToString(Map<String, Object> allVals, String itemKey, char joiner, boolean asTuple, Environment env) {
        // allVals[itemKey] must hold a JSON string; any other type makes the cast throw.
        FormulaMemberPojo pojo = JsonUtils.readValue((String) allVals.get(itemKey), FormulaMemberPojo.class);
        IModelCacheHelper modelCache = env.getModelCache();
        // Without a rule there is no view map, so every member is looked up with a null view.
        Map<String, Long> viewMap = env.getRuleDto() == null ? null : env.getRuleDto().getViewMap();
        // Example: members Entity with no number and Account A1, joined by ',' with asTuple, give
        // "(`<Entity short number>`.CurrentMember,<MDX of A1's long number>)"; with '*' and no
        // tuple the parentheses are left out.
        StringJoiner joined = new StringJoiner(String.valueOf(joiner), asTuple ? "(" : "", asTuple ? ")" : "");
        for (DimMemberPojo dimMember : pojo.getRefDimMembers()) {
            Dimension dimension = modelCache.getDimension(dimMember.getDimNumber());
            if (StringUtils.isEmpty(dimMember.getNumber())) {
                joined.add('`' + dimension.getShortNumber() + "`.CurrentMember");
            } else {
                Long viewId = viewMap == null ? null : viewMap.get(dimMember.getDimNumber());
                // Each numbered member is looked up in the rule's view for its own dimension.
                Member member = modelCache.getMember(dimMember.getDimNumber(), viewId, dimMember.getNumber());
                joined.add(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            }
        }
        // With no members this yields "()" when asTuple is set and an empty string otherwise.
        return joined.toString();
    }
}
