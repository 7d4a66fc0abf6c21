/*
 * Runs budget rules for one request and returns the computed cells. doService first checks that
 * the request covers every dimension of the dataset and narrows its members to the rules' ranges.
 * A single offset rule may then be split into one copy per year and one copy per budget-period
 * member, with right-side period references fixed for each copy. Each rule is then either compiled
 * into left and right MDX strings for the cube engine, or computed by the algorithm engine and
 * saved only where new values differ from stored ones. Results from every rule go into the shared
 * bgCells list, the model cache helper is fetched once and reused, and Stats items record each
 * step for the final log and metric.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapExecuteOption;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.olapdao.SimpleBgCell;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Holds per-run state: the calc and write options, the cached model helper, the result cells and
 * the stats. A second doService call on the same instance appends its cells to those of the first,
 * because bgCells is never cleared.
 */
public class CalcBizTemplate {

    private static final Log log = LogFactory.getLog(CalcBizTemplate.class);

    /**
     * Only its return-change-data flag is read in this class. setReturnChangeData sets it, and
     * algoCalcStrategy uses it to choose between returning every computed cell and returning only
     * the cells the save reported as changed.
     */
    private OlapCalcOption calcOption = new OlapCalcOption();
    /**
     * Passed to saveListBySimple in compareSave. compareSave sets the data-lock-error and
     * return-change-data flags on it before every save, so those two flags on an option given
     * through setWriteOption are overwritten.
     */
    private OlapWriteOption writeOption = new OlapWriteOption();

    /**
     * Filled by the first getModelCache call and returned by every later one.
     */
    private IModelCacheHelper modelCache;

    /**
     * Collects the SimpleBgCell results of every rule executed by doService. afterDoService
     * samples it and toBgCells converts it into the returned list.
     */
    private final List<SimpleBgCell> bgCells = new ArrayList<>(128);

    /**
     * One Stats object per instance. Items are opened per split rule and per strategy call, and
     * the whole object is logged and timed in afterDoService.
     */
    private final Stats stats;

    /**
     * Only way to build an instance, because the constructor is private, so every instance starts
     * with empty cells and default options.
     */
    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    private CalcBizTemplate() {
        this.stats = new Stats("CalcBizTemplate");
    }

    /**
     * Converts cells one by one into full BGCell objects. A null or empty input gives
     * Collections.emptyList(), which is immutable, so callers must not add to an empty result.
     */
    private List<BGCell> toBgCells(List<SimpleBgCell> sBgCells) {
        if (sBgCells == null || sBgCells.isEmpty()) {
            return Collections.emptyList();
        }
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(sBgCells.size());
        for (SimpleBgCell sBgCell : sBgCells) {
            cells.add(sBgCell.toBgCell());
        }
        return cells;
    }

