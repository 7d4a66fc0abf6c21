/*
 * Static helpers that prepare a rule calculation for the MDX engine. The rules are reduced to one
 * calculation dimension, single-member dimensions become fixed members, period sets are widened by
 * the offsets the right sides read, and the query text is built. Other methods inspect the parsed
 * formulas for add or subtract operators and for dimensions read unchanged, compare calculated
 * cells with stored ones, and drop cells on read-only members. No state is kept between calls.
 * Caches such as bpOffsetMemMap belong to the caller and are filled in place.
 */
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.SimpleBgCell;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AddOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.SubtractOper;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Helpers of the rule calculation through the MDX engine: cube names, the calculation dimension,
 * fixed members, period windows and the query MDX.
 */
public class AlgoCalcUtils {

    /**
     * The cube of a dataset in the cube store, which is also its MDX cube name: the dataset number.
     */
    public static String getCubeNumber(Long datasetId) {
        // The dataset is looked up on every call; nothing is cached here.
        return DatasetServiceHelper.getInstance().getDataSet(datasetId).getNumber();
    }

    /**
     * The dimension the rules assign on: the main dimension they share, or Account when their main
     * dimensions differ (each rule is then expanded per account member).
     */
    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules) {
        // Collecting into a set makes rules that share a main dimension count once. For example,
        // rules on Account, Account and Entity give two numbers and so Account. An empty rule list
        // gives an empty set, and so also Account.
        Set<String> mainDims = new HashSet<>();
        for (RuleDto rule : rules) {
            mainDims.add(modelCache.getDimension(rule.getMainDimensionId()).getNumber());
        }
        return mainDims.size() == 1 ? mainDims.iterator().next() : SysDimensionEnum.Account.getNumber();
    }

    /**
     * The dimensions held at one member: those with a single member, other than the calculation
     * dimension, dimensions whose member properties are referenced and dimensions read in full.
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> cubeIncludeMemberMap,
                                                Map<String, Set<String>> refPropMap, List<String> needAllQueryDimension) {
        List<FixMember> fixMembers = new ArrayList<>();
        // Example: with calcDimNumber Account and the map {Entity:[E1], Account:[A1],
        // Currency:[C1, C2]}, only Entity/E1 is fixed, provided Entity is in neither refPropMap
        // nor needAllQueryDimension. Account is the calculation dimension and Currency has two
        // members. The result follows the map's iteration order.
        cubeIncludeMemberMap.forEach((dim, members) -> {
            if (members.size() == 1 && !dim.equals(calcDimNumber) && !refPropMap.containsKey(dim) && !needAllQueryDimension.contains(dim)) {
                fixMembers.add(new FixMember(dim, members.iterator().next()));
            }
        });
        return fixMembers;
    }

    /** Whether a fixed member of one of the dataset's dimensions is not a leaf (in the view). */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Set<String> datasetDims, Map<String, Long> viewMap,
                                              IModelCacheHelper modelCache) {
        // Fixed members of dimensions outside datasetDims are skipped. A dimension missing from
        // viewMap is looked up with a null view. The first non-leaf member returns true at once,
        // and a member the cache does not find is not counted.
        for (FixMember fix : fixMembers) {
            if (datasetDims.contains(fix.getDimNumber())) {
                Member member = modelCache.getMember(fix.getDimNumber(), viewMap.get(fix.getDimNumber()), fix.getMemberNumber());
                if (member != null && !member.isLeaf()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The periods and the periods min to max steps from each on their level. bpOffsetMemMap, when
     * given, keeps the shifts already found ("period,offset" to period number, "" for none).
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> bps, Integer min, Integer max,
                                     Map<String, String> bpOffsetMemMap) {
        // Without a caller map the shifts are cached for this call only. With one, they are shared
        // with later calls and the map keeps growing.
        Map<String, String> shifts = bpOffsetMemMap == null ? new HashMap<>() : bpOffsetMemMap;
        // The given periods are always in the result, even when min is greater than max and the
        // loop does not run.
        Set<String> result = new HashSet<>(bps);
        // Each offset is looked up separately against the original bps, not chained. For example,
        // min -1 and max 1 for bps {X} yield X plus the periods one step before and after X when
        // the cache finds them.
        for (int offset = min; offset <= max; offset++) {
            result.addAll(getNewBpMemSetByOffset(modelCache, false, offset, null, bps, null, false, false, shifts, null));
        }
        return result;
    }

    /**
     * The periods offset years away (at the define period, or the same place in the year), and
     * the periods themselves when includeSelf.
     */
    public static Set<String> calcBpByYearOffsetVar(IModelCacheHelper modelCache, Set<String> bps, Integer offset, String definePeriod,
                                                    boolean includeSelf, Map<String, String> bpMemberYearMap) {
        // Always looks forward (reverse false) and on the dimension itself (viewId null). The year
        // path keeps no shift cache, so none is passed.
        return getNewBpMemSetByOffset(modelCache, true, offset, definePeriod, bps, bpMemberYearMap, includeSelf, false, null, null);
    }

    /**
     * SELECT NON EMPTY {members of dim 1} ON AXIS(0), ... FROM `dataset`: the non-empty cells of the
     * cross product of the requested members of each selected dimension (its none member when the
     * request has none). Fixed dimensions are not selected: the cube holds them at
     * their member, or not at all.
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String datasetNumber, Map<String, Set<String>> memberInfo,
                                        List<FixMember> fixMembers, List<String> selectDims) {
        StringBuilder mdx = new StringBuilder("SELECT NON EMPTY ");
        for (int i = 0; i < selectDims.size(); i++) {
            // The dimension is looked up by its selectDims entry, but its members are read under
            // the number the cache returns, so memberInfo must be keyed by dimension number.
            Dimension dimension = modelCache.getDimension(selectDims.get(i));
            Set<String> members = memberInfo.get(dimension.getNumber());
            // A dimension with no requested members is read at its none member rather than left
            // out, which keeps one axis per selected dimension. A fresh set is made, so memberInfo
            // itself is not changed.
            if (members == null || members.isEmpty()) {
                members = new HashSet<>();
                members.add(dimension.getNoneNumber());
            }
            mdx.append(i == 0 ? "" : ", ").append('{');
            // Each member is written as `short`->`number` followed by a comma, in set order. The
            // set is never empty here, so the last character is always a comma, and it is
            // overwritten with the closing brace, e.g. {`A`->`a1`,`A`->`a2`}.
            for (String number : members) {
                mdx.append('`').append(dimension.getShortNumber()).append("`->`").append(number).append("`,");
            }
            mdx.setCharAt(mdx.length() - 1, '}');
            // Axis numbers follow the position in selectDims, starting at 0.
            mdx.append(" ON AXIS(").append(i).append(')');
        }
        // An empty selectDims gives no axes, only SELECT NON EMPTY followed by the FROM clause.
        return mdx.append(" FROM `").append(datasetNumber).append('`').toString();
    }

    /**
     * As genMdxQuerySql over the request's members; the engine narrows the result to the rows of the
     * member relation (AlgoMdxEngine.executeMdxQuery).
     */
    public static String genMemberRelMdxQuerySql(IModelCacheHelper modelCache, String datasetNumber, AlgoCalcRequest request,
                                                 List<String> selectDims) {
        return genMdxQuerySql(modelCache, datasetNumber, request.getMemberInfo(), null, selectDims);
    }

    /**
     * The periods offset steps (for a year offset: offset years, at definePeriod or the same place
     * in the year) from each of bps, that is the periods an item with that offset reads for the
     * left periods bps. reverse moves the other way, includeSelf keeps bps too. bpOffsetMemMap
     * keeps the steps already found ("period,offset" to period number, "" for none). viewId is the
     * budget period view of a year offset, null for the dimension.
     */
    public static Set<String> getNewBpMemSetByOffset(IModelCacheHelper modelCache, Boolean isYearOffset, Integer offset, String definePeriod,
                                                     Set<String> bps, Map<String, String> bpMemberYearMap, boolean includeSelf,
                                                     boolean reverse, Map<String, String> bpOffsetMemMap, Long viewId) {
        String bpDim = SysDimensionEnum.BudgetPeriod.getNumber();
        // reverse flips the sign, so an offset of 2 with reverse looks two steps back.
        int step = reverse ? -offset : offset;
        // A new set is always returned, and bps itself is never changed.
        Set<String> result = includeSelf ? new HashSet<>(bps) : new HashSet<>();
        for (String bp : bps) {
            String number;
            // Boolean.TRUE.equals makes a null isYearOffset take the plain offset path.
            if (Boolean.TRUE.equals(isYearOffset)) {
                // Year offsets are looked up in viewId's view on every call and are not cached.
                Member member = modelCache.getMemberOffsetByYearOffset(bpDim, viewId, bp, step, definePeriod);
                number = member == null ? "" : member.getNumber();
            } else {
                // The key is period and signed step, e.g. "X,-1" for period X one step back. A
                // missing member is cached as "" so it is not looked up again. On this path
                // bpOffsetMemMap must not be null.
                number = bpOffsetMemMap.computeIfAbsent(bp + ',' + step, k -> {
                    Member member = modelCache.getMemberOffset(bpDim, bp, step);
                    return member == null ? "" : member.getNumber();
                });
            }
            // An empty number means there is no period at that offset, so that period adds
            // nothing, and the result can be smaller than bps.
            if (!number.isEmpty()) {
                result.add(number);
            }
        }
        return result;
    }

    /** The years (bpMemberYearMap: period number to its year number) of the periods; unknown periods are left out. */
    public static Set<String> getBpYearSet(Set<String> bps, Map<String, String> bpMemberYearMap) {
        // Several periods of one year give that year once; an empty bps gives an empty set.
        Set<String> years = new HashSet<>();
        for (String bp : bps) {
            String year = bpMemberYearMap.get(bp);
            if (year != null) {
                years.add(year);
            }
        }
        return years;
    }

    /** The right side of the rule's formula "left = right". */
    public static IExpress getRightExpress(RuleDto rule) {
        // The parsed formula is cast to BinaryExpr, so a formula whose top level is not a binary
        // expression throws ClassCastException.
        return ((BinaryExpr) ExpressionBridgeReflector.parse(rule.getFormulaString())).getRight();
    }

    /**
     * Adds true to hasUnion when the expression adds or subtracts anywhere: its value then exists
     * where any operand exists, not only where all do.
     */
    public static void checkOperIsUnion(IExpress express, Set<Boolean> hasUnion) {
        // The whole tree is walked, not stopping at the first match, and the set only ever gains
        // TRUE. For example, a * (b + c) adds TRUE from the inner add, while a * b leaves the set
        // empty. Leaves and other expression kinds end the walk.
        if (express instanceof BinaryExpr) {
            BinaryExpr binary = (BinaryExpr) express;
            if (binary.getOperType() instanceof AddOper || binary.getOperType() instanceof SubtractOper) {
                hasUnion.add(Boolean.TRUE);
            }
            checkOperIsUnion(binary.getLeft(), hasUnion);
            checkOperIsUnion(binary.getRight(), hasUnion);
        } else if (express instanceof IfExpr) {
            // All three parts of an if are visited, the condition included.
            checkOperIsUnion(((IfExpr) express).getCondition(), hasUnion);
            checkOperIsUnion(((IfExpr) express).getLeft(), hasUnion);
            checkOperIsUnion(((IfExpr) express).getRight(), hasUnion);
        } else if (express instanceof AbstractFun && ((AbstractFun) express).getChildren() != null) {
            ((AbstractFun) express).getChildren().forEach(child -> checkOperIsUnion(child, hasUnion));
        }
    }

    /** Item memberKey to the dimensions the item fixes members on; new sets on every call. */
    public static Map<String, Set<String>> getRightItemHasMemMap(RuleDto rule) {
        // If two items share a memberKey, the later item's set replaces the earlier one.
        Map<String, Set<String>> result = new HashMap<>(16);
        for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
            result.put(item.getMemberKey(), new HashSet<>(item.getRefMemberMap().keySet()));
        }
        return result;
    }

    /** The dimensions the functions of the rule's right side enlarge (expand per member). */
    public static Set<String> getEnlargeDimNumSet(RuleDto rule) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rule.getModelId());
        // The dataset's dimension numbers go to the evaluator, and the right side's
        // checkRuleEnlarge returns the enlarged subset.
        Set<String> dims = new HashSet<>(Arrays.asList(modelCache.getDimensionNums(rule.getDataSetId())));
        return getRightExpress(rule).checkRuleEnlarge(new RuleEnlargeEvaluator(rule, dims));
    }

    /**
     * The left dimensions on which every right item reads the left cell's own member: not the
     * main dimension, not fixed by an item, not enlarged or resolved by a function and not
     * shifted by a period or Prior offset.
     */
    public static Set<String> getActNoLargeDims(RuleDto rule) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rule.getModelId());
        // A LinkedHashSet keeps the model's dimension order in the result.
        Set<String> dims = new LinkedHashSet<>(Arrays.asList(modelCache.getDimensionNums(rule.getDataSetId())));
        dims.remove(modelCache.getDimension(rule.getMainDimensionId()).getNumber());
        dims.removeAll(getEnlargeDimNumSet(rule));
        for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
            dims.removeAll(item.getRefMemberMap().keySet());
            // Skip lists may be null and are then ignored.
            if (item.getSkipDimList() != null) {
                dims.removeAll(item.getSkipDimList());
            }
            // One item that shifts periods, uses a year offset variable or has a non-zero entry in
            // the rule's offset map removes BudgetPeriod for the whole rule. For example, items
            // with offsets 0 and -1 together leave BudgetPeriod out.
            if (item.isPeriodshift() || item.isYearOffsetVar() || rule.getOffsetMap().getOrDefault(item.getMemberKey(), 0) != 0) {
                dims.remove(SysDimensionEnum.BudgetPeriod.getNumber());
            }
        }
        if (rule.getPriorOffsetDim() != null) {
            dims.remove(rule.getPriorOffsetDim());
        }
        return dims;
    }

    /** As ShowBizRuleUtils.filterRuleByScope; the one caller passes no skipDims (null). */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> scope, List<RuleDto> rules, Set<String> skipDims) {
        return ShowBizRuleUtils.filterRuleByScope(scope, rules);
    }

    /** The calculated cells whose value differs from the stored one; a cell not stored counts as empty. */
    public static List<SimpleBgCell> getChangeCell(List<BGCell> oldCells, List<SimpleBgCell> cells, List<Dimension> dimensions) {
        // Stored cells are keyed by their members, listed in the order of dimensions, with null
        // where a cell lacks a dimension. If two stored cells share a key, the later value wins.
        Map<List<String>, Object> oldValues = new HashMap<>(oldCells.size());
        for (BGCell cell : oldCells) {
            oldValues.put(dimensions.stream().map(d -> cell.getMemberMap().get(d.getNumber())).collect(Collectors.toList()), cell.getValue());
        }
        List<SimpleBgCell> changed = new ArrayList<>(cells.size());
        for (SimpleBgCell cell : cells) {
            // A calculated cell holds parallel arrays of dimension and member numbers. The key is
            // rebuilt in the same dimension order, with null where the cell lacks a dimension, so
            // it matches the stored key.
            List<String> dims = Arrays.asList(cell.getDimNumber());
            List<String> key = dimensions.stream().map(d -> dims.indexOf(d.getNumber()))
                    .map(i -> i < 0 ? null : cell.getMemberNumber()[i]).collect(Collectors.toList());
            Object old = oldValues.get(key);
            // Two numbers are compared by BigDecimal value, so 1.0 against 1 is no change.
            // Anything else uses equals, so a missing stored value (null) against a calculated 0
            // is a change, while null against null is not.
            boolean same = old instanceof Number && cell.getValue() instanceof Number
                    ? new BigDecimal(old.toString()).compareTo(new BigDecimal(cell.getValue().toString())) == 0
                    : Objects.equals(old, cell.getValue());
            if (!same) {
                changed.add(cell);
            }
        }
        return changed;
    }

    /**
     * Drops the cells the user may not write: those naming a member that eb_readonlymember lists
     * for the model (dimension and member numbers).
     */
    public static void filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        // The read-only pairs of the model are loaded once per call and kept as "dimension!member"
        // strings for lookup.
        Set<String> readOnly = QueryServiceHelper.query("eb_readonlymember", "dimension,member",
                new QFilter("model", "=", modelCache.getModelobj().getId()).toArray()).stream()
                .map(row -> row.getString("dimension") + '!' + row.getString("member")).collect(Collectors.toSet());
        // With no entries the request is left untouched. Otherwise setDatas gets a new list
        // without any cell that has a listed pair; an entry for Entity and E1, for example, drops
        // every cell whose Entity member is E1.
        if (!readOnly.isEmpty()) {
            request.setDatas(request.getDatas().stream().filter(cell -> cell.getMemberMap().entrySet().stream()
                    .noneMatch(e -> readOnly.contains(e.getKey() + '!' + e.getValue()))).collect(Collectors.toList()));
        }
    }
}
