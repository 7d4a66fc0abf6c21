/*
 * Splits a chain of business rules into execution batches by tracing from a start rule to the
 * rules that consume its results. findExecuteRules gathers the dimensions whose members are
 * shifted by offset or prior functions and enumerates every combination of their members. For each
 * combination it builds the start node and calls findRightRules, whose matchRules walks the rule
 * DAG layer by layer to emit downstream nodes with trimmed scopes. handleBeginRule and
 * handleMatchRule then widen those node scopes with members linked through predecessor rules.
 * RuleTraceContext carries the inputs, the shared offset data and the set of already emitted node
 * ids across combinations.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.RuleGraphUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 规则向右追踪辅助类；从起始规则开始向右追踪，爬完所有规则节点，然后得到规则的批次拆分；
 */
public class RuleTraceHelper {

    private static final Log log = LogFactory.getLog(RuleTraceHelper.class);
    private static final String LOG_PREFIX = "ruleExecution_";

    /**
     * 拆分出需要执行的规则，组成批次
     */
    public static void findExecuteRules(RuleTraceContext ctx) {

        // Fills ctx's row list so that each row starts with the start-rule node for one
        // combination of offset-dimension members and continues with the downstream nodes emitted
        // for that combination. It returns without touching the row list when no offset dimension
        // of the start rule's dataset collected members. It throws KDBizException when the number
        // of combinations exceeds the configured limit. It ends by calling handleBeginRule and
        // handleMatchRule, which widen the nodes built here in place.
        log.info("拆分规则start");
        List<List<RuleNodeBo>> rowRuleList = Lists.newArrayListWithExpectedSize(12);

        RuleBo startRule = ctx.getStartRule();
        List<RuleDto> beMatchRules = ctx.getBeMatchRules();
        Map<String, Set<String>> offsetDimMemSetMap = new HashMap<>(16);
        Map<String, Boolean> offsetDimReverseMap = new HashMap<>(16);
        String bpDimNum = SysDimensionEnum.BudgetPeriod.getNumber();

        // 获取存在偏移成员的所有维度列表，先把起始成员和存在偏移维度的所有成员获取出来。因为需要求笛卡尔积，起始规则的范围也需要带上，
        // 如果只单独求左边偏移的笛卡尔积，到最后再合并起始规则块，可能出现笛卡尔积过大，然后笛卡尔积结果又不一定在左维度偏移内过滤掉了数据；
        // 找出具有偏移的维度列表和成员全集
        IModelCacheHelper modelCache = ctx.getModelCache();
        // key ruleid;
        Map<Long, Map<String, List<String>>> priorOffsetMembersMap = Maps.newHashMapWithExpectedSize(16);
        for (RuleDto beMatchRule : beMatchRules) {
            // A rule counts as offsetting when it has a non-empty offset map or its formula text
            // contains PeriodShift. Only rules that fail this test are checked for a prior offset
            // dimension, so a rule with both is handled through the first branch alone.
            boolean hasOffset = MapUtils.isNotEmpty(beMatchRule.getOffsetMap())
                    || beMatchRule.getFormulaString().contains("PeriodShift");
            if (hasOffset) {
                // Offsetting rules register their members under the budget period dimension; the
                // offset map only decides the reverse flag.
                handleOffsetDimMemSet(ctx, offsetDimMemSetMap, offsetDimReverseMap, beMatchRule, bpDimNum,
                        beMatchRule.getOffsetMap());
                // 存在周期移位函数也当作存在偏移规则
            } else {
                // 存在prior偏移时对偏移维度的源成员排序，因为不知道偏移范围的左范围和右范围，所以按整个维度成员排序
                String priorOffsetDim = beMatchRule.getPriorOffsetDim();
                if (StringUtils.isNotEmpty(priorOffsetDim)) {
                    handleOffsetDimMemSet(ctx, offsetDimMemSetMap, offsetDimReverseMap, beMatchRule, priorOffsetDim,
                            beMatchRule.getPriorOffsetMap());

                    // Prior rules also get, per right item, the sorted source member list that
                    // matchRules later indexes to map right-side members back to left-side ones.
                    handlePriorSrcSortMember(modelCache, priorOffsetMembersMap, beMatchRule, priorOffsetDim);
                }
            }
        }
        // Stored before findRightRules runs in the loop below, because matchRules reads this map
        // from the context.
        ctx.setPriorOffsetSrcMembersMap(priorOffsetMembersMap);

        List<String> offsetDims = new ArrayList<>(16);
        List<List<String>> offsetMembers = new ArrayList<>(16);
        // offsetDims and offsetMembers are filled in step: the member list at index i belongs to
        // the dimension at index i, and the index lookups below rely on this.
        handleOffsetDimMemList(ctx, startRule, offsetDimMemSetMap, offsetDimReverseMap, modelCache, offsetDims,
                offsetMembers);
        ctx.setOffsetDims(new LinkedHashSet<>(offsetDims));

        if (offsetMembers.isEmpty()) {
            // 不存在偏移，不需要拆分
            return;
        }

        // Template for each combination's scope: the start rule's left scope, into which one
        // combination's offset members are substituted below.
        Map<String, Set<String>> mergeScope = Maps.newLinkedHashMap();
        kd.epm.eb.common.utils.MapUtils.mergeMap(ctx.getLeftScope(), mergeScope);
        if (ctx.getOffsetDims().contains(bpDimNum)) {
            // 有偏移周期
            // 起始点的偏移年份限定在【当前年-ruleBpMin，当前年+ruleBpMax】范围内，超出的部分不处理
            int index = offsetDims.indexOf(bpDimNum);
            // Trims the period list in place. That same list object sits inside offsetMembers, so
            // the product below only uses periods in the allowed year window. If no period
            // survives, the size is zero and no row is built.
            subSortedBpSet(offsetMembers.get(index), ctx);
        }

        // 普通的左维度全范围枚举笛卡尔积
        long cartesianSize = 1L;
        for (List<String> offsetMember : offsetMembers) {
            // Example: three members on one offset dimension and four periods give 3 x 4 = 12
            // combinations, and each combination triggers a full DAG walk in matchRules.
            cartesianSize *= offsetMember.size();
        }

        // 获取静态参数值的最大值
        Integer exeOffsetMemMax = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "exeoffsetmem_max",() -> 1000);
        // The limit is read from the global parameter field, with a supplier returning 1000 passed
        // alongside. A count of 12 passes a limit of 1000, while 40 x 30 = 1200 would throw with a
        // message naming the start rule and every matched rule.
        if (cartesianSize > exeOffsetMemMax) {
            String ruleNum = startRule.getNumber();
            List<String> beMatchRuleNumList = beMatchRules.stream().map(RuleDto::getNumber).collect(Collectors.toList());
            log.info(LOG_PREFIX + ruleNum + "拆分成员偏移规则的笛卡尔积：" + cartesianSize);
            throw new KDBizException(
                    ResManager.loadResFormat("规则%1拆分成员偏移规则的笛卡尔积%2超过限制值%3，请调整相关规则%4。",
                            "RuleTraceHelper_0", "epm-eb-olap", ruleNum, cartesianSize, exeOffsetMemMax,
                            StringUtils.join(beMatchRuleNumList, ",")));
        }