    /**
     * 入口 不要在中间调用doService
     *
     * @param request 算法公式 传入的计算参数
     * @return
     */
    public final List<BGCell> doService(AlgoCalcRequest request) {
        log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));
        Long modelId = request.getModelId();
        IModelCacheHelper modelCache = getModelCache(modelId);
        Long datasetId = request.getDatasetId();
        // Collects the numbers of all dimensions of the dataset so that the removeAll below leaves
        // only the dimensions the request does not mention. Example: dataset dimensions {Entity,
        // Account, BudgetPeriod} and request keys {Entity, Account} leave {BudgetPeriod}, so the
        // method returns an empty list without computing anything.
        Set<String> dimensionSet = modelCache.getDimensionList(datasetId)
                .stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toSet());
        Set<String> requestDimSet = request.getMemberInfo().keySet();
        dimensionSet.removeAll(requestDimSet);// 剔除请求中已有的维度
        if (!dimensionSet.isEmpty()) {
            // 请求的memberInfo缺少数据集中维度
            return toBgCells(Collections.emptyList());
        }
        // Runs on the caller's request before the copy is built, so the copy below reads the
        // request's values as they are after this call.
        OlapManager.getInstance().checkRuleViewNeedUpgrade(request);
        // Rules are executed through this new request. Its setRules calls in the loop below
        // replace the rule list of this object only, not the list held by the caller's request.
        AlgoCalcRequest newRequest = new AlgoCalcRequest(modelId, datasetId, request.getViewMap(), request.getMemberInfo(),
                request.getRules(), request.getOptions());
        newRequest.setRowMemberRelDims(request.getRowMemberRelDims());
        newRequest.setRowMemberRelList(request.getRowMemberRelList());
        newRequest.setColMemberRelDims(request.getColMemberRelDims());
        newRequest.setColMemberRelList(request.getColMemberRelList());
        newRequest.setRuleExecCommand(request.isRuleExecCommand());
        // 按规则范围过滤计算成员
        OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);

        // After range filtering, an empty member set for any dimension means no cell can fall in
        // range. The method stops here, before tracing, the save-data context and stats are
        // started.
        for (Map.Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet()) {
            if (entry.getValue().isEmpty()) {
                // 过滤出的规则处理后成员集为空
                return toBgCells(Collections.emptyList());
            }
        }
        /*
            判断算法公式执行还是olap公式执行的主要就是左侧的迭代维度,规则内必须是左侧迭代维度不一致才需要判断和再次拆分
            拆分后再循环处理，处理先执行checkRuleSimple后分别执行算法公式或olap公式
         */
        List<RuleDto> rules = newRequest.getRules();
        // The rule numbers joined with commas become the trace operation info set in
        // beforeDoService.
        String traceOpInfo = rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(","));
        // 初始化批任务标志,初始化日志信息
        beforeDoService(traceOpInfo);
        // checkRuleSimple returns AlgoCalc whenever the list holds more than one rule, so offset
        // splitting below can only happen for a request with exactly one rule.
        CheckResult checkResult = checkRuleSimple(newRequest);
        // Only the first rule's offset map and algoExecOlapRule flag decide splitting. The get(0)
        // call requires a non-empty rule list.
        RuleDto currRuleDto = rules.get(0);
        List<RuleDto> newRules = rules;
        boolean hasOffset = MapUtils.isNotEmpty(currRuleDto.getOffsetMap());
        // 解决OLAP多维计算中的[偏移量]问题,如果存在“变量年=BpDim1”，需要拆分迭代
        boolean algoExecOlapRule = currRuleDto.isAlgoExecOlapRule();
        // Splitting needs three things: offsets present, an OlapCalc classification, and the
        // algoExecOlapRule flag off. The year split runs first. Its output then goes through
        // getNewRulesByOffset, which passes through any rule whose offset map ended up empty.
        if (hasOffset && CheckResult.OlapCalc == checkResult && !algoExecOlapRule) {
            // 多年度时，公式包含年度偏移量，则需要根据传入的预算期间左成员拆分成多维公式；
            // 左成员可能多年，需要根据年度拆分成多个；
            newRules = getNewRulesByYearOffsetVar(newRequest, rules);
            // 在不存在年度偏移的情况下，此时判断是否存在偏移量，则需要根据传入的预算期间左成员拆分成多维公式
            newRules = getNewRulesByOffset(newRequest, newRules);
        }
        List<String> ruleNumList = newRules.stream().map(RuleDto::getNumber).collect(Collectors.toList());
        log.info(StrUtils.format("CalcBizTemplate,executeRules:{},{}", ruleNumList.size(), StringUtils.join(ruleNumList, ",")));
        // The calc path is decided again from the first split rule; in the loop below a rule takes
        // the OLAP path only when it also classifies as OlapCalc itself.
        newRequest.setRules(Lists.newArrayList(newRules.get(0)));
        checkResult = checkRuleSimple(newRequest);
        //规则存在偏移量且标记为算法公式执行olap规则时，改用算法公式执行
        if (hasOffset && CheckResult.OlapCalc == checkResult && algoExecOlapRule) {
            // When the rule has offsets, classifies as OlapCalc and carries algoExecOlapRule,
            // splitting was skipped above. The unsplit rule is therefore forced onto the algorithm
            // path and runs once through algoCalcStrategy.
            log.info("CalcBizTemplate,algoExecOlapOffsetRule");
            checkResult = CheckResult.AlgoCalc;
        }
        // 检索检查分析数据集，查看数据沙箱是否需要设置分库标记
        for (RuleDto newRule : newRules) {
            // Every rule runs on the same newRequest with only the rule list swapped. memberInfo,
            // options and the row and column relation data are shared by all rules in the loop.
            newRequest.setRules(Lists.newArrayList(newRule));
            // Checked per rule because each split rule can reference different accounts on its
            // right side, and so different analysis datasets.
            checkCubeSandbox(modelCache, newRequest);
            // The OLAP path needs both the first split rule's result and this rule's own check to
            // be OlapCalc; any other combination falls back to the algorithm path. Example: if
            // rule R_P1 classifies OlapCalc and R_P2 does not, R_P1 runs as MDX and R_P2 runs by
            // algorithm.
            if (CheckResult.OlapCalc == checkResult && CheckResult.OlapCalc == checkRuleSimple(newRequest)) {
                // olap执行mdx
                bgCells.addAll(olapCalcStrategy(newRequest));
            } else {
                // 算法公式执行
                bgCells.addAll(algoCalcStrategy(newRequest));
            }
        }
        // Reached only after every rule has run. An exception thrown in the loop skips the stats
        // log and the metric.
        afterDoService();
        // Converts the whole field, so cells gathered by earlier calls on this instance are
        // returned too.
        return toBgCells(bgCells);
    }

    /**
     * Gathers the request's dataset and, for each right page item, the dataset of its first
     * Account member, then asks AnalysisCubeService to check each distinct dataset once. Any
     * exception is logged and swallowed, so a failed sandbox check never stops the calculation.
     */
    private void checkCubeSandbox(IModelCacheHelper modelCache, AlgoCalcRequest newRequest) {
        try {
            Set<Long> analysisDatasetIds = new HashSet<>(16);
            analysisDatasetIds.add(newRequest.getDatasetId());
            // 右侧可能会有变量，需要判断是否存在沙箱分析数据集
            if (CollectionUtils.isNotEmpty(newRequest.getRules())) {
                RuleDto ruleDto = newRequest.getRules().get(0);
                Map<String, Map<String, Set<String>>> rightPageMembers = ruleDto.getRightPageMembers();
                for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightPageMembers.entrySet()) {
                    Map<String, Set<String>> rightItem = rightEntry.getValue();
                    Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
                    if (CollectionUtils.isNotEmpty(acc)) {
                        // Only the first account of the item is looked up, with a null view. Its
                        // datasetId names the dataset that item reads from, and a null or unset id
                        // is ignored.
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, acc.iterator().next());
                        if (member != null) {
                            Long rDataset = member.getDatasetId();
                            if (IDUtils.isNotNull(rDataset)) {
                                analysisDatasetIds.add(rDataset);
                            }
                        }
                    }
                }
            }
            analysisDatasetIds.forEach(anaDatasetId -> {
                AnalysisCubeService.getInstance().checkCubeSandbox(anaDatasetId);
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 年度拆分成多个公式，每个公式根据对应年度修改其执行取值范围与年度偏移量，如果有的话
     *
     * @param request
     * @param rules
     * @return
     */
    public List<RuleDto> getNewRulesByYearOffsetVar(AlgoCalcRequest request, List<RuleDto> rules) {
        // For each rule that has offsets and at least one year-offset-variable right item, the
        // rule's left periods are intersected with the requested ones and grouped by year. One
        // copy named number_year is emitted per year; every other rule is passed through
        // unchanged. Example: periods P1 and P2 in year Y1 and P3 in Y2 give rule R_Y1 with left
        // {P1,P2} and rule R_Y2 with left {P3}.
        List<RuleDto> newRules = new ArrayList<>(rules.size());
        // Reads the model cache from ModelCacheContext directly instead of through the cached
        // field.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Dimension bpDim = modelCache.getDimension(bpDimNumber);
        List<Member> allMembers = bpDim.getAllMembers(null);
        // Maps each period number to its member across all periods. When two members share a
        // number, the first one is kept.
        Map<String, Member> bpMemberMap = allMembers.stream().collect(Collectors.toMap(Member::getNumber, v -> v, (v1, v2) -> v1));
        for (RuleDto rule : rules) {
            // key维度成员，value偏移量
            Map<String, Integer> offsetMap = rule.getOffsetMap();// 维度成员加载偏移量
            // 是否存在年度偏移量变量
            boolean hasYearOffsetVar = rule.getRuleRightItemDto().stream().anyMatch(RuleRightItemDto::isYearOffsetVar);
            // Rules without a year-offset variable item are left for getNewRulesByOffset, which
            // splits them by single period instead of by year.
            if (offsetMap.isEmpty() || !hasYearOffsetVar) {
                newRules.add(rule);
                continue;
            }
            // 按照年度拆分公式
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            // Uses the rule's own left periods, or all periods (leaf only for a LEAF rule) when
            // the rule names none.
            Set<String> bpMembers = getBpLeftMembers(bpDim, rule);
            // 结合传入的请求参数，需要将左成员过滤下，否则不做符合请求范围的计算
            Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
            // 取规则与传入请求参数中都存在的预算期间成员
            Sets.SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
            // A rule whose periods do not overlap the request is kept whole rather than dropped.
            if (CollectionUtils.isEmpty(intersection)) {
                newRules.add(rule);
                continue;
            }
            // 根据编码升序排列，存在正偏移量时再倒序
            bpMembers = new HashSet<>(intersection);
            // Example: periods {P3,P1,P2} with offsets {k:1} are ordered P3, P2, P1. With only
            // negative offsets they stay P1, P2, P3.
            List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
            // offset的偏移量存在正值，需要将左侧迭代成员降序，这样才能避免出现迭代成员偏移后的成员覆盖原有成员数据
            if (offsetMap.values().stream().anyMatch(offset -> offset > 0)) {
                Collections.reverse(sortList);
            }
            // 按照年度拆分为多个公式执行
            Map<String, List<String>> bpMembersMap = getBpMembersMapByYearBp(sortList, bpMemberMap);
            // One stat item per split source rule. It records every year copy and is closed after
            // the last one.
            Stats.StatItem getNewRulesByYearOffsetVar = stats.createStatItem("getNewRulesByYearOffsetVar");
            getNewRulesByYearOffsetVar.append("srcRule:" + rule.getNumber());
            getNewRulesByYearOffsetVar.append("bpMembersMap-size:" + bpMembersMap.size());
            /* 每个年度生成一个公式执行 */
            for (Map.Entry<String, List<String>> entry : bpMembersMap.entrySet()) {
                String year = entry.getKey();
                List<String> yearBpMembers = entry.getValue();
                RuleDto newRule = new RuleDto();
                try {
                    // copyRule shares every collection with the source rule. That is why the left
                    // members, right members, page members and union page members are rebuilt
                    // below before any of them is changed.
                    copyRule(rule, newRule);
                    newRule.setNumber(rule.getNumber() + "_" + year);
                    // 新规则的左侧预算期间成员替换为该年度拆分出来的成员
                    handleNewLeftMembers(leftMembers, newRule, Sets.newLinkedHashSet(yearBpMembers));
                    // 复制右侧页签成员，预算期间成员集合单独拷贝
                    Map<String, Set<String>> newUnionPageRightMembers = getNewUnionPageRightMembers(rule);
                    // 新规则的记录每个引用项存储变量维度成员key与偏移后的期间值,每个拆分出来的规则都需要设置引用项对应的预算期间成员值
                    Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
                    // 偏移后没有对应期间成员的引用项
                    Set<String> notOffsetBpMemSet = new HashSet<>(16);
                    // 新规则的除开年度偏移外其余存在的偏移
                    Map<String, Integer> keepOffsetMap = new HashMap<>(16);
                    /* 根据该公式对应的年度修改其执行取值范围与年度偏移量，并存储到新规则中 */
                    List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
                    // 修改对应右侧引用项的期间属性
                    List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
                    for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
                        Integer periodOffset = ruleRightItemDto.getPeriodOffset();
                        String memberKey = ruleRightItemDto.getMemberKey();
                        // Year-variable items get a fixed period, resolved from this year, the
                        // item's offset and its defined period. A null member from the cache means
                        // no period exists at that offset.
                        if (periodOffset != null && ruleRightItemDto.isYearOffsetVar()) {
                            Member memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, year, ruleRightItemDto.getPeriodOffset(), ruleRightItemDto.getDefinePeriod());
                            RuleRightItemDto newRuleRightItemDto = getNewRuleRightItemDto(newUnionPageRightMembers,
                                    newRightItemBpMemMap, notOffsetBpMemSet, ruleRightItemDto, memberOffset);
                            newRuleRightItemDtoList.add(newRuleRightItemDto);
                        } else {
                            // 暂未被处理的引用项直接赋值
                            newRuleRightItemDtoList.add(ruleRightItemDto);
                            // 其他偏移量也需要记录并传入新规则中
                            putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
                        }
                    }
                    newRule.setRuleRightItemDto(newRuleRightItemDtoList);
                    newRule.setUnionPageRightMembers(newUnionPageRightMembers);
                    // 新的规则需要重建右侧成员与右侧页签成员
                    Map<String, Map<String, Set<String>>> newRightMembers = getNewRightMembers(rule.getRightMembers(), notOffsetBpMemSet);
                    newRule.setRightMembers(newRightMembers);
                    Map<String, Map<String, Set<String>>> newRightPageMembers = getNewRightMembers(rule.getRightPageMembers(), notOffsetBpMemSet);
                    newRule.setRightPageMembers(newRightPageMembers);
                    // Puts each item's resolved period into its BudgetPeriod set in both rebuilt
                    // maps. Items removed above are absent and are skipped.
                    addOffsetBpMemberToNewRightMembers(newRightItemBpMemMap, newRightMembers, newRightPageMembers);
                    // 存在除去年度偏移量后，其余偏移量需要赋值到新规则中
                    handleKeepOffsetMap(rule, newRule, keepOffsetMap);
                    /* 偏移后没有对应期间成员的引用项在公式中替换为1*null */
                    String formulaString = getNewFormulaString(rule, notOffsetBpMemSet);
                    // Split rules in which some item had no target period are recorded in the
                    // stats so the replaced references can be traced.
                    if (notOffsetBpMemSet.size() > 0) {
                        getNewRulesByYearOffsetVar.append("notYearOffsetBpMem-rule:" + newRule.getNumber());
                        getNewRulesByYearOffsetVar.append("notYearOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
                    }
                    newRule.setFormulaString(formulaString);
                    newRules.add(newRule);
                } catch (Exception e) {
                    log.error("getNewRulesByYearOffsetVar-error:", e);
                    // Any failure while building one year copy aborts the whole split with a
                    // KDBizException carrying only the message. The full cause is in the log.
                    throw new KDBizException(e.getMessage());
                }
            }
            getNewRulesByYearOffsetVar.close();
        }
        return newRules;
    }

    /**
     * Copies the outer map and only the BudgetPeriod set, because getNewRuleRightItemDto later
     * adds period numbers to that set alone. The other sets stay shared with the source rule.
     */
    private Map<String, Set<String>> getNewUnionPageRightMembers(RuleDto rule) {
        if (rule == null || rule.getUnionPageRightMembers() == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        Map<String, Set<String>> newUnionPageRightMembers = new HashMap<>(16);
        rule.getUnionPageRightMembers().forEach((dimNum, members) -> {
            // 期间属性的unionPageRightMembers属性需要深度拷贝
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
                newUnionPageRightMembers.put(dimNum, new HashSet<>(members));
            } else {
                newUnionPageRightMembers.put(dimNum, members);
            }
        });
        return newUnionPageRightMembers;
    }

    private void handleNewLeftMembers(Map<String, Set<String>> leftMembers, RuleDto newRule, Set<String> bpMemberSet) {
        if (leftMembers == null || newRule == null || bpMemberSet == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        // 新规则的左侧预算期间成员替换为拆分出来的成员
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // The new map is attached to the rule first and filled afterwards. Sets of other
        // dimensions stay shared with the source rule's left members.
        Map<String, Set<String>> newLeftMembers = new HashMap<>(leftMembers.size());
        newRule.setLeftMembers(newLeftMembers);
        for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
            String dimNum = entry.getKey();
            if (bpDimNumber.equals(dimNum)) {
                // 预算期间替换为拆分出来的成员
                newLeftMembers.put(bpDimNumber, bpMemberSet);
            } else {
                newLeftMembers.put(dimNum, entry.getValue());
            }
        }
        // Adds the period dimension when the source rule had no period entry, which happens when
        // getBpLeftMembers fell back to the whole dimension.
        newLeftMembers.putIfAbsent(bpDimNumber, bpMemberSet);
    }

    /**
     * 获取左侧期间维度成员,返回预算期间维度全部成员或规则中存在的成员
     *
     * @param bpDim
     * @param rule
     * @return
     */
    private Set<String> getBpLeftMembers(Dimension bpDim, RuleDto rule) {
        if (bpDim == null || rule == null || rule.getLeftMembers() == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        // Example: a rule with no left periods and newLeafFeature LEAF gets every leaf period;
        // with any other feature it gets every period of the dimension.
        Set<String> bpMembers = rule.getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (CollectionUtils.isEmpty(bpMembers)) {
            if (rule.getNewLeafFeature() == LeafFeature.LEAF) {
                bpMembers = bpDim.getAllMembers().stream()
                        .filter(Member::isLeaf)
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
            } else {
                bpMembers = bpDim.getAllMembers().stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
            }
        }
        return bpMembers;
    }

    /**
     * 公式变更
     *
     * @param rule               原始规则
     * @param notOffsetBpMemSet  需要在公式中替换为1*null的引用项
     * @return formulaString 替换后的公式
     */
    private String getNewFormulaString(RuleDto rule, Set<String> notOffsetBpMemSet) {
        // With nothing to replace, returns the rule's formula unchanged, or an empty string for a
        // null rule.
        if (rule == null || notOffsetBpMemSet == null || notOffsetBpMemSet.isEmpty()) {
            return rule != null ? rule.getFormulaString() : "";
        }
        String formulaString = rule.getFormulaString();
        for (String memberKey : notOffsetBpMemSet) {
            // The brackets are escaped for the regex, so each MBR:[key] reference in the formula
            // becomes 1*null. Example: key k1 in "MBR:[k1]*2+MBR:[k2]" gives "1*null*2+MBR:[k2]".
            String memberKeyStr = "MBR:\\[" + memberKey + "]";
            formulaString = formulaString.replaceAll(memberKeyStr, "1*null");
        }
        return formulaString;
    }

    /**
     * Both callers in this class pass a fresh map, so the new rule's offset map is always
     * replaced, possibly with an empty map that marks it as having no further offsets.
     */
    private void handleKeepOffsetMap(RuleDto rule, RuleDto newRule, Map<String, Integer> keepOffsetMap) {
        if (keepOffsetMap == null) {
            return;
        }
        newRule.setOffsetMap(keepOffsetMap);
        // The rule's periodOffset is read as a JSON map from member key to offset, and only the
        // keys still kept survive. Example: {"a":1,"b":-1} with kept key a gives {"a":1}. When no
        // key is kept, the field is set to null.
        Map<String, Long> periodOffsetMap = JsonUtils.readValue(rule.getPeriodOffset(),
                new TypeReference<Map<String, Long>>() {
                });
        Map<String, Long> keptPeriodOffsetMap = new HashMap<>(periodOffsetMap.size());
        for (String memberKey : keepOffsetMap.keySet()) {
            if (periodOffsetMap.containsKey(memberKey)) {
                keptPeriodOffsetMap.put(memberKey, periodOffsetMap.get(memberKey));
            }
        }
        newRule.setPeriodOffset(!keptPeriodOffsetMap.isEmpty() ? JsonUtils.getJsonString(keptPeriodOffsetMap) : null);
    }

    /**
     * 添加偏移期间成员到右侧成员属性中
     */
    private void addOffsetBpMemberToNewRightMembers(Map<String, String> newRightItemBpMemMap, Map<String,
            Map<String, Set<String>>> newRightMembers, Map<String, Map<String, Set<String>>> newRightPageMembers) {
        if (newRightItemBpMemMap == null || newRightMembers == null || newRightPageMembers == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // Applied after getNewRightMembers so the period is added to the copied sets, not to the
        // source rule's sets.
        newRightItemBpMemMap.forEach((memKey, bpMemNum) -> {
            updateRightMemberMap(newRightMembers, bpDimNumber, memKey, bpMemNum);
            updateRightMemberMap(newRightPageMembers, bpDimNumber, memKey, bpMemNum);
        });
    }

    private void updateRightMemberMap(Map<String, Map<String, Set<String>>> newRightMembers,
                                      String bpDimNumber, String memKey, String bpMemNum) {
        if (newRightMembers == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        // Keys missing from the map, either dropped for having no target period or never present,
        // are skipped. Otherwise the period is added to that item's BudgetPeriod set, which is
        // created when absent.
        Map<String, Set<String>> rightMemMap = newRightMembers.get(memKey);
        if (rightMemMap != null) {
            Set<String> bpMemSet = rightMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
            bpMemSet.add(bpMemNum);
        }
    }

    /**
     * 复制右侧成员，剔除偏移后没有对应期间成员的引用项，预算期间成员集合单独拷贝
     *
     * @param rightMembers      原规则中的rightMembers
     * @param notOffsetBpMemSet 偏移后没有对应期间成员的引用项集合
     * @return
     */
    private Map<String, Map<String, Set<String>>> getNewRightMembers(Map<String, Map<String, Set<String>>> rightMembers, Set<String> notOffsetBpMemSet) {
        if (notOffsetBpMemSet == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        // Keyed by the reference item's member key, then by dimension number. Both map levels and
        // the BudgetPeriod sets are copied; the sets of other dimensions are shared with the
        // source.
        Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(rightMembers.size());
        rightMembers.forEach((memKey, rightMemberMap) -> {
            if (!notOffsetBpMemSet.contains(memKey)) {
                Map<String, Set<String>> newRightMemberMap = new HashMap<>(rightMemberMap.size());
                rightMemberMap.forEach((dim, memSet) -> {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        newRightMemberMap.put(dim, new HashSet<>(memSet));
                    } else {
                        newRightMemberMap.put(dim, memSet);
                    }
                });
                newRightMembers.put(memKey, newRightMemberMap);
            }
        });
        return newRightMembers;
    }

    /**
     * 根据偏移后的期间成员生成新的引用项，偏移后没有成员时记录到notOffsetBpMemSet
     *
     * @param newUnionPageRightMembers
     * @param newRightItemBpMemMap
     * @param notOffsetBpMemSet
     * @param ruleRightItemDto
     * @param memberOffset
     * @return
     */
    private RuleRightItemDto getNewRuleRightItemDto(Map<String, Set<String>> newUnionPageRightMembers, Map<String, String> newRightItemBpMemMap,
                                                    Set<String> notOffsetBpMemSet, RuleRightItemDto ruleRightItemDto, Member memberOffset) {
        // Clones the item, appends a fixed BudgetPeriod formula member, and records the resolved
        // period in the item's refMemberMap, in newRightItemBpMemMap and in the union page
        // members. A null memberOffset only adds the key to notOffsetBpMemSet. In both cases the
        // clone's periodOffset is cleared, because its period is now fixed.
        if (newUnionPageRightMembers == null || newRightItemBpMemMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        String memberKey = ruleRightItemDto.getMemberKey();
        RuleRightItemDto newRuleRightItemDto = new RuleRightItemDto();
        copyRuleRightItemDto(ruleRightItemDto, newRuleRightItemDto);
        // 引用项函数结构视图里面需要修改期间维度成员公式
        List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
        // A fresh list holding the source items, so appending the period member does not change
        // the source item's list.
        List<FormulaMemberDto> newFormulaMemberList = new ArrayList<>(16);
        newRuleRightItemDto.setFormulaMemberList(newFormulaMemberList);
        newFormulaMemberList.addAll(formulaMemberList);
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        if (memberOffset != null) {
            formulaMemberDto.setId(memberOffset.getId());
            String bpMemberNum = memberOffset.getNumber();
            formulaMemberDto.setNumber(bpMemberNum);
            formulaMemberDto.setLongNumber(memberOffset.getLongNumber());
            formulaMemberDto.setName(memberOffset.getName());
            formulaMemberDto.setDimNumber(bpDimNumber);
            formulaMemberDto.setDimShortNumber(SysDimensionEnum.BudgetPeriod.getShortNumber());
            formulaMemberDto.setVariable(false);
            newFormulaMemberList.add(formulaMemberDto);
            // 新成员设置到refMemberMap中，期间维度成员集合需要拷贝
            Map<String, Set<String>> refMemberMap = ruleRightItemDto.getRefMemberMap();
            // The BudgetPeriod set is copied into a LinkedHashSet, so existing period references
            // keep their order and the resolved period comes after them.
            Map<String, Set<String>> newRefMemberMap = new HashMap<>(16);
            refMemberMap.forEach((dim, memSet) -> {
                // 期间维度成员集合单独拷贝
                if (bpDimNumber.equals(dim)) {
                    newRefMemberMap.put(dim, new LinkedHashSet<>(memSet));
                } else {
                    newRefMemberMap.put(dim, memSet);
                }
            });
            Set<String> bpMemberSet = newRefMemberMap.computeIfAbsent(bpDimNumber, k -> new LinkedHashSet<>(16));
            bpMemberSet.add(bpMemberNum);
            newRuleRightItemDto.setRefMemberMap(newRefMemberMap);
            newRightItemBpMemMap.put(memberKey, bpMemberNum);
            // Only the BudgetPeriod entry is handled. All of its members, original ones included,
            // are added to the union page set, which is created when missing.
            for (Map.Entry<String, Set<String>> setEntry : newRuleRightItemDto.getRefMemberMap().entrySet()) {
                String dimNumber = setEntry.getKey();
                if (bpDimNumber.equals(dimNumber)) {
                    Set<String> refMember = setEntry.getValue();
                    newUnionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
                }
            }
        } else {
            // 该引用项需要设置为null
            notOffsetBpMemSet.add(memberKey);
        }
        // Runs for both branches. The cleared offset is what makes getNewRulesByOffset pass this
        // item through unchanged later.
        newRuleRightItemDto.setPeriodOffset(null);
        return newRuleRightItemDto;
    }



    /**
     * 如果规则中存在偏移量则应拆分公式
     *
     * @param request 请求参数
     * @param rules   待处理的规则
     * @return 多维公式结果集
     */
    public List<RuleDto> getNewRulesByOffset(AlgoCalcRequest request, List<RuleDto> rules) {
        // Emits one copy per requested left period, named number_period, whose left period set
        // holds that single period. Each non-variable item with a nonzero offset gets the member
        // getMemberOffset returns for that period and offset. Example: period P2 with offset -1 on
        // item k fixes k to that member; if there is none, k becomes 1*null in the formula.
        List<RuleDto> newRules = new ArrayList<>(rules.size());
        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Dimension bpDim = modelCache.getDimension(bpDimNumber);
        for (RuleDto rule : rules) {
            // key维度成员，value偏移量,偏移量不为空则需要按照拆分公式走olap多维
            Map<String, Integer> offsetMap = rule.getOffsetMap();// 维度成员加载偏移量
            // Rules without offsets pass through, including year copies whose only offsets were
            // year variables.
            if (offsetMap.isEmpty()) {
                newRules.add(rule);
                continue;
            }
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            /* 获取左侧期间维度成员 */
            Set<String> bpMembers = getBpLeftMembers(bpDim, rule);
            // part有多值时，也需要处理不同偏移量的拆分问题
            // 结合传入的请求参数，需要将左成员过滤下，否则不做符合请求范围的计算
            Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
            // 取规则与传入请求参数中都存在的预算期间成员
            Sets.SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
            if (CollectionUtils.isEmpty(intersection)) {
                newRules.add(rule);
                continue;
            }
            // 根据编码升序排列，存在正偏移量时再倒序
            bpMembers = new HashSet<>(intersection);
            List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
            if (offsetMap.values().stream().anyMatch(offset -> offset > 0)) {
                Collections.reverse(sortList);
            }
            // 按照左迭代维度成员拆分公式
            Stats.StatItem getNewRulesByOffset = stats.createStatItem("getNewRulesByOffset");
            getNewRulesByOffset.append("srcRule:" + rule.getNumber());
            getNewRulesByOffset.append("bpMembers-size:" + bpMembers.size());
            for (String bpMember : sortList) {
                RuleDto newRule = new RuleDto();
                try {
                    copyRule(rule, newRule);
                    newRule.setNumber(rule.getNumber() + "_" + bpMember);
                    // 新规则的左侧预算期间成员替换为拆分出来的单成员
                    handleNewLeftMembers(leftMembers, newRule, Sets.newHashSet(bpMember));
                    // 复制右侧页签成员，预算期间成员集合单独拷贝
                    Map<String, Set<String>> newUnionPageRightMembers = getNewUnionPageRightMembers(rule);
                    // 新规则的记录每个引用项存储变量维度成员key与偏移后的期间值,每个拆分出来的规则都需要设置引用项对应的预算期间成员值
                    Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
                    // 偏移后没有对应期间成员的引用项，需要将公式里面的替换为null
                    Set<String> notOffsetBpMemSet = new HashSet<>(16);
                    // 新规则中保留的偏移量
                    Map<String, Integer> keepOffsetMap = new HashMap<>(16);
                    List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
                    List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
                    for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
                        Integer periodOffset = ruleRightItemDto.getPeriodOffset();
                        String memberKey = ruleRightItemDto.getMemberKey();
                        // Items with no offset, and year-variable items (already fixed by the year
                        // split), are kept as they are, and their offset entries are retained.
                        if (periodOffset == null || periodOffset == 0 || ruleRightItemDto.isYearOffsetVar()) {
                            // 没有偏移量或为年度偏移量变量的引用项直接加入到新规则中
                            putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
                            newRuleRightItemDtoList.add(ruleRightItemDto);
                            continue;
                        }
                        // 使用原成员期间与偏移量计算结果替换
                        Member memberOffset = modelCache.getMemberOffset(bpDimNumber, bpMember, periodOffset);
                        RuleRightItemDto newRuleRightItemDto = getNewRuleRightItemDto(newUnionPageRightMembers,
                                newRightItemBpMemMap, notOffsetBpMemSet, ruleRightItemDto, memberOffset);
                        newRuleRightItemDtoList.add(newRuleRightItemDto);
                    }
                    newRule.setRuleRightItemDto(newRuleRightItemDtoList);
                    newRule.setUnionPageRightMembers(newUnionPageRightMembers);
                    // 新的规则需要重建右侧成员与右侧页签成员
                    Map<String, Map<String, Set<String>>> newRightMembers = getNewRightMembers(rule.getRightMembers(), notOffsetBpMemSet);
                    newRule.setRightMembers(newRightMembers);
                    Map<String, Map<String, Set<String>>> newRightPageMembers = getNewRightMembers(rule.getRightPageMembers(), notOffsetBpMemSet);
                    newRule.setRightPageMembers(newRightPageMembers);
                    addOffsetBpMemberToNewRightMembers(newRightItemBpMemMap, newRightMembers, newRightPageMembers);
                    // 保留的偏移量需要赋值到新规则中
                    handleKeepOffsetMap(rule, newRule, keepOffsetMap);
                    /* 偏移后没有对应期间成员的引用项需要将相关公式调整为null */
                    String formulaString = getNewFormulaString(rule, notOffsetBpMemSet);
                    if (notOffsetBpMemSet.size() > 0) {
                        getNewRulesByOffset.append("notOffsetBpMem-rule:" + newRule.getNumber());
                        getNewRulesByOffset.append("notOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
                    }
                    newRule.setFormulaString(formulaString);
                    newRules.add(newRule);
                } catch (Exception e) {
                    log.error("getNewRulesByOffset-error:", e);
                    // Stops the whole split on the first failing copy, with the same message-only
                    // wrapping as the year split.
                    throw new KDBizException(e.getMessage());
                }
            }
            getNewRulesByOffset.close();
        }
        return newRules;
    }

    /**
     * Copies a key's entry only when the offset map has it, so items without an offset add
     * nothing. A null map or an empty key throws.
     */
    private void putKeepOffsetMap(Map<String, Integer> offsetMap, Map<String, Integer> keepOffsetMap, String memberKey) {
        if (offsetMap == null || keepOffsetMap == null || StringUtils.isEmpty(memberKey)) {
            throw new KDBizException("Invalid input parameters.");
        }
        if (offsetMap.containsKey(memberKey)) {
            keepOffsetMap.put(memberKey, offsetMap.get(memberKey));
        }
    }

    /**
     * Copies the listed fields one by one, sharing every list and map with the source item. A
     * field not listed here keeps its default on the clone.
     */
    private void copyRuleRightItemDto(RuleRightItemDto ruleRightItemDto, RuleRightItemDto newRuleRightItemDto) {
        newRuleRightItemDto.setMemberKey(ruleRightItemDto.getMemberKey());
        newRuleRightItemDto.setPeriodOffset(ruleRightItemDto.getPeriodOffset());
        newRuleRightItemDto.setDataSetId(ruleRightItemDto.getDataSetId());
        newRuleRightItemDto.setSkipDimList(ruleRightItemDto.getSkipDimList());
        newRuleRightItemDto.setLoop(ruleRightItemDto.isLoop());
        newRuleRightItemDto.setFunctionRefDimList(ruleRightItemDto.getFunctionRefDimList());
        newRuleRightItemDto.setFormulaMemberList(ruleRightItemDto.getFormulaMemberList());
        newRuleRightItemDto.setRefMemberMap(ruleRightItemDto.getRefMemberMap());
        newRuleRightItemDto.setFilterRefMemberMap(ruleRightItemDto.getFilterRefMemberMap());
        newRuleRightItemDto.setRefFunctionKey(ruleRightItemDto.getRefFunctionKey());
        newRuleRightItemDto.setRefFunctionDimView(ruleRightItemDto.getRefFunctionDimView());
        newRuleRightItemDto.setYvLeftYearBp(ruleRightItemDto.getYvLeftYearBp());
        newRuleRightItemDto.setYvRelationHasMem(ruleRightItemDto.isYvRelationHasMem());
        newRuleRightItemDto.setYearOffsetVar(ruleRightItemDto.isYearOffsetVar());
        newRuleRightItemDto.setDefinePeriod(ruleRightItemDto.getDefinePeriod());
    }

    /**
     * Copies every listed field by reference, so the new rule shares all collections with the
     * source until a caller replaces them. A field not listed here keeps its default on the copy.
     */
    private void copyRule(RuleDto rule, RuleDto newRule) {
        newRule.setId(rule.getId());
        newRule.setModelId(rule.getModelId());
        newRule.setNumber(rule.getNumber());
        newRule.setName(rule.getName());
        newRule.setUseScope(rule.getUseScope());
        newRule.setFormulaString(rule.getFormulaString());
        newRule.setStatus(rule.getStatus());
        newRule.setMdxLeft(rule.getMdxLeft());
        newRule.setMdxRight(rule.getMdxRight());
        newRule.setLeafFeature(rule.getLeafFeature());
        newRule.setNewLeafFeature(rule.getNewLeafFeature());
        newRule.setPeriodOffset(rule.getPeriodOffset());
        newRule.setSuccessors(rule.getSuccessors());
        newRule.setOffSuccessors(rule.getOffSuccessors());
        newRule.setDimRefProp(rule.getDimRefProp());
        newRule.setGroupId(rule.getGroupId());
        newRule.setBizCtrlRangeId(rule.getBizCtrlRangeId());
        newRule.setMainDimensionId(rule.getMainDimensionId());
        newRule.setOffsetMap(rule.getOffsetMap());
        newRule.setLeftMembers(rule.getLeftMembers());
        newRule.setRightMembers(rule.getRightMembers());
        newRule.setRightMemberCacheNav(rule.getRightMemberCacheNav());
        newRule.setUnionPageRightMembers(rule.getUnionPageRightMembers());
        newRule.setRightPageMembers(rule.getRightPageMembers());
        newRule.setFunctions(rule.getFunctions());
        newRule.setDataSetId(rule.getDataSetId());
        newRule.setRuleRightItemDto(rule.getRuleRightItemDto());
        newRule.setSkipSelf(rule.isSkipSelf());
        newRule.setCalcRefMember(rule.getCalcRefMember());
        newRule.setIfHasNotParam(rule.isIfHasNotParam());
        newRule.setViewMap(rule.getViewMap());
        newRule.setMainDimensionViewId(rule.getMainDimensionViewId());
        newRule.setRuleView(rule.getRuleView());
        newRule.setLeftMainMemNotCalc(rule.isLeftMainMemNotCalc());
        newRule.setOriRightMembers(rule.getOriRightMembers());
        newRule.setYearOffsetMap(rule.getYearOffsetMap());
        newRule.setDefinePeriodMap(rule.getDefinePeriodMap());
        newRule.setPriorOffsetDim(rule.getPriorOffsetDim());
        newRule.setPriorOffsetMap(rule.getPriorOffsetMap());
        newRule.setShrekRealNumCalc(rule.getShrekRealNumCalc());
        newRule.setAlgoExecOlapRule(rule.isAlgoExecOlapRule());
    }


    /**
     * 根据年度拆分预算期间,返回拆分后的各个年度的期间维度成员集合
     *
     * @param sortList   参与计算的左侧期间成员集合
     * @param bpMemberMap 缓存的所有预算期间成员集合
     * @return map(key年度编码, value预算期间成员集合)
     */
    private Map<String, List<String>> getBpMembersMapByYearBp(List<String> sortList, Map<String, Member> bpMemberMap) {
        // The year key is the second "!"-separated segment of the member's long number. Example:
        // long number "A!B!C" puts the member under "B". Members missing from the cache, or whose
        // long number has no "!", are dropped.
        if (sortList == null || bpMemberMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        Map<String, List<String>> bpMembersMap = new LinkedHashMap<>(sortList.size());
        for (String bpMember : sortList) {
            Member member = bpMemberMap.get(bpMember);
            if (member != null) {
                String longNumber = member.getLongNumber();
                String[] split = longNumber.split("!");
                if (split.length > 1) {
                    String yearNum = split[1];
                    List<String> bpMembers = bpMembersMap.computeIfAbsent(yearNum, v -> Lists.newArrayListWithExpectedSize(16));
                    bpMembers.add(member.getNumber());
                }
            }
        }
        return bpMembersMap;
    }


    /**
     * 算法公式
     *
     * @param request
     * @return
     */
    public List<SimpleBgCell> algoCalcStrategy(AlgoCalcRequest request) {
        // May narrow the rules to those whose scope overlaps memberInfo, and returns an empty list
        // when none remain. It then computes the cells with singleCalcBySimple and saves them
        // through compareSave. It returns either every computed cell or only the saved changes,
        // depending on calcOption.
        Stats.StatItem algoCalc = stats.createStatItem("algoCalc");
        List<SimpleBgCell> bgCells = new ArrayList<>(16);
        List<RuleDto> rules = request.getRules();
        if (request.getOptions().getNeedFilterRule()) {
            //过滤范围内rule
            List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, null);
            if (ruleDtos.isEmpty()) {
                algoCalc.appendAndClose("rule is not in scope.");
                return bgCells;
            }
            // Replaces the rule list of the shared request, which doService resets before the next
            // rule.
            request.setRules(ruleDtos);
        }
        bgCells = algoCalc(request);
        algoCalc.close();
        Stats.StatItem save = stats.createStatItem("save");
        //新旧值对比，新值保存，返回变化值
        List<SimpleBgCell> changeCells = compareSave(request, bgCells);
        if (calcOption.isReturnChangeData()) {
            bgCells = changeCells;
        }
        save.close();
        return bgCells;
    }

    private void afterDoService() {
        // Only the first result cell is sampled into the message, to keep the log short.
        stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), bgCells.isEmpty() ? "null" : bgCells.get(0).toString()));
        log.info(stats.toString("budget-olap-log:"));
        // 规则执行耗时 业务指标
        EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGMD.getAppnum(), BizMetricsTypeEnum.RULE_EXECUTE_TIME, null, stats.cost());
    }


    /**
     * Sends only the first rule of the request to the cube engine, with the request's scope
     * narrowed to leaf members when that rule is a leaf rule.
     */
    public List<SimpleBgCell> olapCalcStrategy(AlgoCalcRequest request) {
        // 生成ShrekCalcRequest 执行mdx
        Stats.StatItem shrekCalc = stats.createStatItem("shrekCalc");
        List<SimpleBgCell> bgCells = new ArrayList<>(16);
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        //前置 规则是否可以执行
        if (request.getRules().get(0).getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
            memberInfo = filterLeafScope(memberInfo, request, modelCache);
        }
        // A null scope means some dimension has no leaf member in range, so the leaf rule has
        // nothing to compute.
        if (memberInfo == null) {
            shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
            return bgCells;
        }
        ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request.getDatasetId(),
                memberInfo, request.getRules().get(0), true);
        shrekCalcRequest.setRuleExecCommand(request.isRuleExecCommand());
        shrekCalcRequest.setRowMemberRelDims(request.getRowMemberRelDims());
        shrekCalcRequest.setRowMemberRelList(request.getRowMemberRelList());
        Options options = request.getOptions();
        // Options may be null here, and the real-number flag is then left at its default.
        if (options != null) {
            shrekCalcRequest.setExeCalcRealNum(options.getExeCalcRealNum());
        }
        bgCells = shrekCalc(shrekCalcRequest);
        shrekCalc.close();
        return bgCells;
    }

    // 初始化批任务标志,初始化日志信息
    public void beforeDoService(String traceOpInfo) {
        // Tags the trace with the rule numbers and starts a fresh save-data context marked as a
        // business-rule event before any rule is run.
        OlapTraceServiceHelper.setTraceOpInfo(traceOpInfo);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
    }

    /**
     * 过滤出规则执行范围
     * 过滤出叶子成员，某个维度没有叶子成员时返回null
     */
    private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope,
                                                     AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // Each dimension's members are looked up in the view the rule names for it, or with a null
        // view when none is named. Example: {Entity:{E1,E2}, Account:{A1}} with only E2 and A1 as
        // leaves gives {Entity:{E2}, Account:{A1}}; if A1 is not a leaf, the result is null.
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        Map<String, Long> viewMap = request.getRules().get(0).getViewMap();
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
                if (member != null && member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            if (!leafMembers.isEmpty()) {
                leafScope.put(dimNumber, leafMembers);
            } else {
                return null;
            }
        }
        return leafScope;
    }

    /**
     * 预扫描规则
     * @param request
     * @return
     */
    public CheckResult checkRuleSimple(AlgoCalcRequest request) {
        // Any rule count other than one is classified as AlgoCalc without calling
        // CheckRuleSimpleUtils.
        IModelCacheHelper modelCache = getModelCache(request.getModelId());
        if (request.getRules().size() != 1) {
            return CheckResult.AlgoCalc;
        }
        RuleDto ruleDto = request.getRules().get(0);
        return CheckRuleSimpleUtils.check(modelCache, ruleDto);
    }

    /**
     * mdx执行公式主要方法
     * @param request
     * @return
     */
    private List<SimpleBgCell> shrekCalc(ShrekCalcRequest request) {
        /**
         编译规则
         */
        List<SimpleBgCell> changeCells = new ArrayList<>(16);
        RuleDto ruleDto = request.getRule();
        // The formula must parse to a BinaryExpr whose left side is an MdxMemberExpr, because both
        // casts depend on it.
        BinaryExpr binaryExpr = (BinaryExpr) ExpressionBridgeReflector.parse(ruleDto.getFormulaString());
        IModelCacheHelper modelCache = getModelCache(request.getModelId());

        /**
         编译规则的左
         */
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);

        List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
        // Keyed by memberKey. Two right items with the same key make toMap throw
        // IllegalStateException.
        Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream()
                .collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
        Environment env = new Environment();
        env.setRuleDto(ruleDto);
        env.setBizModelId(request.getDatasetId());
        env.setMainDimNumber(dimension.getNumber());
        env.setLeftMembers(ruleDto.getLeftMembers());
        env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
        env.setModelCache(modelCache);

        IExpress right = binaryExpr.getRight();
        // Hash join is turned on when the right side is not a plain number or word, the whole
        // formula text has no + or -, and there is more than one right item. Example: "A=B*C" with
        // two items uses it; "A=B+C" does not.
        boolean isNumWord = right instanceof NumberExpr || right instanceof WordExpr;
        if (!isNumWord) {
            boolean foundAddOrSub = org.apache.commons.lang3.StringUtils.containsAny(ruleDto.getFormulaString(), "+", "-");
            if (!foundAddOrSub && (ruleRightItemDto.size() > 1)) {
                env.setHashJoin(true);
            }
        }

        // The left MDX is built before leftReturnType is set on the environment; the right MDX is
        // built after it.
        String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);

        /**
         编译规则的右
         */
        FunReturnType leftReturnType = OlapManager.getInstance().getFunReturnType(modelCache, ruleDto);
        env.setLeftReturnType(leftReturnType);

        String rightMdx = right.toShrekString(env);

        // Requires a Metric entry among the left members and uses its first member to decide
        // number rounding.
        String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber())
                .iterator().next();
        Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());
        boolean isMetNumber = MetricDataTypeEnum.isNumber(metricDimension.getMember(null, metNumber).getDatatype());

        // When the metric is numeric and the model parameter BG094 is on, the right MDX is wrapped
        // in round. Example: decimalnum 2 gives "round(<right>, 2)".
        if (isMetNumber && ParamQueryServiceHelper.getBoolean(modelCache.getModelobj().getId(), ParamEnum.BG094)) {
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
            rightMdx = "round(" + rightMdx + ", " + metric.getDecimalnum() + ")";
        }
        /*
            cubeNumber 数据集对应的cube编码
            rules 左右mdx
            calcInfos 计算范围，与规则左侧成员取交集
         */
        String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
        List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));
        Map<String, Set<String>> memberInfo = request.getMemberInfo();
        // Dimensions named on the rule's left side are intersected with the request; the others
        // keep the request's members. Example: request Entity {E1,E2} and left Entity {E2,E3} give
        // {E2}. Left Entity {E3} gives an empty intersection, and an empty list is returned
        // without calling the engine.
        Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
            if (leftSet == null) {
                calcInfos.put(entry.getKey(), entry.getValue());
            } else {
                HashSet<String> calcMembers = new HashSet<>(leftSet);
                calcMembers.retainAll(entry.getValue());
                if (calcMembers.isEmpty()) {
                    return changeCells;
                }
                calcInfos.put(entry.getKey(), calcMembers);
            }
        }
        try {
            OlapExecuteOption olapExecuteOption = new OlapExecuteOption();
            Boolean shrekRealNumCalc = ruleDto.getShrekRealNumCalc();
            // Full-compute mode is set only for a rule command or a real-number request, and then
            // follows the rule's shrekRealNumCalc flag. Otherwise the option's default is kept.
            if (request.isRuleExecCommand() || request.getExeCalcRealNum()) {
                setOlapExeOpFullCompute(olapExecuteOption, shrekRealNumCalc);
            }
            olapExecuteOption.setReturnChangeData(true);
            List<String[]> rowMemberRelList = request.getRowMemberRelList();
            // Skips the header row (index 0, as compareSave does) in a view, leaving the request's list
            // whole for the next split rule. The else branch passes the list with its header row.
            if (CommonUtils.getOlapCalcOrFilter() && CollectionUtils.isNotEmpty(rowMemberRelList)) {
                rowMemberRelList = rowMemberRelList.subList(1, rowMemberRelList.size());
                // Each call sends at most pageSize relation rows with the same calcInfos and MDX.
                // Example: 25000 rows and page size 10000 give three calls, with 10000, 10000 and
                // 5000 rows.
                int pageSize = BgParamUtils.loadIntParam("OLAP_CALC_OR_FILTER_PAGE_SIZE",
                        10000, 1000, 100000);
                List<List<String[]>> partition = Lists.partition(rowMemberRelList, pageSize);
                log.info("多维计算orFilter分批执行：" + partition.size());
                for (List<String[]> pageRowMemberRelList : partition) {
                    changeCells.addAll(BgmdShrekDao.getInstance().calcRule(null,
                            modelCache.getModelobj(), cubeNumber, dimension.getNumber(), calcInfos,
                            rules, request.getRowMemberRelDims(), pageRowMemberRelList, request.isAddLog(), olapExecuteOption));
                }
            } else {
                changeCells = BgmdShrekDao.getInstance().calcRule(null, modelCache.getModelobj(),
                        cubeNumber, dimension.getNumber(), calcInfos, rules, request.getRowMemberRelDims(),
                        rowMemberRelList, request.isAddLog(), olapExecuteOption);
            }
            return changeCells;
        } catch (Exception e) {
            log.error(e);
            // Any engine failure is rethrown as a localized message naming the rule number and the
            // cause.
            throw new KDBizException(ResManager.loadResFormat("规则“%1”执行失败“%2”,请联系管理员处理。",
                    "CalcBizTemplate_1", "epm-eb-olap", ruleDto.getNumber(), e.getMessage()));
        }
    }

    private void setOlapExeOpFullCompute(OlapExecuteOption olapExecuteOption, Boolean shrekRealNumCalc) {
        // A null or false flag turns full-compute mode off.
        if (BooleanUtils.isTrue(shrekRealNumCalc)) {
            olapExecuteOption.setFullComputeMode(true);
        } else {
            olapExecuteOption.setFullComputeMode(false);
        }
    }

    /**
     * 规则执行算法计算主入口
     *
     * @param request
     * @return
     */
    private List<SimpleBgCell> algoCalc(AlgoCalcRequest request) {
        return OlapManager.getInstance().singleCalcBySimple(request);
    }

    /**
     * 保存对比
     *
     * @param request
     * @param cells
     * @return
     */
    private List<SimpleBgCell> compareSave(AlgoCalcRequest request, List<SimpleBgCell> cells) {
        // 复制计算范围作为旧值查询条件
        Map<String, Set<String>> copyMap = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());
        // Copies each member set, so narrowing the period set below leaves the request's
        // memberInfo unchanged.
        request.getMemberInfo().forEach((k, v) -> copyMap.put(k, new HashSet<>(v)));
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), copyMap);
        Set<String> ruleBpMembers = request.getRules().get(0)
                .getLeftMembers()
                .get(SysDimensionEnum.BudgetPeriod.getNumber());
        // When the rule's left periods overlap the requested ones, old values are read only for
        // that overlap. Example: request {P1,P2,P3} and left {P2} read {P2}; with no overlap,
        // every requested period is read.
        if (CollectionUtils.isNotEmpty(ruleBpMembers)) {
            Set<String> calcBpMembers = req.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
            Sets.SetView<String> intersection = Sets.intersection(ruleBpMembers, calcBpMembers);
            if (CollectionUtils.isNotEmpty(intersection)) {
                req.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(intersection));
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
        OlapReadOption option = new OlapReadOption();
        if (request.getOptions() != null)
            option.setHasDimHead(request.getOptions().isHasDimHead());
        /*
         * 获取旧值
         */
        List<BGCell> oldCells = OlapManager.getInstance().queryList(req, option);
        Set<String> rowSet = new HashSet<>(16);
        Set<String> colSet = new HashSet<>(16);
        // Row keys join the members of each relation row with a trailing "#", skipping the header
        // row at index 0. Example: ["E1","A1"] gives "E1#A1#". Column filtering runs only when row
        // relations are present too.
        if (CollectionUtils.isNotEmpty(request.getRowMemberRelList())) {
            StringBuilder rowKey = new StringBuilder();
            for (int i = 0; i < request.getRowMemberRelList().size(); i++) {
                if (i != 0) {
                    String[] row = request.getRowMemberRelList().get(i);
                    rowKey.setLength(0);
                    for (String mem : row) {
                        rowKey.append(mem).append("#");//拼接成员key
                    }
                    rowSet.add(rowKey.toString());
                }
            }
            if (CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
                for (int i = 0; i < request.getColMemberRelList().size(); i++) {
                    if (i != 0) {
                        String[] row = request.getColMemberRelList().get(i);
                        rowKey.setLength(0);
                        for (String mem : row) {
                            rowKey.append(mem).append("#");//拼接成员key
                        }
                        colSet.add(rowKey.toString());
                    }
                }
            }
            // Builds each old cell's key from its members in rowMemberRelDims order and drops
            // cells outside the listed rows. The dimension order must match the column order of
            // the relation rows for keys to match.
            oldCells.removeIf(e -> {
                rowKey.setLength(0);
                for (String rowDim : request.getRowMemberRelDims()) {
                    String mem = e.getMemberMap().get(rowDim);
                    rowKey.append(mem).append("#");//拼接成员key
                }
                return !rowSet.contains(rowKey.toString());
            });
            if (CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
                oldCells.removeIf(e -> {
                    rowKey.setLength(0);
                    for (String colDim : request.getColMemberRelDims()) {
                        String mem = e.getMemberMap().get(colDim);
                        rowKey.append(mem).append("#");//拼接成员key
                    }
                    return !colSet.contains(rowKey.toString());
                });
            }
        }
        // 非叶子规则剔除成员全为叶子的单元格
        Long busModelByDataSet = modelCache.getBusModelByDataSet(request.getDatasetId());
        RuleDto ruleDto = request.getRules().get(0);
        // Applies the same non-leaf rule as the calculation, so old and new cells cover the same
        // kind of members.
        filterLeafCells(modelCache, oldCells, busModelByDataSet, ruleDto);

        List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
        // 需要比较左值和计算出来的值，新旧值不一致才保存
        List<SimpleBgCell> changeCell = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);

        // 保存变化值
        SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), null);
        saveRequest.setSimpleBgCells(changeCell);
        // Set on the shared writeOption before each save: a locked cell does not raise an error,
        // and the save returns the cells it changed.
        writeOption.setDataLockThrowErr(false);
        writeOption.setReturnChangeData(true);
        return OlapManager.getInstance().saveListBySimple(saveRequest, writeOption);
    }

    private void filterLeafCells(IModelCacheHelper modelCache, List<BGCell> bgCells,
                                 Long busModelByDataSet, RuleDto ruleDto) {
        //非叶子规则 剔除所有成员都为叶子的单元格
        if (ruleDto.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.NOTLEAF && !bgCells.isEmpty()) {
            // Keeps a cell when any of its members, looked up in any view of the business model,
            // is a non-leaf. Example: Entity E1 (leaf) and Account A0 (non-leaf) keeps the cell;
            // when all members are leaves, it is removed. Members not found count as leaves.
            bgCells.removeIf(e -> {
                Map<String, String> memberMap = e.getMemberMap();
                //单个单元格代表一个维度只有一个成员
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    Member member = modelCache.getMemberByAnyView(busModelByDataSet, entry.getKey(), entry.getValue());
                    if (member != null && !member.isLeaf()) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    public void setReturnChangeData(boolean returnChangeData) {
        // Must be called before doService to affect what algoCalcStrategy returns.
        this.calcOption.setReturnChangeData(returnChangeData);
    }

    public void setWriteOption(OlapWriteOption writeOption) {
        // Replaces the option used by compareSave, although two of its flags are still set there
        // on every save.
        this.writeOption = writeOption;
    }

    /**
     * The helper is created on the first call and returned by every later call whatever id is
     * passed, so an instance works with the model of its first call.
     */
    public IModelCacheHelper getModelCache(long modelId) {
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }
}
