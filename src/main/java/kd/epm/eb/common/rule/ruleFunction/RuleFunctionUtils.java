/*
 * Works on rule functions and the functions nested in them as JSON strings. It finds their
 * dataset, collects nested functions into maps or lists, resolves the members and view a function
 * selects, formats member ranges for display, and converts date and rounded values. Nesting is
 * found by getChildFunctions, which parses child JSON anew on each call, so the nested objects it
 * returns are fresh instances. Member lookups go through the model cache; views come from the
 * caller's maps or from a per-thread cache of the model's dimension views.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;

/**
 * Helpers over rule functions: their members, nested functions, dataset and view.
 */
public class RuleFunctionUtils {

    /** Marker key of an analysed range that holds no dimension. */
    private static final String IGNORE_KEY = "ignore";

    /**
     * The dataset named by the function (its {@code DATASET} value, or that of the first nested
     * function that names one), or null when there is none or no function.
     */
    public static Long resolveDatasetIdFromRelationFunction(IModelCacheHelper modelCache, RuleFunction function) {
        // A null function returns null before the model cache is touched; the model's datasets are
        // loaded only once a number is found.
        String datasetNumber = function == null ? null : findDatasetNumber(function);
        return datasetNumber == null ? null
                : findDatasetId(datasetNumber, DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId()));
    }

    /**
     * As above, matching the dataset number among the given datasets of the model.
     */
    public static Long resolveDatasetIdFromRelationFunction(IModelCacheHelper modelCache, RuleFunction function,
                                                            List<Dataset> allDatasets) {
        // No lookup happens here: the number is matched only against the caller's list, which may
        // be null.
        String datasetNumber = function == null ? null : findDatasetNumber(function);
        return datasetNumber == null ? null : findDatasetId(datasetNumber, allDatasets);
    }

    private static Long findDatasetId(String datasetNumber, List<Dataset> allDatasets) {
        if (allDatasets == null) {
            return null;
        }
        // The first dataset with an equal number wins, in list order.
        for (Dataset dataset : allDatasets) {
            if (datasetNumber.equals(dataset.getNumber())) {
                return dataset.getId();
            }
        }
        return null;
    }

    private static String findDatasetNumber(RuleFunction function) {
        Object number = function.getValue(FunctionItemEnum.DATASET.getKey());
        // Only a non-blank String counts: a blank or non-string value falls through to the
        // children.
        if (number instanceof String && StringUtils.isNotBlank((String) number)) {
            return (String) number;
        }
        // Children are searched in settings order, depth first, and the first number found wins,
        // even if a later sibling names another.
        for (RuleFunction child : getChildFunctions(function)) {
            String childNumber = findDatasetNumber(child);
            if (childNumber != null) {
                return childNumber;
            }
        }
        return null;
    }

    /**
     * Puts every function nested in the given one, at any depth, into the map by its key.
     */
    public static void putInChildFun(Map<String, RuleFunction> functionMap, RuleFunction function) {
        // The root itself is not added. A repeated key is overwritten by the function met later,
        // and deeper functions are met after their parents.
        for (RuleFunction child : getChildFunctions(function)) {
            functionMap.put(child.getFunctionKey(), child);
            putInChildFun(functionMap, child);
        }
    }

    /**
     * Adds to the list the functions of this name nested in the root function, depth first.
     */
    public static void getFunctionsByChildFun(List<RuleFunction> functions, RuleFunction root, String functionName) {
        // functionName must be non-null. Matches are added pre-order: for a root holding Prior a,
        // which holds Prior b, asking for Prior gives [a, b]; the root itself is never tested.
        for (RuleFunction child : getChildFunctions(root)) {
            if (functionName.equals(child.getFunctionName())) {
                functions.add(child);
            }
            getFunctionsByChildFun(functions, child, functionName);
        }
    }

    /** The functions stored as JSON values of this one. */
    private static List<RuleFunction> getChildFunctions(RuleFunction function) {
        List<RuleFunction> children = new ArrayList<>();
        for (Object value : function.getAllVals().values()) {
            // A value counts as a nested function only when it is a String that starts with "{"
            // and contains the functionKey field; JSON already parsed into objects is skipped.
            if (value instanceof String && ((String) value).startsWith("{")
                    && ((String) value).contains("\"functionKey\"")) {
                children.add(RuleFunctionFactory.fromJsonString((String) value));
            }
        }
        return children;
    }

    /**
     * Drops from an analysed range what is not a dimension to calculate: the "ignore" marker.
     */
    public static void removeNotCalcMembers(Map<String, Set<String>> memberMap) {
        // Mutates the caller's map, which must be modifiable; all other keys stay.
        memberMap.remove(IGNORE_KEY);
    }

    /**
     * The member numbers the function selects on the dimension in the view: its listed members
     * ({@code DIMEMBER}) and its member ranges ({@code DIMEMBERRANGE}, excluding conditions taken
     * off). Empty when the function works on another dimension or selects none.
     */
    public static Set<String> getRangeMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber,
                                              RuleFunction function) {
        Set<String> members = new LinkedHashSet<>();
        Object functionDim = function.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
        // No bound dimension means the function applies to whichever dimension is asked.
        if (functionDim != null && !dimNumber.equals(functionDim)) {
            return members;
        }
        Object listed = function.getValue(FunctionItemEnum.DIMEMBER.getKey());
        if (listed instanceof String && StringUtils.isNotBlank((String) listed)) {
            // Listed numbers are comma-split and trimmed, and each is kept only if the dimension's
            // view returns a member for it: "A1, A2,X" with no member for X gives {A1, A2}.
            for (String number : ((String) listed).split(",")) {
                if (modelCache.getMember(dimNumber, viewId, number.trim()) != null) {
                    members.add(number.trim());
                }
            }
        }
        Object range = function.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        if (range instanceof String && StringUtils.isNotBlank((String) range)) {
            @SuppressWarnings("unchecked")
            List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64((String) range);
            Set<String> removed = new LinkedHashSet<>();
            for (MemberCondition condition : conditions) {
                // Removals are collected apart and subtracted after every condition has run, so
                // their order doesn't matter and they also drop listed members. For example,
                // adding {P, C1, C2} and then removing {C1} gives {P, C2}.
                Set<String> target = Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : members;
                for (Member member : modelCache.getMember(dimNumber, viewId, condition.getNumber(),
                        Integer.parseInt(condition.getRange()))) {
                    target.add(member.getNumber());
                }
            }
            members.removeAll(removed);
        }
        return members;
    }

    /**
     * A member range as shown in the formula editor: {@code number.rangeName} per condition, joined
     * by commas, with a leading "-" on conditions taken off the range.
     */
    public static String getFunctionShowString(List<MemberCondition> conditions) {
        StringBuilder sb = new StringBuilder();
        for (MemberCondition condition : conditions) {
            // Example: a kept condition A and a removed condition B give A.<range name>,-B.<range
            // name>, each range name taken from RangeEnum by the parsed range value.
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (Boolean.TRUE.equals(condition.getRemoveBoolean())) {
                sb.append('-');
            }
            sb.append(condition.getNumber()).append('.')
                    .append(RangeEnum.getRangeByVal(Integer.parseInt(condition.getRange())).getName());
        }
        return sb.toString();
    }

    /**
     * The view of a dimension for a function: the view whose number the function stores under
     * the key, else the view in the map, else 0 (no view).
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap,
                                          String key, Long modelId, Long dimensionId) {
        Object viewNumber = allVals.get(key);
        // The stored view number is matched among the views of dimensionId, taken from a map that
        // EpmThreadLocalUtils caches per model, whose supplier queries the model's dimension
        // views.
        if (viewNumber != null) {
            Map<Long, Map<String, Long>> dimViewMap = EpmThreadLocalUtils.getDimViewMapCache(modelId,
                    () -> DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId));
            Map<String, Long> views = dimViewMap.get(dimensionId);
            if (views != null && views.get(viewNumber.toString()) != null) {
                return views.get(viewNumber.toString());
            }
        }
        // Example: a view number the dimension lacks, with viewMap null, ends at 0.
        Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
        return viewId == null ? 0L : viewId;
    }

    /**
     * A cell value of a date metric (a Date, or an OA date number) as its date text
     * ({@code yyyy-MM-dd}); any other value unchanged. The metric is the Metric member of the cell
     * the calc reads, typed by its {@code datatype} property.
     */
    public static Object getDateMemberValueObject(Calc calc, Evaluator evaluator, Object value) throws OlapException {
        // A null value returns before any member lookup.
        if (value == null) {
            return null;
        }
        kd.epm.eb.algo.olap.Member metric = evaluator.getCellMember(calc, SysDimensionEnum.Metric.getShortNumber());
        Object datatype = metric == null ? null : metric.getProperty("datatype");
        if (datatype != null && MetricDataTypeEnum.isDate(datatype.toString())) {
            // A Date is formatted directly; any other value is first converted from its text by
            // ConvertUtils.from.
            return ConvertUtils.toDateString(value instanceof Date ? (Date) value : ConvertUtils.from(value.toString()));
        }
        return value;
    }

    /**
     * Rounds away from zero at the scale (a negative scale rounds to tens, hundreds...); null
     * stays null.
     */
    public static BigDecimal getRoundUPValue(BigDecimal value, int scale) {
        if (value == null) {
            return null;
        }
        // RoundingMode.UP moves away from zero: 1.21 at scale 1 gives 1.3, and -1.21 gives -1.3.
        BigDecimal rounded = value.setScale(scale, RoundingMode.UP);
        // A negative scale leaves an exponent form, 1234 at -2 being 1.3E+3; setScale(0) rewrites
        // it as 1300 without further rounding, since the value is already whole.
        return scale < 0 ? rounded.setScale(0) : rounded;
    }
}