        // Guava returns the combinations lazily, with the first list varying slowest. Each
        // combination is a list indexed like offsetDims, so members.get(index) below picks the
        // member for dimension k.
        List<List<String>> cartesianOffsetMemList = Lists.cartesianProduct(offsetMembers);
        for (List<String> members : cartesianOffsetMemList) {
            // 根据笛卡尔积的每个枚举值求，起始规则的规则范围，以及关联规则的右侧范围，两个范围的内交
            // 循环笛卡尔积一组一组得规则范围merge，找出起始规则，循环判断其他规则即可
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            // 组装本次枚举值范围，在原左侧范围基础上把偏移维度的成员放进入范围
            mergeScope.forEach((k, v) -> {
                exeScope.put(k, new HashSet<>(v));
                // Left-scope dimensions that are offset dimensions are narrowed to this
                // combination's single member; the others keep a copy of the full left set, so
                // in-place widening later does not reach mergeScope. Offset dimensions absent from
                // the left scope stay absent, since only its keys are iterated.
                int index = offsetDims.indexOf(k);
                if (index >= 0) {
                    Set<String> minStartOffsetSet = new HashSet<>();
                    minStartOffsetSet.add(members.get(index));
                    exeScope.put(k, minStartOffsetSet);
                }
            });
            // The dataset comes from the first Account member of the start rule's left scope, so
            // that scope must hold a non-empty Account set.
            Long dsId = ctx.getModelCache()
                    .getMember(SysDimensionEnum.Account.getNumber(), null,
                            ctx.getLeftScope().get(SysDimensionEnum.Account.getNumber()).iterator().next())
                    .getDatasetId();
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(), dsId,
                    ctx.getViewMap(), exeScope, Collections.singletonList(startRule.getRuleDto()));
            // Example: offsetDims [D1, budget period] and combination [M1, P2] give M1_P2, and the
            // start node id becomes the start rule id followed by _M1_P2. matchRules builds
            // downstream ids with the same suffix, which is how readyRuleSet tells combinations
            // apart.
            String currOffsetMemStr = StringUtils.join(members, '_');
            ctx.setCurrOffsetMemStr(currOffsetMemStr);
            String ruleId = startRule.getId().toString() + '_' + currOffsetMemStr;
            RuleNodeBo beginRule = new RuleNodeBo(ruleId, startRule.getRuleDto(), calcRequest);
            List<RuleNodeBo> rightRules = Lists.newArrayListWithExpectedSize(10);
            // findRightRules reads this node's member info, which is exeScope itself, as the
            // upstream scope for the walk.
            findRightRules(ctx, beginRule, rightRules); // 根据范围求规则
            // matchRules skips the current rule, so rightRules never holds the start node; it is
            // added here only when its id has not been recorded as ready.
            if (!ctx.getReadyRuleSet().contains(beginRule.getRuleId())) {
                rightRules.add(beginRule);
            }
            // The removal and re-insert leave exactly one start node, at index 0, and
            // handleBeginRule relies on the first element of each row being that node. A
            // combination whose start node is already ready and whose walk emitted nothing
            // produces no row.
            if (!rightRules.isEmpty()) {
                rightRules.removeIf(e -> e.getRuleId().equals(beginRule.getRuleId()));
                rightRules.add(0, beginRule);
                rowRuleList.add(rightRules);
            }
        }

        // 起始规则，如果前置规则有起始规则关联其他维度成员，需要添加进包含中去
        handleBeginRule(ctx, rowRuleList, startRule);

        // 处理非起始规则
        handleMatchRule(ctx, rowRuleList);

        // The row list stored here is the one the two widening calls above have already modified.
        ctx.setRowRuleList(rowRuleList);
        log.info("拆分规则end");
    }

    /**
     * 处理起始规则，
     * @param rowRuleList
     * @param startRule
     */
    public static void handleBeginRule(RuleTraceContext ctx, List<List<RuleNodeBo>> rowRuleList, RuleBo startRule) {
        // Collects the rules that list the start rule id among their successors or offset
        // successors. From them it derives extra members on every dimension except the start
        // rule's main dimension and the budget period, and adds those members to the first node of
        // each row. A rule listed in both strings is added twice, which only repeats the same set
        // union.
        List<RuleDto> beginRulePres = new ArrayList<>(10);
        ctx.getBeMatchRules().forEach(r -> {
            if (StringUtils.isNotBlank(r.getSuccessors())) {
                String[] successorArr = StringUtils.split(r.getSuccessors(), ",");
                for (String su : successorArr) {
                    // Each comma-separated entry must parse as a long; a non-numeric entry throws
                    // NumberFormatException and aborts the trace.
                    long nodeId = Long.parseLong(su);
                    if (startRule.getId().equals(nodeId)) {
                        beginRulePres.add(r);
                        break;
                    }
                }
            }
            if (StringUtils.isNotBlank(r.getOffSuccessors())) {
                String[] offsetSuccessorArr = StringUtils.split(r.getOffSuccessors(), ",");
                for (String su : offsetSuccessorArr) {
                    long nodeId = Long.parseLong(su);
                    if (startRule.getId().equals(nodeId)) {
                        beginRulePres.add(r);
                        break;
                    }
                }
            }
        });

        Long mainDimensionId = startRule.getMainDimensionId();
        Dimension dimension = ctx.getModelCache().getDimension(mainDimensionId);
        String mainDimNum = dimension.getNumber();

        // 找出前置规则关联了起始范围涉及维度的部分，补充进起始范围,关联场景可以左右任意限定
        Map<String, Set<String>> extMap = new ConcurrentHashMap<>(16);
        // The main dimension and the budget period are never extended from predecessors, so the
        // start node keeps its narrowed scope on them.
        Set<String> excludeDimSet = Sets.newHashSet(mainDimNum, SysDimensionEnum.BudgetPeriod.getNumber());
        beginRulePres.forEach(r -> {
            Map<String, Dimension> ruleDimMap = ctx.getModelCache().getDimensionMap(r.getDataSetId());
            Map<String, Map<String, Set<String>>> rightPageMembers = r.getRightPageMembers();
            rightPageMembers.forEach((rItem, scopeMap) -> {
                scopeMap.forEach((dim, memSet) -> {
                    if (!excludeDimSet.contains(dim)) {
                        Set<String> leftSet = r.getLeftMembers().get(dim);
                        // Besides non-empty right page and left sets, the dimension must exist in
                        // the predecessor's own dataset dimension map.
                        if (CollectionUtils.isNotEmpty(memSet) && ruleDimMap.containsKey(dim) && CollectionUtils.isNotEmpty(leftSet)) {
                            Set<String> extSet = extMap.computeIfAbsent(dim, k -> new HashSet<>(16));
                            // The extension uses the predecessor's left members on that dimension.
                            // Its right page members decide which dimensions qualify; a dimension
                            // its left leaves open adds nothing.
                            extSet.addAll(leftSet);
                        }
                    }
                });
            });
        });
        if (!extMap.isEmpty()) {
            for (List<RuleNodeBo> batchList : rowRuleList) {
                // Rows are only added when non-empty, so index 0 exists and holds the start node
                // placed there by findExecuteRules.
                RuleNodeBo beginRule0 = batchList.get(0);
                if (beginRule0 != null) {
                    Map<String, Set<String>> memberInfo = beginRule0.getCalcRequest().getMemberInfo();
                    // Iterating a copy of the key set means only dimensions already in the start
                    // node's scope are extended; extMap dimensions absent from it are ignored. The
                    // member sets are changed in place, so the calc request itself sees the
                    // additions.
                    Set<String> keySet = new HashSet<>(memberInfo.keySet());
                    keySet.forEach(dim -> {
                        Set<String> extSet = extMap.get(dim);
                        if (CollectionUtils.isNotEmpty(extSet)) {
                            memberInfo.get(dim).addAll(extSet);
                        }
                    });
                }
            }
        }
    }


    /**
     * 处理起始规则之外的拆分批次
     *
     * @param rowRuleList
     */
    public static void handleMatchRule(RuleTraceContext ctx, List<List<RuleNodeBo>> rowRuleList) {
        // Widens each matched rule's nodes in list order. Because the widening changes member sets
        // in place, a rule handled later sees the already widened scopes of earlier rules that are
        // its predecessors.
        List<RuleDto> beMatchRules = ctx.getBeMatchRules();
        for (RuleDto beMatchRule : beMatchRules) {
            handleMatchRule(ctx, rowRuleList, beMatchRule);
        }
    }

    /**
     * 处理起始规则之外的规则
     *
     * @param rowRuleList
     */
    private static void handleMatchRule(RuleTraceContext ctx, List<List<RuleNodeBo>> rowRuleList,
            RuleDto matchRuleDto) {
        // Finds the predecessors of matchRuleDto the same way handleBeginRule does and collects
        // the members their emitted nodes share with matchRuleDto's left scope. It extends these
        // with aggregating parents when needed and adds the result to every node of matchRuleDto
        // in all rows.
        List<RuleDto> matchRulePres = new ArrayList<>(10);
        ctx.getBeMatchRules().forEach(r -> {
            if (StringUtils.isNotBlank(r.getSuccessors())) {
                String[] successorArr = StringUtils.split(r.getSuccessors(), ",");
                for (String su : successorArr) {
                    long nodeId = Long.parseLong(su);
                    if (matchRuleDto.getId().equals(nodeId)) {
                        matchRulePres.add(r);
                        break;
                    }
                }
            }
            if (StringUtils.isNotBlank(r.getOffSuccessors())) {
                String[] offsetSuccessorArr = StringUtils.split(r.getOffSuccessors(), ",");
                for (String su : offsetSuccessorArr) {
                    long nodeId = Long.parseLong(su);
                    if (matchRuleDto.getId().equals(nodeId)) {
                        matchRulePres.add(r);
                        break;
                    }
                }
            }
        });
        // Nodes are matched to predecessors by rule number, not id, in the loops below.
        Set<String> matchRulePreSet = matchRulePres.stream().map(RuleDto::getNumber).collect(Collectors.toSet());

        IModelCacheHelper modelCache = ctx.getModelCache();
        Map<String, Set<String>> leftMembers = matchRuleDto.getLeftMembers();
        // 找出关联规则涉及维度的部分
        Map<String, Set<String>> extMap = new ConcurrentHashMap<>(16);
        Long mainDimensionId = matchRuleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        String mainDimNum = dimension.getNumber();

        // Walks every node of every row. A predecessor can appear in several rows, one per
        // combination, and its members from all of them are pooled.
        for (List<RuleNodeBo> ruleNodeBos : rowRuleList) {
            for (RuleNodeBo ruleNodeBo : ruleNodeBos) {
                RuleDto ruleDto = ruleNodeBo.getRuleDto();
                String ruleNumber = ruleDto.getNumber();
                if (!matchRulePreSet.contains(ruleNumber)) {
                    continue;
                }
                for (Map.Entry<String, Set<String>> entry : ruleNodeBo.getCalcRequest().getMemberInfo().entrySet()) {
                    String dim = entry.getKey();
                    // The matched rule's own main dimension and the budget period are left as
                    // matchRules computed them.
                    if (mainDimNum.equals(dim) || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        continue;
                    }
                    Set<String> members = entry.getValue();
                    Set<String> matchRuleRange = leftMembers.get(dim);

                    // A dimension the matched rule leaves open, or a node with no members on it,
                    // adds nothing.
                    if (CollectionUtils.isEmpty(matchRuleRange) || CollectionUtils.isEmpty(members)) {
                        continue;
                    }
                    // 找出交集
                    Set<String> intersection = Sets.intersection(matchRuleRange, members);
                    // Example: a matched rule left set {A, B, C} and a predecessor node set {B, C,
                    // D} add {B, C}; disjoint sets add nothing.
                    if (CollectionUtils.isEmpty(intersection)) {
                        continue;
                    }
                    // 放入MAP
                    Set<String> extSet = extMap.computeIfAbsent(dim, k -> new HashSet<>(16));
                    extSet.addAll(intersection);
                }
            }
        }

        if (!extMap.isEmpty()) {
            // resultExtMap starts from the pooled intersections and receives the parent members,
            // while extMap stays the input for the parent lookup.
            Map<String, Set<String>> resultExtMap = new ConcurrentHashMap<>(16);
            kd.epm.eb.common.utils.MapUtils.mergeMap(extMap, resultExtMap);

            Set<String> excludeDimSet = Sets.newHashSet(mainDimNum, SysDimensionEnum.BudgetPeriod.getNumber());
            handleRuleExeScopeParent(matchRuleDto, extMap, excludeDimSet, modelCache, resultExtMap);

            String matchRuleDtoNumber = matchRuleDto.getNumber();
            // Every node of the matched rule, in every row, receives the same extension;
            // dimensions missing from a node's scope are not added.
            for (List<RuleNodeBo> batchList : rowRuleList) {
                for (RuleNodeBo ruleNodeBo : batchList) {
                    if (!matchRuleDtoNumber.equals(ruleNodeBo.getRuleDto().getNumber())) {
                        continue;
                    }
                    Map<String, Set<String>> memberInfo = ruleNodeBo.getCalcRequest().getMemberInfo();
                    Set<String> keySet = new HashSet<>(memberInfo.keySet());
                    keySet.forEach(dim -> {
                        Set<String> extSet = resultExtMap.get(dim);
                        if (CollectionUtils.isNotEmpty(extSet)) {
                            memberInfo.get(dim).addAll(extSet);
                        }
                    });
                }
            }
        }
    }

    /**
     * 处理规则条件涉及到的父节点扩展；
     * 场景为直接条件为叶子或下级节点主要在条件里，然后规则范围涉及非明细及下级节点，这种场景需要把条件成员的上级节点补充进范围。
     *
     * @param ruleDto            规则信息
     * @param srcScopeMap        条件范围
     * @param excludeDimSet      排除维度
     * @param modelCache         模型缓存
     * @param resultScopeMap     规则范围
     */
    private static void handleRuleExeScopeParent(RuleDto ruleDto, Map<String, Set<String>> srcScopeMap,
                                                 Set<String> excludeDimSet, IModelCacheHelper modelCache, Map<String, Set<String>> resultScopeMap) {

        // For each non-excluded dimension of srcScopeMap, adds to resultScopeMap the parents of
        // its members that also lie in the rule's left scope. It does nothing unless the rule's
        // left metric has no aggregation while some right item's metric has one.
        boolean leftNotHasAggRightHasAgg = isLeftNotHasAggRightHasAgg(ruleDto, modelCache);
        if (leftNotHasAggRightHasAgg) {
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Map<String, Long> viewMap = ruleDto.getViewMap();
            for (Map.Entry<String, Set<String>> entry : srcScopeMap.entrySet()) {
                String dim = entry.getKey();
                if (excludeDimSet.contains(dim)) {
                    continue;
                }
                Set<String> members = entry.getValue();
                Set<String> parentMembers = new HashSet<>(members.size());
                Dimension dimension = modelCache.getDimension(dim);
                for (String member : members) {
                    // Parents are read through the rule's view on that dimension when the
                    // dimension returns one, otherwise from the dimension itself.
                    View view = dimension.getView(viewMap.get(dimension.getNumber()));
                    List<Member> parents = view != null ? view.getParents(member) : dimension.getParents(member);
                    parents.forEach(e -> parentMembers.add(e.getNumber()));
                }

                // Example: a source member L1 whose parents are P1 and R, with the rule's left set
                // {P1, X}, adds P1 only.
                Set<String> matchRuleRange = leftMembers.get(dim);
                if (CollectionUtils.isEmpty(matchRuleRange) || CollectionUtils.isEmpty(parentMembers)) {
                    continue;
                }
                // 找出交集
                Set<String> intersection = Sets.intersection(matchRuleRange, parentMembers);
                if (CollectionUtils.isEmpty(intersection)) {
                    continue;
                }
                // 放入MAP
                Set<String> extSet = resultScopeMap.computeIfAbsent(dim, k -> new HashSet<>(16));
                extSet.addAll(intersection);
            }
        }
    }

    /**
     * Takes the first Metric member of the rule's left scope, so that set must be non-empty.
     * Returns true when any right item's metric, which is its own first Metric reference or else
     * the left metric, aggregates while the left metric does not; later items cannot reset the
     * flag.
     */
    private static boolean isLeftNotHasAggRightHasAgg(RuleDto matchRuleDto, IModelCacheHelper modelCache) {
        String ruleMet = matchRuleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
        // 判断 条件目标指标无下级成员且右侧指标有下级成员 则向上汇总
        boolean leftNotHasAggRightHasAgg = false;
        for (RuleRightItemDto rightItemDto : matchRuleDto.getRuleRightItemDto()) {
            Member itemMetMember = getRightItemMetMember(ruleMet, rightItemDto.getRefMemberMap(), modelCache);
            boolean leftNotHasAggRightHasAggItem = !ruleMetMember.hasAgg() && itemMetMember.hasAgg();
            if (leftNotHasAggRightHasAggItem) {
                leftNotHasAggRightHasAgg = true;
            }
        }
        return leftNotHasAggRightHasAgg;
    }

    /**
     * Turns the collected members into parallel lists. Each dimension of the start rule's dataset
     * that has collected members, taken in the dataset's order, adds its number to offsetDims and
     * an ordered member list to offsetMembers. Dimensions with no collected members get no entry.
     */
    private static void handleOffsetDimMemList(RuleTraceContext ctx, RuleBo startRule,
            Map<String, Set<String>> offsetDimMemSetMap, Map<String, Boolean> offsetDimReverseMap,
            IModelCacheHelper modelCache, List<String> offsetDims, List<List<String>> offsetMembers) {

        String bpDimNum = SysDimensionEnum.BudgetPeriod.getNumber();
        Map<String, Long> viewMap = startRule.getRuleDto().getViewMap();
        List<String> dimNumList = modelCache.getDimensionList(startRule.getDataSetId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());

        for (String dim : dimNumList) {
            Set<String> members = offsetDimMemSetMap.get(dim);
            if (CollectionUtils.isEmpty(members)) {
                continue;
            }

            Set<String> leftMemberSet = ctx.getLeftScope().get(dim);
            if (CollectionUtils.isNotEmpty(leftMemberSet)) {
                // The start scope's own members are added to the collected set, mutating the set
                // held in offsetDimMemSetMap, so the combinations cover the start range as well as
                // the rules' ranges.
                members.addAll(leftMemberSet);
            }

            // True only when some offsetting rule on this dimension had a positive offset; the
            // flag reverses the list order.
            Boolean reverse = offsetDimReverseMap.getOrDefault(dim, false);

            offsetDims.add(dim);
            // 此处周期需要单独处理
            if (dim.equals(bpDimNum)) {
                // Periods are ordered by plain string comparison of their codes, not by a tree
                // walk.
                List<String> sortedBpSet = members.stream()
                        .sorted(String::compareTo)
                        .collect(Collectors.toList());
                if (BooleanUtils.isTrue(reverse)) { // 偏移向后,顺序倒一下，为了大致与周期成员的顺序一致
                    Collections.reverse(sortedBpSet);
                }
                offsetMembers.add(sortedBpSet);
                continue;
            }

            // Other dimensions are ordered by a pre-order walk from the root of the start rule's
            // view, keeping only collected members; collected members the walk does not reach are
            // dropped.
            Member rootMember = modelCache.getRootMember(dim,viewMap.get(dim));
            Dimension dimension = modelCache.getDimension(dim);
            List<Member> allSortMembers = dimension.sortMembersPreOrder(rootMember);
            List<String> sortMembers = allSortMembers.stream()
                    .map(BaseCache::getNumber)
                    .filter(members::contains)
                    .collect(Collectors.toList());
            if (BooleanUtils.isTrue(reverse)) { // 偏移向后,顺序倒一下，为了大致与周期成员的顺序一致
                Collections.reverse(sortMembers);
            }
            offsetMembers.add(sortMembers);
        }
    }

    /**
     * Builds, for one prior-offset rule, a map from right item member key to the rule's source
     * members on the prior dimension in pre-order, and stores it under the rule id. Items that
     * reference no function get no entry.
     */
    private static void handlePriorSrcSortMember(IModelCacheHelper modelCache,
            Map<Long, Map<String, List<String>>> priorOffsetMembersMap, RuleDto beMatchRule, String priorOffsetDim) {
        Map<String, List<String>> currPriorOffsetMembers = new HashMap<>(16);

        // 偏移范围如有范围函数，采用函数的范围
        Map<String, RuleFunction> ruleFunctionMap = beMatchRule.getFunctions()
                .stream()
                .collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v,(v1,v2) -> v1));
        // Functions are keyed by function key, keeping the first on duplicates. The view id falls
        // back to 0 when the rule has none for the dimension.
        Long viewId = beMatchRule.getViewMap().getOrDefault(priorOffsetDim, 0L);
        for (RuleRightItemDto ruleRightItemDto : beMatchRule.getRuleRightItemDto()) {
            String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
            RuleFunction ruleFunction = ruleFunctionMap.get(refFunctionKey);
            if (ruleFunction == null)
                continue;
            Set<String> rangeMembers = null;
            // A Prior function used directly gives its range. Otherwise the first Prior nested
            // inside the item's function is used, and if there is none the range stays null.
            if (RuleFunctionEnum.Prior.getName().equals(ruleFunction.getFunctionName())) {
                rangeMembers = RuleFunctionUtils.getRangeMembers(modelCache, viewId, priorOffsetDim, ruleFunction);
            } else {
                List<RuleFunction> priorFunctions = new ArrayList<>(16);
                RuleFunctionUtils.getFunctionsByChildFun(priorFunctions, ruleFunction,
                        RuleFunctionEnum.Prior.getName());
                if (CollectionUtils.isNotEmpty(priorFunctions)) {
                    RuleFunction priorRuleFunction = priorFunctions.get(0);
                    rangeMembers = RuleFunctionUtils.getRangeMembers(modelCache, viewId, priorOffsetDim,
                            priorRuleFunction);
                }
            }

            // An empty or null range falls back to the rule's left members on the prior dimension.
            if (CollectionUtils.isEmpty(rangeMembers)) { // 这里处理容错
                rangeMembers = beMatchRule.getLeftMembers().get(priorOffsetDim);
            }
            Member rootMember = modelCache.getRootMember(priorOffsetDim, viewId);
            Dimension dimension = modelCache.getDimension(priorOffsetDim);
            // Example: pre-order M1, M2, M3, M4 with range {M4, M2} gives [M2, M4]. matchRules
            // shifts by positions in this list, not in the full dimension.
            List<Member> allSortMembers = dimension.sortMembersPreOrder(rootMember);
            List<String> sortMembers = allSortMembers.stream()
                    .map(BaseCache::getNumber)
                    .filter(rangeMembers::contains)
                    .collect(Collectors.toList());
            currPriorOffsetMembers.put(ruleRightItemDto.getMemberKey(), sortMembers);
        }
        priorOffsetMembersMap.put(beMatchRule.getId(), currPriorOffsetMembers);
    }

    /**
     * 找出本存在偏移范围的维度成员，作为循环的迭代范围
     * 
     * @param offsetDimMemSetMap
     * @param offsetDimReverseMap
     * @param beMatchRule
     * @param offsetDim
     * @param offsetMap
     */
    public static void handleOffsetDimMemSet(RuleTraceContext ctx, Map<String, Set<String>> offsetDimMemSetMap,
            Map<String, Boolean> offsetDimReverseMap, RuleDto beMatchRule, String offsetDim,
            Map<String, Integer> offsetMap) {
        // Adds one rule's members on offsetDim to the shared per-dimension set and updates that
        // dimension's reverse flag. The rule's left members are used when present; when the rule
        // leaves the dimension open, all members are taken.
        Set<String> memSet = beMatchRule.getLeftMembers().get(offsetDim);
        if (CollectionUtils.isEmpty(memSet)) {
            // 如果规则未限定具体成员，则取维度全部成员；期间维度取各年下的期间成员（不含根和年）
            memSet = SysDimensionEnum.BudgetPeriod.getNumber().equals(offsetDim)
                    ? ctx.getModelCache().getBpMemberSetMap().values().stream().flatMap(Set::stream).collect(Collectors.toSet())
                    : ctx.getAllMemCache(offsetDim);
        }
        Set<String> allMember = offsetDimMemSetMap.computeIfAbsent(offsetDim, f -> Sets.newHashSetWithExpectedSize(16));
        allMember.addAll(memSet);

        // Once true, the flag is never cleared: any value above zero in the offset map sets it,
        // and a later rule with only non-positive offsets or a null map leaves it as it is.
        boolean reverse = offsetDimReverseMap.getOrDefault(offsetDim, false);
        if (!reverse && offsetMap != null) {
            if (offsetMap.values().stream().anyMatch(offset -> offset > 0)) {
                offsetDimReverseMap.put(offsetDim, true);
            }
        }
    }

    /**
     * 从按年月排序的集合中，去掉年份不在允许范围内的期间
     * 
     * @param sortedBpSet
     * @param ctx
     */
    private static void subSortedBpSet(List<String> sortedBpSet, RuleTraceContext ctx) {
        // 起始点的偏移年份限定在【当前年-ruleBpMin，当前年+ruleBpMax】范围内，超出的部分不处理
        LocalDate now = LocalDate.now();
        // Removes periods outside [current year minus ruleBpMin, current year plus ruleBpMax].
        // With the defaults 1 and 3 and current year Y, periods of years Y-1 through Y+3 remain.
        int nowYear = now.getYear();
        int minYear = nowYear - ctx.getRuleBpMin();
        int maxYear = nowYear + ctx.getRuleBpMax();
        Iterator<String> ite = sortedBpSet.iterator();
        while (ite.hasNext()) {
            String bp = ite.next();
            // The year is parsed from characters 2 to 5 of the period code, so each code needs at
            // least six characters with digits there; otherwise parsing throws.
            int bpYear = Integer.parseInt(bp.substring(2, 6));
            if (bpYear < minYear || bpYear > maxYear) {
                ite.remove();
            }
        }
    }

    /**
     * 此处范围即规则的公式左侧即可，不管是批次求解还是单规则求解，找出规则的右侧赋值依据；
     *
     * @param ctx
     * @param currRule
     * @param rightRules
     */
    public static void findRightRules(RuleTraceContext ctx, RuleNodeBo currRule, List<RuleNodeBo> rightRules) {
        // Appends to rightRules the nodes matchRules emits using currRule's member info as the
        // upstream scope; nothing is appended when no rule matches.
        Map<String, Set<String>> leftScope = currRule.getCalcRequest().getMemberInfo();
        List<RuleNodeBo> matchRules = matchRules(leftScope, ctx, currRule);
        if (!matchRules.isEmpty()) {
            rightRules.addAll(matchRules);
        }
    }

    /**
     * 
     * @param preLeftScope 规则前置范围
     * @param ctx 规则追踪上下文
     * @param currRule 当前规则
     * @return 分支到的可切块规则列表
     */
    private static List<RuleNodeBo> matchRules(Map<String, Set<String>> preLeftScope, RuleTraceContext ctx,
            RuleNodeBo currRule) {
        // Walks the rule DAG in layers of zero in-degree nodes. For each rule other than the
        // current one, it intersects each right item's range with the accumulated upstream scope
        // and maps surviving ranges back to the rule's left side, shifting offset dimensions. It
        // emits a node when the result is non-empty and its id is new in readyRuleSet. Each
        // emitted rule widens the upstream scope for later layers and passes its offset members to
        // its successors.
        IModelCacheHelper modelCache = ctx.getModelCache();
        List<RuleDto> beMatchRules = ctx.beMatchRules;
        // Working copy of the upstream scope. Rules in earlier layers add to it, so a rule in a
        // later layer is matched against everything the upstream rules reached.
        Map<String, Set<String>> newPreLeftScope = Maps.newHashMapWithExpectedSize(preLeftScope.size());
        kd.epm.eb.common.utils.MapUtils.mergeMap(preLeftScope, newPreLeftScope);

        List<RuleNodeBo> ruleList = Lists.newArrayList();
        // K-后继ID，V 维度成员
        Map<Long, Map<String, Set<String>>> successorOffsetDimMap = Maps
                .newHashMapWithExpectedSize(beMatchRules.size() - 1);
        Map<String, Set<String>> bpMemberSetMap = modelCache.getBpMemberSetMap();
        // Nodes are removed at the end of each layer, which exposes the next layer; the walk ends
        // when the graph is empty.
        MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(beMatchRules);
        Set<String> offsetDims = ctx.getOffsetDims();
        Map<Long, Map<String, List<String>>> priorOffsetSrcMembersMap = ctx.getPriorOffsetSrcMembersMap();
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        while (!graph.nodes().isEmpty()) {
            // 入度为0的节点集合
            Set<Long> zeroNodes = graph.nodes()
                    .stream()
                    .filter(node -> graph.inDegree(node) == 0)
                    .collect(Collectors.toSet());

            // 获取入度为0的规则节点的Dto
            // 将左侧范围不包含这些规则左侧范围的成员集合填充到下游的左侧范围
            // 若存在偏移，则将偏移的值存入，对下游的相应维度偏移修正
            if (CollectionUtils.isNotEmpty(zeroNodes)) {
                // Rules of the layer keep the order of beMatchRules.
                List<RuleDto> zeroRules = beMatchRules.stream()
                        .filter(ruleDto -> zeroNodes.contains(ruleDto.getId()))
                        .collect(Collectors.toList());
                for (RuleDto rule : zeroRules) {
                    // The current rule is skipped here but is still removed with its layer.
                    if (rule.getId().equals(currRule.getRuleDto().getId())) {
                        continue;
                    }
                    for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {
                        // 偏移范围|右侧指标维度范围
                        Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                        // For each dimension a right item references that is already in the
                        // upstream scope, the rule's left members are added to that scope before
                        // it is known whether the rule will be emitted.
                        refMemberMap.forEach((k, v) -> {
                            if (newPreLeftScope.containsKey(k)) {
                                Set<String> ruleMemSet = rule.getLeftMembers().get(k);
                                if (CollectionUtils.isNotEmpty(ruleMemSet)) {
                                    newPreLeftScope.get(k).addAll(ruleMemSet);
                                }
                            }
                        });
                    }

                    // 真正要执行的规则范围
                    Map<String, Set<String>> ruleExeScope = Maps.newLinkedHashMap();
                    // ruleExeScope accumulates the left-side ranges of all surviving right items
                    // of this rule; an empty result means the rule is not emitted.
                    Map<String, Set<String>> ruleScope = rule.getLeftMembers();
                    // 所有偏移维度的的源成员排序，如prior函数这种，多个右自己可以偏移不同的分组的原成员，所以按键来隔离
                    String priorOffsetDim = rule.getPriorOffsetDim();
                    Map<String, Integer> priorOffsetMap = rule.getPriorOffsetMap();
                    Map<String, List<String>> rulePriorOffsetSrcMemMap = priorOffsetSrcMembersMap.get(rule.getId());
                    // Offset members handed down by already emitted predecessors, keyed by
                    // dimension; null when none reached this rule.
                    Map<String, Set<String>> suOffsetDimMap = successorOffsetDimMap.get(rule.getId());

                    // The rule's first Metric member stands in for right items that reference no
                    // metric of their own.
                    String ruleMet = ruleScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                    for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {
                        Map<String, Set<String>> itemRightScope = Maps.newLinkedHashMap();
                        Map<String, Set<String>> itemRefMemberMap = rightItemDto.getRefMemberMap();
                        Member itemMetMember = getRightItemMetMember(ruleMet, itemRefMemberMap, modelCache);

                        // Right-side ranges are computed over the right item's dataset dimensions,
                        // which can differ from the rule's own dataset.
                        Long rightDataSetId = rightItemDto.getDataSetId();
                        List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
                        String memberKey = rightItemDto.getMemberKey();

                        // 遍历右项数据集的维度，指标维度除外
                        for (Dimension rDim : rightDimensionList) {
                            String rDimNumber = rDim.getNumber();
                            if (rDimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                                continue;
                            }

                            //规则前置中不包含当前规则的一个右侧指标的维度，取消所有范围，后续不处理
                            if (!newPreLeftScope.containsKey(rDimNumber)) {
                                // A right-item dimension missing from the upstream scope drops the
                                // whole item.
                                itemRightScope.clear();
                                break;
                            }
                            Set<String> preMemSet = newPreLeftScope.get(rDimNumber);

                            // 后继规则存在存在偏移，在实际规则执行的范围要取后继的值,否则将自身查询的范围重复执行了
                            if (suOffsetDimMap != null && offsetDims.contains(rDimNumber)) {
                                // For offset dimensions, the members passed from predecessors
                                // replace the upstream set, limiting the rule to what its
                                // predecessors produced for this combination rather than the whole
                                // accumulated scope.
                                Set<String> suMemSet = suOffsetDimMap.get(rDimNumber);
                                if (suMemSet != null) {
                                    preMemSet = new HashSet<>(suMemSet);
                                }
                            }

                            // 规则右侧范围定义|范围函数（范围定义）的范围
                            Map<String, Set<String>> itemRightMemberMap = rule.getRightMembers().get(memberKey);
                            Long viewId = rule.getViewMap().getOrDefault(rDimNumber, 0L);
                            // The item's own range on the dimension wins; when it has none, the
                            // rule's left range is used.
                            Set<String> itemSet = itemRightMemberMap.get(rDimNumber);
                            if (CollectionUtils.isEmpty(itemSet)) { // 没有单独设置范围，就用规则设置的范围
                                itemSet = ruleScope.get(rDimNumber);
                            } else if (itemMetMember.hasAgg()) { // 右侧指标有汇总时，非叶子成员补充其叶子成员
                                // Example: an item range {P} on an aggregating metric, where
                                // non-leaf P has leaves L1 and L2, becomes {P, L1, L2}; leaf
                                // members stay as they are.
                                Set<String> newItemSet = new HashSet<>(itemSet);
                                for (String rightRefMember : itemSet) {
                                    Member member = modelCache.getMember(rDimNumber, viewId, rightRefMember);
                                    if (member.isLeaf()) {
                                        newItemSet.add(member.getNumber());
                                    } else {
                                        newItemSet.addAll(modelCache.getLeafOfNumbers(member));
                                    }
                                }
                                itemSet = newItemSet;
                            }

                            if (offsetDims.contains(rDimNumber)) {
                                // 期间维度按偏移后的范围与前置范围取内交
                                if (bpDimNumber.equals(rDimNumber) && rightItemDto.getPeriodOffset() != null) {
                                    // The rule's left periods are shifted by the item's period
                                    // offset through AlgoCalcUtils and intersected with the
                                    // upstream periods. A rule with no left periods takes the
                                    // upstream set, and an empty intersection drops the item.
                                    Set<String> bpSet = ruleScope.get(bpDimNumber);
                                    if (bpSet == null) {
                                        itemRightScope.put(rDimNumber, preMemSet);
                                        continue;
                                    }
                                    Set<String> bpNewSet = AlgoCalcUtils.getNewBpMemSetByOffset(modelCache,
                                            rightItemDto.isYearOffsetVar(), rightItemDto.getPeriodOffset(),
                                            rightItemDto.getDefinePeriod(), bpSet, ctx.getBpMemberYearMap(), false,
                                            false, Maps.newHashMapWithExpectedSize(0), null);

                                    Set<String> interSet = bpNewSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                                    if (interSet.isEmpty()) {
                                        itemRightScope.clear();
                                        break;
                                    }
                                    itemRightScope.put(rDimNumber, interSet);
                                    continue;
                                }
                                // The item's referenced members on the prior dimension are
                                // intersected with the upstream set. A missing left or referenced
                                // set falls back to the upstream set, and an empty intersection
                                // drops the item.
                                if (rDimNumber.equals(priorOffsetDim) && priorOffsetMap != null
                                        && priorOffsetMap.get(memberKey) != null) {
                                    Set<String> priorMemSet = ruleScope.get(priorOffsetDim);
                                    if (priorMemSet == null) {
                                        itemRightScope.put(rDimNumber, preMemSet);
                                        continue;
                                    }
                                    Set<String> offsetMemSet = rightItemDto.getRefMemberMap().get(priorOffsetDim);
                                    if (offsetMemSet == null) {
                                        itemRightScope.put(rDimNumber, preMemSet);
                                        continue;
                                    }
                                    Set<String> interSet = offsetMemSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                                    if (interSet.isEmpty()) {
                                        itemRightScope.clear();
                                        break;
                                    }
                                    itemRightScope.put(rDimNumber, interSet);
                                    continue;
                                }
                            }

                            // 前置范围与偏移后范围取内交
                            if (CollectionUtils.isEmpty(itemSet)) {
                                // With no range from the item or the rule, the upstream set
                                // becomes the range.
                                itemRightScope.put(rDimNumber, preMemSet);
                                continue;
                            }

                            // 保证右范围不脱离前置范围，否则直接切割，后续不处理
                            Set<String> interSet = itemSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                            // Example: an item range {A, B} with upstream {B, C} keeps {B}; with
                            // upstream {C} the item is dropped.
                            if (!interSet.isEmpty()) {
                                itemRightScope.put(rDimNumber, interSet);
                            } else {
                                itemRightScope.clear();
                                break;
                            }
                        }

                        // 右项范围脱离前置范围，跳过该右项
                        if (MapUtils.isEmpty(itemRightScope)) {
                            // A cleared item contributes nothing, but the rule's other items are
                            // still tried.
                            continue;
                        }

                        // A key in the offset map marks the item as shifted; the shift amount
                        // itself comes from the item's period offset.
                        Integer itemOffset = rule.getOffsetMap().get(memberKey);
                        boolean itemHasOffSet = itemOffset != null;

                        // 整合规则左侧范围和右侧范围，前提前置范围已经包含了
                        // 此处有个问题，偏移后左侧范围的维度是否要保持规则的维度左侧范围保持一致，
                        // 返回的范围个数以右侧指标公式范围的为准
                        Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(itemRightScope.size());

                        // The left-side range is built over the rule's own dataset dimensions,
                        // with one decision per dimension.
                        List<Dimension> dimensionList = modelCache.getDimensionList(rule.getDataSetId());
                        for (Dimension leftDimension : dimensionList) {
                            String dimNumber = leftDimension.getNumber();
                            Set<String> rightMemSet = itemRightScope.get(dimNumber);
                            Set<String> ruleMemSet = ruleScope.get(dimNumber);
                            // 判断偏移维度,偏移维度/或普通按偏移修改，或由右侧计算推导
                            if (offsetDims.contains(dimNumber)) {
                                if (itemHasOffSet && bpDimNumber.equals(dimNumber)) {
                                    Set<String> bpNewSet = Sets.newHashSet();
                                    // Year-offset items shift whole years: each year of the right
                                    // periods is moved by the negated offset at level 2, and all
                                    // periods of the resulting year come from the period member
                                    // map. A year with no member at that distance is skipped.
                                    if (rightItemDto.isYearOffsetVar()) {
                                        Set<String> bpYearSet = AlgoCalcUtils.getBpYearSet(rightMemSet, ctx.getBpMemberYearMap());
                                        for (String bpYear : bpYearSet) {
                                            Member bpMember = modelCache.getMemberOffsetByLevel(bpDimNumber, null, bpYear, -rightItemDto.getPeriodOffset(), 2);
                                            if (bpMember == null) {
                                                continue;
                                            }
                                            bpNewSet.addAll(bpMemberSetMap.get(bpMember.getNumber()));
                                        }
                                    } else {
                                        for (String bp : rightMemSet) {
                                            // Other items move each right period by the negated
                                            // offset, so a period offset of -1 becomes a shift of
                                            // +1 here; periods with no member at that distance are
                                            // skipped.
                                            Member bpMember = modelCache.getMemberOffset(bpDimNumber, bp, -rightItemDto.getPeriodOffset());
                                            if (bpMember == null) {
                                                continue;
                                            }
                                            bpNewSet.add(bpMember.getNumber());
                                        }
                                    }
                                    // When no period survives, this item's range is discarded and
                                    // ruleExeScope is cleared as well, dropping ranges merged from
                                    // earlier items of this rule; later items can still add to it.
                                    if (CollectionUtils.isEmpty(bpNewSet)) {
                                        returnBackLeftTrimRange.clear();
                                        ruleExeScope.clear();
                                        break;
                                    }
                                    returnBackLeftTrimRange.put(dimNumber, bpNewSet);

                                    continue;
                                } else if (dimNumber.equals(priorOffsetDim) && priorOffsetMap != null
                                        && priorOffsetMap.get(memberKey) != null && rulePriorOffsetSrcMemMap != null) {
                                    Set<String> priorNewSet = Sets.newHashSet();
                                    List<String> sortSrcMembers = rulePriorOffsetSrcMemMap.get(memberKey);
                                    Integer offset = priorOffsetMap.get(memberKey);
                                    for (String member : rightMemSet) {
                                        // Example: source list [M1, M2, M3, M4] and offset 1 map
                                        // right member M3 at index 2 to M2 at index 1. With offset
                                        // 3 the index becomes -1, get throws, the catch leaves
                                        // findMember null and M3 is skipped; members missing from
                                        // the list are skipped too.
                                        int index = sortSrcMembers.indexOf(member);
                                        String findMember = null;

                                        if (index >= 0)
                                            try {
                                                findMember = sortSrcMembers.get(index - offset);
                                            } catch (Exception e) { // 偏移超过很多，就会抛错，处理偏移脱离
                                            }

                                        if (findMember == null)
                                            continue;
                                        priorNewSet.add(findMember);
                                    }
                                    // As with periods, an empty result discards this item and
                                    // everything ruleExeScope held for the rule so far.
                                    if (CollectionUtils.isEmpty(priorNewSet)) {
                                        returnBackLeftTrimRange.clear();
                                        ruleExeScope.clear();
                                        break;
                                    }

                                    returnBackLeftTrimRange.put(dimNumber, priorNewSet);
                                    continue;
                                }
                            }

                            // 右项范围未涉及的维度，取规则左侧范围
                            if (!itemRightScope.containsKey(dimNumber)) {
                                // Dimensions the right item's range does not cover take the rule's
                                // left range.
                                returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                                continue;
                            }
                            // 没有定制值，说明规则里的范围不会变
                            if (itemRefMemberMap.get(dimNumber) == null) {
                                // When the item references no members of its own on the dimension,
                                // the intersected right range becomes the left range; when it
                                // does, the rule's left range applies instead.
                                returnBackLeftTrimRange.put(dimNumber, rightMemSet);
                                continue;
                            }

                            // 维度不存在偏移，但还有右侧范围的维度，以规则左侧范围为准
                            returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                        }
                        // Merges this item's left range into the rule's accumulated scope, so
                        // several items widen it together.
                        kd.epm.eb.common.utils.MapUtils.mergeMap(returnBackLeftTrimRange, ruleExeScope);
                    }

                    if (MapUtils.isEmpty(ruleExeScope)) {
                        continue;
                    }

                    // 记录本规则执行范围中各偏移维度的成员，传递给后继规则
                    Map<String, List<String>> ruleExeScopeOffsetMemMap = new HashMap<>(16);
                    // Each offset dimension's members are read from ruleExeScope and sorted by
                    // code; these lists are what the successors receive.
                    for (String offsetDim : offsetDims) {
                        // 按成员编码排序
                        List<String> offsetMemList = ruleExeScope.get(offsetDim)
                                .stream()
                                .sorted(String::compareTo)
                                .collect(Collectors.toList());
                        ruleExeScopeOffsetMemMap.put(offsetDim, offsetMemList);
                    }

                    // Same suffix as the start node, so one rule yields at most one node per
                    // combination suffix for as long as the context's ready set lives.
                    String ruleId = rule.getId().toString() + '_' + ctx.getCurrOffsetMemStr();

                    // add returns false for an id already emitted, in which case the rule gets no
                    // node and neither widens the upstream scope nor passes offset members to its
                    // successors.
                    if (ctx.getReadyRuleSet().add(ruleId)) {
                        // 构建计算请求
                        // 按科目成员取数据集
                        Long dsId = modelCache
                                .getMember(SysDimensionEnum.Account.getNumber(), null,
                                        ruleExeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next())
                                .getDatasetId();
                        // The widened copy, including aggregating parents, only feeds the upstream
                        // scope used by later layers, with the budget period excluded; the request
                        // itself is built from ruleExeScope.
                        Map<String, Set<String>> resultRuleExeScopeMap = new ConcurrentHashMap<>(16);
                        Set<String> excludeDimSet = Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber());
                        kd.epm.eb.common.utils.MapUtils.mergeMap(ruleExeScope, resultRuleExeScopeMap);
                        handleRuleExeScopeParent(rule, ruleExeScope, excludeDimSet, modelCache, resultRuleExeScopeMap);

                        kd.epm.eb.common.utils.MapUtils.mergeMapExcludeDims(resultRuleExeScopeMap, newPreLeftScope,
                                Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber()));

                        AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId,
                                ctx.getViewMap(), ruleExeScope, Collections.singletonList(rule));
                        ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));

                        // 把当前规则的范围更新到它的后继规则
                        Set<Long> successors = graph.successors(rule.getId());
                        // Each successor accumulates the offset members of all its emitted
                        // predecessors, and these replace the upstream members on those dimensions
                        // when the successor's layer is processed.
                        for (Long successor : successors) {
                            for (String offsetDim : offsetDims) {
                                List<String> offsetList = ruleExeScopeOffsetMemMap.get(offsetDim);
                                Map<String, Set<String>> offsetDimMembers = successorOffsetDimMap.computeIfAbsent(
                                        successor, f -> Maps.newHashMapWithExpectedSize(16));
                                offsetDimMembers.computeIfAbsent(offsetDim, v -> Sets.newHashSetWithExpectedSize(16))
                                        .addAll(offsetList);
                            }
                        }
                    }
                }
                zeroRules.forEach(e -> graph.removeNode(e.getId()));
            }
        }

        // Nodes come out in layer order and, within a layer, in beMatchRules order.
        return ruleList;
    }

    /**
     * Returns the Metric member named first in the item's references, or the rule's metric when
     * the item references none.
     */
    private static Member getRightItemMetMember(String ruleMet, Map<String, Set<String>> itemRefMemberMap, IModelCacheHelper modelCache) {
        String itemMet = ruleMet;
        Set<String> itemMetSet = itemRefMemberMap.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isNotEmpty(itemMetSet)) {
            itemMet = itemMetSet.iterator().next();
        }
        return modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, itemMet);
    }

    /**
     * 规则追踪上下文对象
     */
    public static class RuleTraceContext {
        /**
         * Upstream scope of the start rule; findExecuteRules copies it and narrows the offset
         * dimensions per combination.
         */
        private Map<String, Set<String>> leftScope;
        /**
         * View ids per dimension, passed into every calc request built here.
         */
        private Map<String, Long> viewMap;
        /**
         * All rules considered for matching; matchRules reads this field directly.
         */
        private List<RuleDto> beMatchRules;
        private RuleBo startRule;
        private boolean skipAgg;
        private IModelCacheHelper modelCache;
        /**
         * Years before the current year kept for periods by subSortedBpSet; default 1.
         */
        private int ruleBpMin = 1;
        /**
         * Years after the current year kept for periods; default 3.
         */
        private int ruleBpMax = 3;
        private Set<String> readyRuleSet = new HashSet<>(16); // 计算单元的规则已经下发，就不重复下发
        /**
         * Filled with all period member numbers on the first call to getTotalBpMemberSet.
         */
        private Set<String> totalBpMemberSet = new HashSet<>(1);
        /**
         * Result of findExecuteRules: one row per member combination, with the start node first.
         */
        private List<List<RuleNodeBo>> rowRuleList = new ArrayList<>(10);
        /**
         * Per-dimension cache of all member numbers, filled by getAllMemCache.
         */
        private Map<String, Set<String>> allMemCache = new HashMap<>(16);
        private Map<String, String> bpMemberYearMap;
        /**
         * In the order offsetMembers was built; replaced by findExecuteRules.
         */
        private Set<String> offsetDims = new LinkedHashSet<>(16);
        /**
         * Rule id, then right item member key, to sorted source members used for prior shifts.
         */
        private Map<Long, Map<String, List<String>>> priorOffsetSrcMembersMap = new HashMap<>(16);
        /**
         * Suffix of the current combination, set before each walk and appended to emitted node
         * ids.
         */
        private String currOffsetMemStr;

        /**
         * Only the scope, rules, start rule and cache are set here; the view map and the period
         * year map come through setters and are read by findExecuteRules and matchRules.
         */
        public RuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> beMatchRules, RuleBo startRule,
                IModelCacheHelper modelCache) {
            this.leftScope = leftScope;
            this.beMatchRules = beMatchRules;
            this.startRule = startRule;
            this.modelCache = modelCache;
        }

        public Map<String, Set<String>> getLeftScope() {
            return leftScope;
        }

        public void setLeftScope(Map<String, Set<String>> leftScope) {
            this.leftScope = leftScope;
        }

        public Map<String, Long> getViewMap() {
            return viewMap;
        }

        public void setViewMap(Map<String, Long> viewMap) {
            this.viewMap = viewMap;
        }

        public List<RuleDto> getBeMatchRules() {
            return beMatchRules;
        }

        public void setBeMatchRules(List<RuleDto> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }

        public RuleBo getStartRule() {
            return startRule;
        }

        public boolean isSkipAgg() {
            return skipAgg;
        }

        public void setSkipAgg(boolean skipAgg) {
            this.skipAgg = skipAgg;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }

        public int getRuleBpMin() {
            return ruleBpMin;
        }

        public void setRuleBpMin(int ruleBpMin) {
            this.ruleBpMin = ruleBpMin;
        }

        public int getRuleBpMax() {
            return ruleBpMax;
        }

        public void setRuleBpMax(int ruleBpMax) {
            this.ruleBpMax = ruleBpMax;
        }

        public Set<String> getReadyRuleSet() {
            return readyRuleSet;
        }

        public void setRowRuleList(List<List<RuleNodeBo>> rowRuleList) {
            this.rowRuleList = rowRuleList;
        }

        public List<List<RuleNodeBo>> getRowRuleList() {
            return rowRuleList;
        }

        public Map<String, String> getBpMemberYearMap() {
            return bpMemberYearMap;
        }

        public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
            this.bpMemberYearMap = bpMemberYearMap;
        }

        public Set<String> getTotalBpMemberSet() {
            // An empty set triggers a reload, so the fetch repeats if the dimension has no
            // members.
            if (totalBpMemberSet.isEmpty()) {
                Dimension bpDimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                totalBpMemberSet = bpDimension.getAllMembers()
                        .stream()
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
            }
            return totalBpMemberSet;
        }

        public Set<String> getAllMemCache(String dimNumber) {
            Set<String> cacheSet = allMemCache.get(dimNumber);
            // Same lazy pattern per dimension; an empty cached set is recomputed on each call.
            if (CollectionUtils.isEmpty(cacheSet)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                cacheSet = dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                allMemCache.put(dimNumber, cacheSet);
            }
            return cacheSet;
        }

        public Set<String> getOffsetDims() {
            return offsetDims;
        }

        public void setOffsetDims(Set<String> offsetDims) {
            this.offsetDims = offsetDims;
        }

        public Map<Long, Map<String, List<String>>> getPriorOffsetSrcMembersMap() {
            return priorOffsetSrcMembersMap;
        }

        public void setPriorOffsetSrcMembersMap(Map<Long, Map<String, List<String>>> priorOffsetSrcMembersMap) {
            this.priorOffsetSrcMembersMap = priorOffsetSrcMembersMap;
        }

        public String getCurrOffsetMemStr() {
            return currOffsetMemStr;
        }

        public void setCurrOffsetMemStr(String currOffsetMemStr) {
            this.currOffsetMemStr = currOffsetMemStr;
        }
    }
}
