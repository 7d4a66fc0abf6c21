/*
 * Holds a configured function's key, name, display text and ordered settings, and resolves which
 * members of one dimension it selects. analyzeRealMember picks a view, asks
 * RuleFunctionUtils.getRangeMembers for the selected members, and falls back to the item's current
 * members. Instances are mutable and built by RuleFunctionFactory from stored JSON.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A function configured on a rule, such as Prior, XRange or Member. The formula refers to it by
 * its key {@code F`Name`n}; its settings are the stored values ({@link #getAllVals()}), keyed as
 * {@code FunctionItemEnum} says. A value may hold a nested function as JSON.
 */
public class RuleFunction implements IRuleFunction, Serializable {

    private static final long serialVersionUID = 1L;

    /** The stored value naming the view of the function's members by view number. */
    public static final String VIEW_NUMBER_KEY = "allvals_view_number";

    private String functionKey;
    private String functionName;
    /** The function as shown in the formula editor, e.g. {@code @XRange(@CurrMBR(A),@CurrMBR(B))}. */
    private String functionShowStr;
    /**
     * Starts empty and keeps insertion order; setAllVals replaces it with the caller's map itself,
     * and getValue and analyzeRealMember need it non-null.
     */
    private Map<String, Object> allVals = new LinkedHashMap<>();

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    @Override
    public Map<String, Object> getAllVals() {
        return allVals;
    }

    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }

    @Override
    public Object getValue(String key) {
        return allVals.get(key);
    }

    /**
     * The members of the context's dimension that a right item inside this function reads for the
     * traced cell: the members the function selects on that dimension, or, when it selects none,
     * the item's current member there.
     */
    public Set<String> analyzeRealMember(AnalyzeRealMemContext context) {
        String dimNumber = context.getDimNumber();
        Long viewId = context.getViewMap() == null ? null : context.getViewMap().get(dimNumber);
        // A view named by the function overrides the dataset's view only when this dimension has a
        // view of that number. For example, allvals_view_number "V1" with dimViewNumberMap {V1=42}
        // gives view 42, while an unknown number keeps the view from viewMap. toString lets any
        // stored type match the string keys.
        Object viewNumber = allVals.get(VIEW_NUMBER_KEY);
        if (viewNumber != null && context.getDimViewNumberMap() != null
                && context.getDimViewNumberMap().containsKey(viewNumber.toString())) {
            viewId = context.getDimViewNumberMap().get(viewNumber.toString());
        }
        Set<String> members = RuleFunctionUtils.getRangeMembers(context.getModelCache(), viewId, dimNumber, this);
        // Example: a function bound to Entity, asked for Account, selects nothing, so the item's
        // current Account members, say {A1}, come back as a fresh copy the caller may change.
        if (members.isEmpty() && context.getCurrMemberMap().get(dimNumber) != null) {
            members = new LinkedHashSet<>(context.getCurrMemberMap().get(dimNumber));
        }
        return members;
    }
}
