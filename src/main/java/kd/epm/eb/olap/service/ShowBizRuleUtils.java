/*
 * Builds, for one report cell given as a dimension-number to member-number map, a display object
 * for the business rule that computes that cell, filled with the left cell's value and, for each
 * right-hand item the rule references, its member scope and values. getReportShowBizRuleBo picks
 * the first cached rule of the cell's business model whose left scope and leaf feature match the
 * cell. createReportShowBizRuleBo and appendInMemberBo then query the left value and, per right
 * item, derive a scope from rule functions, budget-period offsets and XRange reduction before
 * querying or calculating it. Calculated items run a reduced "left = sub-expression" formula
 * obtained by parsing the rule formula into an expression tree. When an AnalysisContext is given,
 * a per-data-set context is placed on OlapContext before a query and cleared in a finally block,
 * so that step must stay paired.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.DimensionUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.AnalyzeRealMemContext;
import kd.epm.eb.common.rule.ruleFunction.MemberRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless holder of static helpers; no method keeps data between calls apart from what the model
 * cache and thread-local caches hold.
 */
public class ShowBizRuleUtils {

    /**
     * 获取业务规则展示bo
     *
     * @param dimensionAndMemberNumberMap 维度数字与成员数字的映射，比如：PERIOD -> HJ201
     * @param modelIdLong                 模型id
     * @return 取到规则返回规则展示bo，否则返回 null
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long modelIdLong, AnalysisContext analysisContext) {
        // The model cache is created on demand per model id, so repeated calls for the same model
        // share cached dimensions and members.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        // A cell whose Account member is unknown cannot be tied to a data set, so no rule is shown
        // for it.
        if (accountMember == null) {
            return null;
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
        // Only the counts are compared, not the dimension numbers: a data set with 8 dimensions
        // and a cell map with 7 entries returns null, while 8 entries with one misnamed key still
        // passes here.
        if (dimensionList.size() != dimensionAndMemberNumberMap.size()) {
            return null;
        }

        // The Account member's data set is the one passed on, so the cell's own data set decides
        // which business model's rules are searched.
        return getReportShowBizRuleBo(dimensionAndMemberNumberMap, accountMember.getDatasetId(), modelIdLong, analysisContext);
    }

    /**
     * 获取业务规则展示bo
     *
     * @param dimensionAndMemberNumberMap 维度数字与成员数字的映射，比如：PERIOD -> HJ201
     * @param dataSetIdLong               数据集id
     * @param modelIdLong                 模型id
     * @return 取到规则返回规则展示bo，否则返回 null
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long dataSetIdLong, Long modelIdLong, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //预算期间不为_号直接走后面的判断，否则返回
        String budgetPeriodMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // A blank or absent budget period is not a stop condition; only the literal "_" member
        // ends the search.
        if( StringUtils.isNotBlank(budgetPeriodMemberNumberString)){
            if( budgetPeriodMemberNumberString.equals("_")){
                return null;
            }
        }


        // Rules are cached per business model, so the data set is first mapped to its business
        // model before the cache is read.
        Long busModelIdLong = modelCacheHelper.getBusModelByDataSet(dataSetIdLong);
        // 获取规则
        RuleCacheService ruleCacheService = RuleCacheService.getInstance();
        List<RuleDto> ruleDtoList = ruleCacheService.listRuleFromLocalCache(busModelIdLong).getRuleDtoList();

        // 计算全量获取是否都是底层
        boolean leafBoolean = leafBoolean(dimensionAndMemberNumberMap, modelCacheHelper, busModelIdLong);

        // Rules are tried in the cached list order and the first one that matches is returned, so
        // list order decides which rule is shown when several match.
        for (RuleDto ruleDto : ruleDtoList) {
            LeafFeature leafFeature = ruleDto.getLeafFeature();
            Map<String, Set<String>> leftDimensionAndMemberNumberMap = ruleDto.getLeftMembers();

            // The match requires the cell's leaf status to agree with the rule's LeafFeature and
            // every cell member to lie inside the rule's left scope for dimensions the rule
            // restricts.
            if (hasRelationBoolean(dimensionAndMemberNumberMap, leftDimensionAndMemberNumberMap,leafBoolean, leafFeature)) {
                // 底层规则遇到虚拟成员，不展示溯源
                if (ruleDto.getLeafFeature() != LeafFeature.LEAF || !containVirtualMemberBoolean(dimensionAndMemberNumberMap,modelCacheHelper)) {
                    // Rules that are not LEAF are shown on any match; LEAF rules are shown only
                    // when no cell member is a view member. No template id is known here, so null
                    // is passed on to the left-side rule query.
                    return createReportShowBizRuleBo(modelIdLong, null, dimensionAndMemberNumberMap, ruleDto,analysisContext);
                }
            }
        }
        // No rule in the business model matched the cell.
        return null;
    }

    /**
     * Returns true as soon as one cell value equals the number of a view member of its dimension.
     * The member-number set is rebuilt for each entry, and every key must name a dimension known
     * to the cache because the lookup result is dereferenced directly.
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> dimensionAndMemberNumberMap,IModelCacheHelper modelCacheHelper){
        // 虚拟成员，不展示溯源
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            Set<String> virtualMemberNumberStringSet = modelCacheHelper.getDimension(entry.getKey()).getViewMember().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            if( virtualMemberNumberStringSet.contains(entry.getValue())){
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the rule's identity, formula, functions and data set onto a new display object, then
     * resolves the left data set and its views and hands everything to appendInMemberBo, which
     * fills the left and right members and their values.
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelId, Long templateId,Map<String, String> leftMemberMap, RuleDto ruleDto,AnalysisContext analysisContext) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        ReportShowBizRuleBo reportShowBizRuleBo = new ReportShowBizRuleBo();
        reportShowBizRuleBo.setId(ruleDto.getId());
        reportShowBizRuleBo.setName(ruleDto.getName());
        reportShowBizRuleBo.setFormulaString(ruleDto.getFormulaString());
        // 规则编码
        reportShowBizRuleBo.setNumber(ruleDto.getNumber());
        // 主维度
        reportShowBizRuleBo.setMainDimensionNum(modelCache.getDimension(ruleDto.getMainDimensionId()).getNumber());
        // The function list is kept on the object; appendInMemberBo later indexes the same
        // functions by key to resolve right-item scopes.
        reportShowBizRuleBo.setFunction(ruleDto.getFunctions());

        // 规则所属数据集
        reportShowBizRuleBo.setRuleDataSetId(ruleDto.getDataSetId());

        // The left member key comes from a thread-local map keyed by rule id; when the rule id is
        // absent from that map the key is null.
        String leftMemberKey = getLeftMemberKey(ruleDto);

        // The left data set is taken from the cell's Account member, which throws KDBizException
        // when that member cannot be found.
        Long leftDataSetId = getCurrentDataSetId(modelCache, leftMemberMap);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(leftDataSetId);
        // The view map passed here belongs to the left data set; right items in other data sets
        // look up their own views later.
        appendInMemberBo(ruleDto, reportShowBizRuleBo,templateId, modelCache, leftMemberKey, leftDataSetId, viewMap, leftMemberMap,analysisContext);

        return reportShowBizRuleBo;
    }

    private static void appendInMemberBo(RuleDto ruleDto, ReportShowBizRuleBo reportShowBizRuleBo, Long templateId,IModelCacheHelper modelCache, String leftMemberKey, Long leftDataSetId, Map<String, Long> viewMap, Map<String, String> leftMemberMap,AnalysisContext analysisContext) {
        // Each single member becomes a one-element set, e.g. PERIOD -> "HJ201" becomes PERIOD ->
        // {"HJ201"}, the shape the query requests and the right-item helpers expect.
        Map<String, Set<String>> leftMemberCollect = leftMemberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> Sets.newHashSet(v.getValue())));
        reportShowBizRuleBo.setLeftMemberCollect(leftMemberCollect);
        reportShowBizRuleBo.setLeftDataSetId(leftDataSetId);
        reportShowBizRuleBo.setViewMap(viewMap);
        reportShowBizRuleBo.setAnalysisContext(analysisContext);

        // Converting the left side first matters: convertToBo with a null item stores the left
        // data type on the parent object, and getRightItemDataType uses that as the default for
        // every right item converted afterwards.
        ReportShowBizRuleMemberBo leftMemberBo = convertToBo(leftDataSetId, reportShowBizRuleBo, modelCache, leftMemberKey, leftMemberCollect, null);
        Long modelId = modelCache.getModelobj().getId();
        // 判断当前数值是否是指定底层范围内的底层

        Long bizCtrlRangeId=ruleDto.getBizCtrlRangeId();
        // 左侧数据库查询
        if( !leafBoolean(modelId,leftMemberBo.getDimNumberToMemberNumber(),bizCtrlRangeId)){
            // When some member is not a leaf inside the rule's control range, the left value is
            // produced by rule calculation over the template's rules, so calculated or aggregated
            // cells show a value.
            List<CellPojo> cellPojo = getCellPojo(modelId,templateId,ruleDto, viewMap, leftMemberBo.getDimToMemMap(),analysisContext);
            // Only the first returned cell is used for the left value.
            handleLeftMemValue(leftMemberBo, cellPojo);
        }else{
            // When every member is a leaf in the control range, a plain query on the left member's
            // own data set is enough.
            List<CellPojo> cellPojo = getCellPojo(leftMemberBo.getDimToMemMap(),modelId, leftMemberBo.getDataSetId(),analysisContext);
            handleLeftMemValue(leftMemberBo, cellPojo);
        }
        reportShowBizRuleBo.setLeftMember(leftMemberBo);

        // The right-member list is replaced with a new empty list on every call, so the object
        // never carries items from an earlier rule.
        reportShowBizRuleBo.setRightMembers(new ArrayList<>(16));
        List<RuleRightItemDto> ruleRightItemDtoList = ruleDto.getRuleRightItemDto();
        // Offsets are keyed by right-item member key; an item with no entry gets no budget-period
        // shift in analyzeRealMemberMap.
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        // Collectors.toMap throws IllegalStateException when two functions share a function key,
        // so keys must be unique within a rule.
        Map<String, RuleFunction> functionMap = ruleDto.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
        // One map instance is handed to every algo calculation in this loop, so all right items of
        // the rule share it.
        Map<String, String> bpOffsetMemMap = Maps.newHashMapWithExpectedSize(16);
        for (RuleRightItemDto itemDto : ruleRightItemDtoList) {
            // The filtered reference map wins; the plain reference map is used only when the
            // filtered one is null, not when it is empty.
            Map<String, Set<String>> dimToMemberPair = itemDto.getFilterRefMemberMap();
            if (dimToMemberPair == null){
                dimToMemberPair = itemDto.getRefMemberMap();
            }
            // Data set order of preference: the data set set on the item's referenced function,
            // then the data set of the item's Account member, then the left data set.
            Long currDataSetId = getCurrentDataSetId(modelCache,dimToMemberPair,leftDataSetId,functionMap,itemDto.getRefFunctionKey());
            Map<String, Set<String>> currMemberMap = analyzeRealMemberMap(modelCache, itemDto, offsetMap, functionMap, currDataSetId, leftMemberMap, dimToMemberPair, leftDataSetId, ruleDto);
            // XRange items are cut to a single member per dimension before conversion, so their
            // display scope can be traced to one cell.
            currMemberMap = applyXRangeFirstMember(currMemberMap, itemDto.getRefFunctionKey(), modelCache, ruleDto.getViewMap());
            ReportShowBizRuleMemberBo rightMemberBo = convertToBo(currDataSetId, reportShowBizRuleBo, modelCache, itemDto.getMemberKey(), currMemberMap, itemDto);
            // Aggregation types that need algo calculation get their value by calculating a
            // reduced formula over the left cell, not by reading the right scope directly.
            if (AggType.needAlgoCalc(rightMemberBo.getAggType())) {
                try {
                    // The reduced formula keeps the rule's left side and only the sub-expression
                    // that directly encloses this item, so the calculation yields the item's
                    // contribution.
                    String mockFormulaStr = getMockFormulaString(ruleDto.getFormulaString(), itemDto.getMemberKey(), functionMap);
                    // The calculation runs against the left data set and left members; only the
                    // first resulting cell becomes the item's value.
                    List<CellPojo> cellPojo = getAlgoCalcCellPojos(ruleDto, modelCache, leftDataSetId, analysisContext, leftMemberCollect, modelId, bpOffsetMemMap, mockFormulaStr);
                    if (!cellPojo.isEmpty()) {
                        rightMemberBo.addValue(cellPojo.get(0).getValueString());
                    }
                    // For a period-shift item the shift's second argument is calculated as well; a
                    // non-zero result moves the displayed budget period, as done in
                    // replaceRightMemberBoBpMem.
                    if( itemDto.isPeriodshift() ){
                        String mockFormulaStr2 = getPeriodShift2ndParamMockFormulaStr(mockFormulaStr);
                        if(StringUtils.isNotBlank(mockFormulaStr2)){
                            List<CellPojo> cellPojo2 = getAlgoCalcCellPojos(ruleDto, modelCache, leftDataSetId, analysisContext, leftMemberCollect, modelId, bpOffsetMemMap,  mockFormulaStr2);
                            replaceRightMemberBoBpMem(reportShowBizRuleBo, modelCache, itemDto, currDataSetId, currMemberMap, rightMemberBo, cellPojo2);
                        }
                    }
                } finally {
                    // getAlgoCalcCellPojos may place an analysis context on OlapContext; clearing
                    // it here keeps it from leaking into later queries on the same thread.
                    OlapContext.clearAnalysisContext();
                }
            } else {
                // Plain query on the item's own scope and data set; unlike the left side, every
                // returned cell adds a value.
                List<CellPojo> cellPojo = getCellPojo(rightMemberBo.getDimToMemMap(),modelId,rightMemberBo.getDataSetId(),analysisContext);
                if (!cellPojo.isEmpty()) {
                    for (CellPojo pojo : cellPojo) {
                        // The item scope must hold a Metric entry; its first member decides
                        // whether cell values are shown as date strings.
                        Optional<String> first = rightMemberBo.getDimToMemMap().get(SysDimensionEnum.Metric.getNumber()).stream().findFirst();
                        if (first.isPresent()) {
                            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, first.get());
                            if (MetricDataTypeEnum.isDate(member.getDatatype())) {
                                rightMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(pojo.getValueString())));
                            } else {
                                rightMemberBo.addValue(pojo.getValueString());
                            }
                        } else {
                            rightMemberBo.addValue(pojo.getValueString());
                        }
                    }
                }
            }
            // The item is appended even when no value was found, so the display lists every right
            // item of the rule.
            reportShowBizRuleBo.getRightMembers().add(rightMemberBo);
        }
    }

    /**
     * Re-points the budget period of a period-shift item using the calculated shift argument. A
     * value that is null, zero or absent leaves the item untouched; otherwise the member is moved
     * by minus the integer part, e.g. 2 moves two positions back and 1.7 is truncated to 1.
     */
    private static void replaceRightMemberBoBpMem(ReportShowBizRuleBo reportShowBizRuleBo, IModelCacheHelper modelCache, RuleRightItemDto itemDto, Long currDataSetId, Map<String, Set<String>> currMemberMap, ReportShowBizRuleMemberBo rightMemberBo, List<CellPojo> cellPojo) {
        BigDecimal newValue = null;
        if( !cellPojo.isEmpty()) {
            String valueString = cellPojo.get(0).getValueString();
            newValue = Convert.toBigDecimal(valueString);
            if( newValue!= null && newValue.compareTo(BigDecimal.ZERO ) != 0 ){
                String bpDimNum = SysDimensionEnum.BudgetPeriod.getNumber();
                Set<String> members = currMemberMap.get(bpDimNum);
                // The current budget period must be present in the scope, since its first member
                // is read directly as the offset origin.
                Member memberOffset = modelCache.getMemberOffset(bpDimNum, members.iterator().next(), -newValue.intValue());
                if( memberOffset != null ){
                    currMemberMap.put(bpDimNum, Sets.newHashSet(memberOffset.getNumber()));
                }else{
                    // When the offset falls outside the period list, the budget period is dropped,
                    // so the rebuilt member has fewer single-member dimensions and convertToBo
                    // marks it as not traceable.
                    currMemberMap.remove(bpDimNum);
                }
                ReportShowBizRuleMemberBo rightMemberBo2 = convertToBo(currDataSetId, reportShowBizRuleBo, modelCache, itemDto.getMemberKey(), currMemberMap, itemDto);
                // Only the scope maps and trace flag are copied from the rebuilt member; values,
                // name and aggregation type already on the item stay as they were.
                rightMemberBo.setDimToMemMap(rightMemberBo2.getDimToMemMap());
                rightMemberBo.setDimNumberToMemberNumber(rightMemberBo2.getDimNumberToMemberNumber());
                rightMemberBo.setCanTraceBack(rightMemberBo2.isCanTraceBack());
            }
        }
    }

    /**
     * Parses the reduced formula, which must be a BinaryExpr or the cast fails. Only when its
     * right side is itself a PeriodShiftFun with at least two arguments is "left = secondArgument"
     * returned; otherwise the empty string tells the caller to skip the second calculation.
     */
    private static String getPeriodShift2ndParamMockFormulaStr(String mockFormulaStr) {
        String resultMockFormulaStr ="";
        BinaryExpr binaryExpr = (BinaryExpr) ExpressionBridgeReflector.parse(mockFormulaStr);
        if ( binaryExpr.getRight() instanceof PeriodShiftFun) {
            PeriodShiftFun periodShiftFun = (PeriodShiftFun) binaryExpr.getRight();
            List<IExpress> args = periodShiftFun.getArgs();
            if( args.size()>1 ) {
                //第二个参数
                IExpress iExpress=args.get(1);
                FormulaVisit formulaVisit = new FormulaVisit();
                FormulaVisitResult rightResult = formulaVisit.visit(iExpress, new FormulaVisitContext());
                FormulaVisitResult leftResult = formulaVisit.visit(binaryExpr.getLeft(), new FormulaVisitContext());
                // Left side and argument are rendered back to text by FormulaVisit, each with a
                // fresh context, and joined with " = ".
                resultMockFormulaStr = leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
            }
        }
        return resultMockFormulaStr;
    }

    /**
     * Calculates one reduced formula against the left cell. A proxy RuleDto carries the mock
     * formula in place of the rule's own, so the rule keeps its other settings such as views and
     * ranges. If range filtering leaves any dimension empty, a plain query replaces the
     * calculation.
     */
    @NotNull
    private static List<CellPojo> getAlgoCalcCellPojos(RuleDto ruleDto, IModelCacheHelper modelCache, Long leftDataSetId, AnalysisContext analysisContext, Map<String, Set<String>> leftMemberCollect, Long modelId, Map<String, String> bpOffsetMemMap, String mockFormulaStr) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(leftDataSetId);
        RuleDto mockRuleDto = (RuleDto) new FormulaStrProxyHandler(ruleDto, mockFormulaStr).bind();
        request.setRules(Lists.newArrayList(mockRuleDto));
        request.setMemberInfo(leftMemberCollect);
        request.setViewMap(ruleDto.getViewMap());
        // With an analysis context, algo aggregation is turned off and a data-set specific context
        // is set on OlapContext; the caller clears it afterwards.
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
            AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, leftDataSetId);
            OlapContext.setAnalysisContext(newAnalysisContext);
        }
        // A separate request instance is given to the range filter, so the request used later for
        // singleCalc is a different object.
        AlgoCalcRequest newRequest = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), request.getMemberInfo(), request.getRules(), request.getOptions());
        OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);
        boolean hasEmptyMem = false;
        for (Map.Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet()) {
            // One empty dimension is enough: a calculation over an empty scope cannot produce a
            // cell.
            if (entry.getValue().isEmpty()) {
                hasEmptyMem = true;
                break;
            }
        }
        List<BGCell> bgCells;
        // 左侧任意维度被过滤为空时，直接查询
        if (hasEmptyMem) {
            // The fallback query uses the left data set and left members with default Options.
            QueryRequest queryRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
            queryRequest.setOptions(new Options());
            bgCells = OlapManager.getInstance().queryList(queryRequest);
        } else {
            // The shared offset map is attached only on the calculation path.
            request.setBpOffsetMemMap(bpOffsetMemMap);
            bgCells = OlapManager.getInstance().singleCalc(request);
        }
        return trans(bgCells);
    }

    /**
     * Takes the first cell only; date-typed left members have their value converted to a date
     * string, others are kept as returned. No cell means no value is added.
     */
    private static void handleLeftMemValue(ReportShowBizRuleMemberBo leftMemberBo, List<CellPojo> cellPojo) {
        if (!cellPojo.isEmpty()) {
            if (RealDataType.isDate(leftMemberBo.getDataType())) {
                leftMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(cellPojo.get(0).getValueString())));
            } else {
                leftMemberBo.addValue(cellPojo.get(0).getValueString());
            }
        }
    }

    /**
     * Builds "left = enclosing expression" for the first right-side expression matching funKey.
     * The formula must parse to a BinaryExpr. For "A = B * C + D" with C matching, the direct
     * parent B * C is kept, giving A = B * C as rendered by FormulaVisit. A null formula or key,
     * no match, or a match with no parent returns the formula unchanged.
     */
    private static String getMockFormulaString(String formulaString, String funKey, Map<String, RuleFunction> functionMap) {
        if (formulaString == null || funKey == null) {
            return formulaString;
        }
        IExpress expr = ExpressionBridgeReflector.parse(formulaString);
        IExpress right = ((BinaryExpr) expr).getRight();
        // The search is limited to the right side, so a key that appears only on the left side is
        // not matched.
        IExpress currExpress = dfs(right, funKey, functionMap);
        if (currExpress == null) {
            return formulaString;
        }

        List<IExpress> parent = new ArrayList<>();
        // An OtherFun match is already a complete function call and is used as the kept expression
        // itself rather than its parent.
        if (currExpress instanceof OtherFun) {
            parent.add(currExpress);
        } else {
            getParent(right, currExpress, parent);
        }
        if (parent.isEmpty()) {
            return formulaString;
        }
        FormulaVisit formulaVisit = new FormulaVisit();
        FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), new FormulaVisitContext());
        // parent holds at most one expression, the direct container of the match, so index 0 is
        // that container.
        FormulaVisitResult rightResult = formulaVisit.visit(parent.get(0), new FormulaVisitContext());
        return leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
    }

    /**
     * With an empty function map, OtherFun nodes can match only through their base string, not
     * through a function's account member key.
     */
    public static String getMockFormulaString(String formulaString, String funKey) {
        return getMockFormulaString(formulaString, funKey, new HashMap<>(16));
    }

    /**
     * Returns true only when express is the target itself, compared by identity. The container
     * directly holding the target adds itself and returns false, so its own ancestors never add
     * themselves and the list ends up with just that one container.
     */
    private static boolean getParent(IExpress express, IExpress needFindExpr, List<IExpress> parent) {

        if (needFindExpr == express) {
            return true;
        }
        // Left is checked before right, and the || stops at the first side that holds the target.
        if (express instanceof BinaryExpr) {
            if (getParent(((BinaryExpr) express).getLeft(), needFindExpr, parent) ||
                    getParent(((BinaryExpr) express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof IfExpr) {
            if (getParent(((IfExpr) express).getCondition(), needFindExpr, parent) ||
                    getParent(((IfExpr) express).getLeft(), needFindExpr, parent) ||
                    getParent(((IfExpr) express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof AbstractFun) {
            // Function nodes without children cannot contain the target.
            if (((AbstractFun) express).getChildren() != null) {
                for (IExpress child : ((AbstractFun) express).getChildren()) {
                    if (getParent(child, needFindExpr, parent)) {
                        parent.add(express);
                        // Returning false after adding keeps higher ancestors out of the list, the
                        // same result the other branches reach by falling through.
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Depth-first, left-to-right search for the first expression matching funKey; null when none
     * matches. funKey must not be null because it is compared with equals.
     */
    private static IExpress dfs(IExpress express, String funKey, Map<String, RuleFunction> functionMap) {
        if (express instanceof BinaryExpr) {
            // The right side is searched only when the left side yields null, so the leftmost
            // match wins.
            return Optional.ofNullable(dfs(((BinaryExpr) express).getLeft(), funKey, functionMap))
                    .orElseGet(() -> dfs(((BinaryExpr) express).getRight(), funKey, functionMap));
        } else if (express instanceof IfExpr) {
            // Search order for conditionals is condition, then the then-branch, then the
            // else-branch.
            return Optional.ofNullable(
                            Optional.ofNullable(dfs(((IfExpr) express).getCondition(), funKey, functionMap))
                                    .orElseGet(() -> dfs(((IfExpr) express).getLeft(), funKey, functionMap))
                    ).orElseGet(() -> dfs(((IfExpr) express).getRight(), funKey, functionMap));
        } else if (express instanceof AbstractFun) {
            // A function node matches on its own key before its children are searched, so an outer
            // function with the key hides matches inside it.
            if (funKey.equals(((AbstractFun) express).getFunKey())) {
                return express;
            } else if (((AbstractFun) express).getChildren() != null) {
                for (IExpress child : ((AbstractFun) express).getChildren()) {
                    IExpress ex = dfs(child, funKey, functionMap);
                    if (ex != null) {
                        return ex;
                    }
                }
            }
        } else if (express instanceof MdxMemberExpr) {
            // Member references match by exact name.
            if (funKey.equals(((MdxMemberExpr) express).getName())) {
                return express;
            }
        } else if (express instanceof OtherFun) {
            String functionKey = ((OtherFun) express).getFunctionKey();
            RuleFunction ruleFunction = functionMap.get(functionKey);
            if (ruleFunction != null) {
                Map<String, Object> allVal = ruleFunction.getAllVals();
                // First way to match an OtherFun: the referenced function's account member key
                // equals funKey.
                String memberKey = (String) allVal.get("accountmemberkey");
                if (funKey.equals(memberKey)) {
                    return express;
                }
            }

            String baseStr = ((OtherFun) express).getBaseStr();
            // Second way: the base string merely contains funKey as a substring, not as an equal
            // value.
            if (baseStr.contains(funKey)) {
                return express;
            }
        }
        return null;
    }

    /**
     * Builds the right item's real member scope in two passes over the dimensions of the item's
     * data set. The first pass fills every dimension from the budget-period offset, the item's own
     * members, or the left cell. The second pass recomputes skip-list dimensions through the
     * referenced rule function, which reads a snapshot of the first pass.
     */
    public static Map<String, Set<String>> analyzeRealMemberMap(IModelCacheHelper modelCache, RuleRightItemDto itemDto, Map<String, Integer> offsetMap, Map<String, RuleFunction> functionMap, Long currDataSetId, Map<String, String> leftMemberMap, Map<String, Set<String>> dimToMemberPair, Long leftDataSetId, RuleDto ruleDto) {

        Map<String, Long> viewMap = ruleDto.getViewMap();
        String memberKey = itemDto.getMemberKey();
        // A null offset means the item has no budget-period shift, and the budget period is then
        // handled like any other dimension.
        Integer offsetSize = offsetMap.get(memberKey);
        List<Dimension> currentDimensionList = modelCache.getDimensionList(currDataSetId);
        Map<String, Set<String>> currMemberMap = new HashMap<>(16);

        // A missing skip list is treated as empty, so every dimension with item members keeps
        // them.
        List<String> needAnalyzeDim = LambdaUtils.get(() -> {
            if (itemDto.getSkipDimList() == null) {
                return Collections.emptyList();
            }
            return itemDto.getSkipDimList();
        });
        String refFunctionKey = itemDto.getRefFunctionKey();
        RuleFunction ruleFunction = functionMap.get(refFunctionKey);
        for (Dimension dimension : currentDimensionList) {
            //处理预算期间有偏移
            String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
            // The shift is applied from the left cell's budget period; either the year-offset
            // variant or a plain positional offset is used.
            if (bpDimNumber.equals(dimension.getNumber()) && offsetSize != null) {
                String memberNumber = leftMemberMap.get(dimension.getNumber());
                Member memberOffset;
                if (itemDto.isYearOffsetVar()) {
                    memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, memberNumber, itemDto.getPeriodOffset(), itemDto.getDefinePeriod());
                } else {
                    memberOffset = modelCache.getMemberOffset(bpDimNumber, memberNumber, offsetSize);
                }
                // When no shifted member exists, the budget period is left out of the scope
                // altogether.
                if (memberOffset != null) {
                    currMemberMap.put(dimension.getNumber(),
                            Sets.newHashSet(memberOffset.getNumber()));
                }
                // Shifted budget periods skip the rest of the loop, so neither item members nor
                // rule functions can replace them.
                continue;
            }

            String dimensionNumber = dimension.getNumber();

            Set<String> memberNumber = dimToMemberPair.get(dimensionNumber);

            // Dimensions outside the skip list that carry item members use them; the rest fall
            // back to the left cell.
            if (!needAnalyzeDim.contains(dimensionNumber) && memberNumber != null) {
                // A dimension that belongs to the child function of a member function takes the
                // formula member, or failing that the left member.
                if (checkMemberChildFunctionDimNum(ruleFunction, dimensionNumber)) {
                    setChildFuncOtherDimNumMem(itemDto, leftMemberMap, currMemberMap, dimension, dimensionNumber);
                } else {
                    // 无函数直接查询范围取值
                  currMemberMap.put(dimensionNumber, new HashSet<>(memberNumber));
                }
            } else {
                // Skip-list dimensions and dimensions without item members take the left member,
                // or the dimension's none member when the left cell has none for it.
                String leftMember = leftMemberMap.get(dimensionNumber);
                if (StringUtils.isBlank(leftMember)) {
                    leftMember = dimension.getNoneNumber();
                }
                currMemberMap.put(dimensionNumber,Sets.newHashSet(leftMember));
            }
        }
        // Snapshot of the first pass given to every rule function, so functions evaluated later do
        // not see members already replaced by earlier ones in the second pass.
        Map<String, Set<String>> newCurrMemberMap = new HashMap<>(16);
        currMemberMap.forEach((k, v) -> newCurrMemberMap.put(k, new HashSet<>(v)));
        Long modelId = modelCache.getModelobj().getId();
        // Dimension view maps are cached per thread and model, so the view service is queried once
        // per model on a thread.
        Map<Long, Map<String, Long>> dimViewMap = EpmThreadLocalUtils.getDimViewMapCache(modelId, () -> DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId));

        for (Dimension dimension : currentDimensionList) {
            //需要解析的维度由规则函数计算实际成员
            if (needAnalyzeDim.contains(dimension.getNumber())) {
                if (ruleFunction != null) {
                    Map<String, Long> currViewMap;
                    // The rule's view map applies only when the item stays in the left data set;
                    // another data set uses its own views.
                    if (currDataSetId.equals(leftDataSetId)) {
                        currViewMap = viewMap;
                    } else {
                        currViewMap = modelCache.getViewsByDataSet(currDataSetId);
                    }
                    String dimensionNumber = dimension.getNumber();

                    if (checkMemberChildFunctionDimNum(ruleFunction, dimensionNumber)) {
                        setChildFuncOtherDimNumMem(itemDto, leftMemberMap, currMemberMap, dimension, dimensionNumber);
                    } else {
                        // Views are looked up by dimension id; a dimension without entries gives a
                        // null view map to the function.
                        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                        AnalyzeRealMemContext analyzeRealMemContext = new AnalyzeRealMemContext(modelCache,
                                currViewMap,
                                dimensionNumber,
                                newCurrMemberMap,
                                leftMemberMap,
                                currDataSetId,
                                itemDto.isYvRelationHasMem(),
                                viewNumberMap,
                                 ruleDto.getLeftMembers()
                                 );
                        Set<String> analyzeRealMember = ruleFunction.analyzeRealMember(analyzeRealMemContext);
                        // An empty function result drops the dimension from the scope rather than
                        // leaving an empty set behind.
                        if (analyzeRealMember.isEmpty()) {
                            currMemberMap.remove(dimensionNumber);
                        } else {
                            currMemberMap.put(dimensionNumber, analyzeRealMember);
                        }
                    }
                }
            }
        }
        return currMemberMap;
    }

    /**
     * Sets one dimension's member for a child-function dimension: the item's formula member for
     * that dimension if there is one, else the left cell's member, else the dimension's none
     * member. The formula member list must not repeat a dimension, as toMap throws on duplicate
     * keys.
     */
    private static void setChildFuncOtherDimNumMem(RuleRightItemDto itemDto, Map<String, String> leftMemberMap, Map<String, Set<String>> currMemberMap, Dimension dimension, String dimensionNumber) {
        Map<String, FormulaMemberDto> formulaMemberMap = itemDto.getFormulaMemberList().stream().collect(Collectors.toMap(FormulaMemberDto::getDimNumber, x -> x));
        // 如果规则函数子函数也有其它维度， 1.先取子函数维度的成员去查询 2.如果子函数维度没有设置成员，则取leftMember做查询条件
        FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimensionNumber);
        if (formulaMemberDto != null) {
            currMemberMap.put(dimensionNumber, Sets.newHashSet(formulaMemberDto.getNumber()));
        } else {
            String leftMember = leftMemberMap.get(dimensionNumber);
            if (StringUtils.isBlank(leftMember)) {
                leftMember = dimension.getNoneNumber();
            }
            currMemberMap.put(dimensionNumber, Sets.newHashSet(leftMember));
        }
    }

    /**
     * For XRange items only, every dimension with several members is cut to one member chosen by
     * view order, e.g. {PERIOD -> {M03, M01}} becomes {PERIOD -> {M01}} when M01 comes first.
     * Other items, a null map or a blank function key return the map unchanged.
     */
    private static Map<String, Set<String>> applyXRangeFirstMember(Map<String, Set<String>> currMemberMap,
                                                                   String refFunctionKey,
                                                                   IModelCacheHelper modelCache,
                                                                   Map<String, Long> ruleViewMap) {
        if (currMemberMap == null || StringUtils.isEmpty(refFunctionKey)
                || !refFunctionKey.contains(RuleFunctionEnum.XRange.getName())) {
            return currMemberMap;
        }
        // A new map is built in the input's iteration order; single-member and null entries are
        // carried over as the same set objects.
        Map<String, Set<String>> reduced = new LinkedHashMap<>(currMemberMap.size());
        for (Map.Entry<String, Set<String>> entry : currMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            Set<String> members = entry.getValue();
            if (members != null && members.size() > 1) {
                String firstMember = resolveFirstMemberByViewOrder(dimNum, members, modelCache, ruleViewMap);
                reduced.put(dimNum, Sets.newHashSet(firstMember));
            } else {
                reduced.put(dimNum, members);
            }
        }
        return reduced;
    }

    /**
     * Picks the candidate that appears first in the dimension's member order, using the rule's
     * view of that dimension when one is mapped. If the dimension, view order or any match is
     * missing, the first element of the candidate set is returned, whose order the set itself
     * decides.
     */
    private static String resolveFirstMemberByViewOrder(String dimNum,
                                                         Set<String> candidateMembers,
                                                         IModelCacheHelper modelCache,
                                                         Map<String, Long> ruleViewMap) {
        Dimension dimension = modelCache.getDimension(dimNum);
        if (dimension == null) {
            return candidateMembers.iterator().next();
        }
        Long viewId = ruleViewMap != null ? ruleViewMap.get(dimNum) : null;
        View view = viewId != null ? dimension.getView(viewId) : null;
        // Period dimensions use the sorted member list, others the plain member list.
        boolean isPeriod = DimensionUtils.isPeriodNumber(dimNum);
        List<Member> orderedMembers;
        if (view != null) {
            orderedMembers = isPeriod ? view.getAllMemberSort() : view.getAllMembers();
        } else {
            orderedMembers = isPeriod ? dimension.getAllMemberSort() : dimension.getAllMembers();
        }
        if (orderedMembers == null || orderedMembers.isEmpty()) {
            return candidateMembers.iterator().next();
        }
        for (Member member : orderedMembers) {
            if (candidateMembers.contains(member.getNumber())) {
                return member.getNumber();
            }
        }
        return candidateMembers.iterator().next();
    }

    private static boolean checkMemberChildFunctionDimNum(RuleFunction ruleFunction, String dimensionNumber) {
        // Only member functions can carry a child function whose dimension differs from their own.
        if (ruleFunction instanceof MemberRuleFunction) {
            Map<String, Object> allVals = ruleFunction.getAllVals();
            // The asked dimension being the function's own dimension is left to the normal path,
            // so false is returned.
            String memFuncDimNum = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            // 当前规则函数维度与下游关联的维度一致，不用理
            if(dimensionNumber.equals(memFuncDimNum)){
                return false;
            }
            // The child function is read from its JSON string and is true only for the child's
            // dimension, and only when that differs from the parent function's dimension.
            if( allVals.containsKey(FunctionItemEnum.STRINGFUN.getKey()) ){
                String funStr = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                Map<String, Object> childAllVals = childFun.getAllVals();
                String childFuncDimNum = (String) childAllVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                // 当前 关联规则的函数维度与子函数维度一致的，不传，传就出错
                if (memFuncDimNum.equals(childFuncDimNum)){
                    return false;
                }
                //子函数的维度dimensionNumber才需要处理
                if (dimensionNumber.equals(childFuncDimNum)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a member scope into a display member. For each dimension of the data set,
     * single-member entries fill the dimension-to-member map and any dimension with no or several
     * members turns tracing off. Right items get an aggregation type and data type from the item,
     * while the left side (null item) gets SUM and stores its data type on the parent object for
     * later right items.
     */
    private static ReportShowBizRuleMemberBo convertToBo(Long dataSetId, ReportShowBizRuleBo reportShowBizRuleBo, IModelCacheHelper modelCache, String
            memberKey, Map<String, Set<String>> memberMap, RuleRightItemDto ruleRightItemDto) {

        ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = new ReportShowBizRuleMemberBo();
        reportShowBizRuleMemberBo.setDataSetId(dataSetId);

        // Iteration follows the data set's dimension list, so scope entries for dimensions outside
        // the data set are never read.
        reportShowBizRuleMemberBo.setDimensionNums(modelCache.getDimensionNums(dataSetId));
        HashMap<String, String> dimNumberToMemberNumber = new HashMap<>(16);

        //查询视图
        Long busModelByDataSet = modelCache.getBusModelByDataSet(dataSetId);
        // The main dimension must have at least one member in the scope, because its first
        // member's name becomes the display name.
        String mainDimensionNum = reportShowBizRuleBo.getMainDimensionNum();
        for (String dimensionNum : reportShowBizRuleMemberBo.getDimensionNums()) {
            Set<String> currentMemberNumberSet = memberMap.get(dimensionNum);
            //如果是主维度，赋值规则名称
            if (mainDimensionNum.equals(dimensionNum)) {
                //按业务模型取成员名称
                String memberNumberString = currentMemberNumberSet.iterator().next();
                // The name comes from the member as found in any view of the data set's business
                // model.
                String memberName = modelCache.getMemberByAnyView(busModelByDataSet, dimensionNum, memberNumberString).getName();
                reportShowBizRuleMemberBo.setName(memberName);
            } else if (SysDimensionEnum.Account.getNumber().equals(dimensionNum)) {
                if (currentMemberNumberSet != null && currentMemberNumberSet.size() > 0) {
                    String memberName = modelCache.getMember(dimensionNum, null,currentMemberNumberSet.iterator().next()).getName();
                    reportShowBizRuleMemberBo.setAccountName(memberName);
                }
            }

            // A single member is needed for a cell address; e.g. a period set of {M01, M02} makes
            // the member untraceable.
            if (currentMemberNumberSet != null && currentMemberNumberSet.size() == 1) {
                dimNumberToMemberNumber.put(dimensionNum, currentMemberNumberSet.iterator().next());
            } else {
                // The flag is only ever turned off here, never set back to true.
                reportShowBizRuleMemberBo.setCanTraceBack(false);
            }
        }
        reportShowBizRuleMemberBo.setDimNumberToMemberNumber(dimNumberToMemberNumber);
        reportShowBizRuleMemberBo.setDimToMemMap(memberMap);
        // 取规则关联成员的编码
        reportShowBizRuleMemberBo.setMemberKey(memberKey);

        if (ruleRightItemDto != null) {
            AggType aggType = AggType.getByIndex(ruleRightItemDto.getAggType());
            String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
            // Any function key containing the XRange name forces the XRANGE type, overriding the
            // item's stored aggregation index.
            if (StringUtils.isNotEmpty(refFunctionKey) && refFunctionKey.contains(RuleFunctionEnum.XRange.getName())) {
                aggType = AggType.XRANGE;
            }
            reportShowBizRuleMemberBo.setAggType(aggType);
            //利用规则函数的关联成员确定数值成员的展示数据类型
            reportShowBizRuleMemberBo.setDataType(getRightItemDataType(modelCache, ruleRightItemDto,reportShowBizRuleBo));
            reportShowBizRuleMemberBo.setRefFunctionKey(refFunctionKey);
        } else {
            // Left members always display as SUM, and their data type comes from their Metric
            // member.
            reportShowBizRuleMemberBo.setLeft(true);
            reportShowBizRuleMemberBo.setAggType(AggType.SUM);
            RealDataType dataType = getLeftDataType(modelCache, reportShowBizRuleMemberBo);
            reportShowBizRuleMemberBo.setDataType(dataType);
            reportShowBizRuleBo.setLeftDataType(dataType);
        }
        return reportShowBizRuleMemberBo;
    }

    /**
     * Data type for a right item: BigDecimal by default, the left data type when it is already
     * known, then the datatype property of the item's first Metric formula member if it is a
     * number, string or date type. Any other datatype value keeps the earlier choice.
     */
    public static RealDataType getRightItemDataType(IModelCacheHelper modelCache, RuleRightItemDto ruleRightItemDto, ReportShowBizRuleBo reportShowBizRuleBo) {
        List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();

        RealDataType dataType = RealDataType.BigDecimal;

        if(reportShowBizRuleBo.getLeftDataType()!=null){
            dataType=reportShowBizRuleBo.getLeftDataType();
        }

        if (CollectionUtils.isNotEmpty(formulaMemberList)) {
            Optional<FormulaMemberDto> optional = formulaMemberList.stream().filter(dto -> SysDimensionEnum.Metric.getNumber().equals(dto.getDimNumber())).findFirst();
            if (optional.isPresent()) {
                FormulaMemberDto metricMemberDto = optional.get();
                Long metricId = metricMemberDto.getId();
                // The Metric member is looked up by id, not by number.
                Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricId);
                if (metMember != null) {
                    String datatype = metMember.getPropertyValue("datatype");
                    if (MetricDataTypeEnum.isNumber(datatype)) {
                        dataType = RealDataType.BigDecimal;
                    } else if (MetricDataTypeEnum.isString(datatype)) {
                        dataType = RealDataType.String;
                    } else if (MetricDataTypeEnum.isDate(datatype)) {
                        dataType = RealDataType.Date;
                    }
                }
            }
        }
        return dataType;
    }

    /**
     * Data type of the left member, read from the datatype property of its single Metric member;
     * BigDecimal is kept when the Metric member is missing, not single, unknown or has an
     * unrecognised datatype.
     */
    public static RealDataType getLeftDataType( IModelCacheHelper modelCache,ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        RealDataType dataType = RealDataType.BigDecimal;
        String metMemNum = reportShowBizRuleMemberBo.getDimNumberToMemberNumber().get(SysDimensionEnum.Metric.getNumber());
        if(StringUtils.isNotBlank(metMemNum)){
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemNum);
            if (metMember != null) {
                String datatype = metMember.getPropertyValue("datatype");
                if (MetricDataTypeEnum.isNumber(datatype)) {
                    dataType = RealDataType.BigDecimal;
                } else if (MetricDataTypeEnum.isString(datatype)) {
                    dataType = RealDataType.String;
                } else if (MetricDataTypeEnum.isDate(datatype)) {
                    dataType = RealDataType.Date;
                }
            }
        }
        return dataType;
    }

      private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, String> dimensionAndMemberNumberMap) {
        // Unlike the rule search, an unknown Account member here stops processing with
        // KDBizException naming that member.
        Member accountMemb = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        if (accountMemb == null) {
            throw new KDBizException(ResManager.loadResFormat("获取科目成员%1失败。", "BizRuleOptimizePlugin_2", "epm-eb-formplugin",
                    dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())));
        }
        return accountMemb.getDatasetId();
    }

     /**
      * Variant without function lookup: only the Account member or the left data set decides.
      */
     private static Long getCurrentDataSetId( IModelCacheHelper modelCache, Map<String, Set<String>> cellScope,Long  leftDataSetId) {
        return getCurrentDataSetId(modelCache, cellScope, leftDataSetId, null, null);
    }

    /**
     * Returns the data set to query for a scope: a data set named by the referenced function wins,
     * then the data set of the scope's first Account member, else the left data set.
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, Set<String>> cellScope, Long leftDataSetId,
                                            Map<String, RuleFunction> functionMap, String refFunctionKey) {
        //如果子规则函数设置了数据集，优先使用函数的数据集
        if (functionMap != null && StringUtils.isNotEmpty(refFunctionKey)) {
            Long datasetIdFromFunction = resolveDatasetIdFromFunction(modelCache, functionMap, refFunctionKey);
            if (IDUtils.isNotEmptyLong(datasetIdFromFunction)) {
                return datasetIdFromFunction;
            }
        }

        Set<String> accountMembers = cellScope.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(accountMembers)) {
            // Only the first Account member is checked; the others are assumed to share its data
            // set.
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,accountMembers.iterator().next());
            if (accountMember != null && IDUtils.isNotEmptyLong(accountMember.getDatasetId())) {
                return accountMember.getDatasetId();
            }
            // 科目为空 或者 科目没有设置展示数据集时，使用主数据集
            return leftDataSetId;
        } else {
            // 科目为空 使用主数据集
            return leftDataSetId;
        }
    }

    /**
     * Null when there is no map or key; otherwise the referenced function, which may be absent
     * from the map, is handed to RuleFunctionUtils to find a data set.
     */
    private static Long resolveDatasetIdFromFunction(IModelCacheHelper modelCache,
                                                     Map<String, RuleFunction> functionMap,
                                                     String functionKey) {
        if (functionMap == null || StringUtils.isEmpty(functionKey)) {
            return null;
        }
        RuleFunction function = functionMap.get(functionKey);
        return RuleFunctionUtils.resolveDatasetIdFromRelationFunction(modelCache, function);
    }

    private static String getLeftMemberKey(RuleDto ruleDto) {
        Long modelId = ruleDto.getModelId();
        // Keys are cached per model in thread-local storage; a rule without an entry yields null.
        Map<Long, String> leftMemberKeyMap = EpmThreadLocalUtils.getRuleLeftMemberKeyCache(modelId);
        return leftMemberKeyMap.get(ruleDto.getId());
    }


    /**
     * True when every cell member is found in the business model, is a leaf, and has a source
     * other than COSMIC_INVISIBLE; an empty map gives true.
     */
    public static boolean leafBoolean(Map<String, String> allDimensionAndMemberNumberMap,IModelCacheHelper modelCacheHelper,Long busModelIdLong ) {

        //判断数值是否全部都是底层，且成员来源不是隐藏成员
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Member member;
            member = modelCacheHelper.getMemberByAnyView(busModelIdLong, entry.getKey(), entry.getValue());
            if (member == null || !member.isLeaf() || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断数值是否全部都是指定底层范围内的底层
     * @param modelIdLong
     * @param allDimensionAndMemberNumberMap
     * @param bizCtrlRangeId
     * @return 全部是底层返回 true
     */
    public static boolean leafBoolean(Long modelIdLong,Map<String, String> allDimensionAndMemberNumberMap, Long bizCtrlRangeId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
         for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Member member;
            member = modelCacheHelper.getMemberByAnyView(bizCtrlRangeId,entry.getKey(),entry.getValue());
            if (member == null || !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRelationBoolean(Map<String, String> allDimensionAndMemberNumberMap, Map<String, Set<String>> leftDimensionAndMemberNumberMap, Boolean leafBoolean, LeafFeature leafFeature) {
        //判断资源 左侧的资源 是否包含在“左侧关联的资源”中
        for (Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            // The leaf checks sit inside the loop, so an empty cell map returns true whatever the
            // leaf feature; otherwise a LEAF rule rejects non-leaf cells and a NOTLEAF rule
            // rejects all-leaf cells.
            if( !leafBoolean && leafFeature==LeafFeature.LEAF){
                return false;
            }
            if( leafBoolean && leafFeature==LeafFeature.NOTLEAF){
                return false;
            }
            // Dimensions the rule leaves unrestricted, absent or empty in its left scope, accept
            // any member; restricted dimensions must contain the cell's member.
            Set<String> formulaMemberStringSet = leftDimensionAndMemberNumberMap.get(entry.getKey());
            if (CollectionUtils.isNotEmpty(formulaMemberStringSet)) {
                if (!formulaMemberStringSet.contains(entry.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Plain cell query for one scope and data set. Account members are first narrowed to those
     * belonging to the data set, with the Account root number always kept, and an empty result
     * returns no cells without querying.
     */
    private static List<CellPojo> getCellPojo(Map<String, Set<String>> dimensionAndMemberStringSetMap, Long modelIdLong, Long dataSetId,AnalysisContext analysisContext) {
        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        // The caller's map is copied so narrowing the Account members does not change the scope
        // stored on the display member.
        Map<String, Set<String>> filteredMemberInfo = new HashMap<>(dimensionAndMemberStringSetMap);
        Set<String> accountMembers = filteredMemberInfo.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isNotEmpty(accountMembers) && IDUtils.isNotEmptyLong(dataSetId)) {
            Set<String> filteredAccountMembers = new LinkedHashSet<>();
            for (String accMemNum : accountMembers) {
                Member accMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accMemNum);
                if (accMem != null
                        && (SysDimensionEnum.Account.getNumber().equals(accMem.getNumber())
                        || dataSetId.equals(accMem.getDatasetId()))) {
                    filteredAccountMembers.add(accMemNum);
                }
            }
            // Every requested account lies in another data set, so nothing can be queried.
            if (filteredAccountMembers.isEmpty()) {
                return Collections.emptyList();
            }
            filteredMemberInfo.put(SysDimensionEnum.Account.getNumber(), filteredAccountMembers);
        }
        request.setMemberInfo(filteredMemberInfo);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // When checkDimensionNoError returns true for this scope, the query is skipped and an
        // empty list returned.
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, filteredMemberInfo)) {
            return Collections.emptyList();
        }
        List<BGCell> bgCellList;
        // Without analysis a plain list query runs; with analysis a rule query with no rules and
        // no views runs under a data-set specific context.
        if (analysisContext == null){
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId, Collections.emptyMap(), filteredMemberInfo, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    public static AnalysisContext getAnalysisContext(AnalysisContext analysisContext, long datasetId) {
        Long canvasId = analysisContext.getAnalysisCanvasId();
        Long boxId = analysisContext.getAnalysisBoxId();
        // The analysis cube for this data set is looked up from the canvas and box of the given
        // context.
        AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
        if (canvasDataset != null) {
            // The new context carries the data set's cube id and sequence with the original canvas
            // and box; null is returned when the canvas has no entry for the data set.
            return new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, boxId, canvasDataset.getSeq());
        }
        return null;
    }

    /**
     * Assembles a rule-query request; analysis options (analysis on, algo aggregation off) are
     * added only when a context is present, otherwise options stay unset.
     */
    private static AlgoCalcRequest buildAnalysisRequest(AnalysisContext analysisContext, long modelId, long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> queryDim, List<RuleDto> requestRules) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setRules(requestRules);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        if (analysisContext != null) {
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
        }
        return request;
    }


    /**
     * Rule-based query for the left cell. The data set comes from the first Account member, and
     * the template's direct rules filtered to the scope plus the shown rule itself are calculated,
     * so a value produced by rules appears even when nothing is stored.
     */
    public static List<CellPojo> getCellPojo(Long modelIdLong,Long templateIdLong,RuleDto ruleDto,Map<String, Long> viewMap, Map<String, Set<String>> dimensionAndMemberStringSetMap,AnalysisContext analysisContext) {
        Set<String> accountNums = dimensionAndMemberStringSetMap.get(SysDimensionEnum.Account.getNumber());
        // Without an Account member no data set can be found, so an empty list is returned.
        if ( CollectionUtils.isEmpty(accountNums)) {
            return Collections.emptyList();
        }
        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, accountNums.iterator().next());
        Long datasetId = dataset.getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        //防止自传自，如果规则中包含带自传自的规则，会查询不到
        Set<Long> templateRuleIdLongSet = RuleService.getInstance().getDirectRuleByTempId(templateIdLong);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, true,templateRuleIdLongSet);
        // Only rules whose left scope overlaps the query in every restricted dimension are kept.
        ruleDtoList = filterRuleByScope(dimensionAndMemberStringSetMap, ruleDtoList);
        // The shown rule is added when filtering removed it or the template lacked it, so its own
        // result is always part of the calculation.
        if (ruleDtoList.stream().noneMatch(r -> r.getId().equals(ruleDto.getId()))) {
            ruleDtoList.add(ruleDto);
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            AlgoCalcRequest algoCalcRequest;
            // The view-aware request is used only when the rule has views; otherwise default views
            // apply.
            if (MapUtils.isNotEmpty(viewMap)) {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
            } else {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, dimensionAndMemberStringSetMap, ruleDtoList);
            }
            bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, datasetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }


    /**
     * Query used for tracing. A single-member map on the pojo is turned into a set map and stored
     * back. The query needs a known Account member, a Metric member with aggregation, and members
     * for every data-set dimension. When leaf mode is on, members are expanded to leaves, and a
     * dimension left empty makes the result empty.
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        Long modelIdLong = olapPojo.getModelIdLong();
        Map<String, Set<String>> dimensionAndMemberNumberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
        // The set map built here is also stored on the pojo, so later calls reuse it instead of
        // rebuilding it.
        if (dimensionAndMemberNumberSetMap == null) {
            dimensionAndMemberNumberSetMap = new LinkedHashMap<>(16);
            olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
            Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
            for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                Set<String> memberNumberStringSet = new LinkedHashSet<>(1);
                memberNumberStringSet.add(entry.getValue());
                dimensionAndMemberNumberSetMap.put(entry.getKey(), memberNumberStringSet);
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Set<String> accountMemberSet = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(accountMemberSet)) {
            return Collections.emptyList();
        }
        String oneAccountMember = accountMemberSet.iterator().next();
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, oneAccountMember);
        if (accountMember == null) {
            return Collections.emptyList();
        }
        // A Metric entry with at least one member is required here; its first member must exist
        // and allow aggregation, or nothing is returned.
        String oneMetricMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, oneMetricMember);
        if (metricMember == null || !metricMember.hasAgg()) {
            return Collections.emptyList();
        }
        Long dataSetId = accountMember.getDatasetId();
        // A data set set on the pojo overrides the one of the Account member.
        if (IDUtils.isNotEmptyLong(olapPojo.getDataSetId())) {
            dataSetId = olapPojo.getDataSetId();
        }
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // Every dimension of the data set must have members; one missing dimension returns an
        // empty list without querying.
        for (Dimension dimension : dimensionList) {
            Set<String> memberNumbers = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(memberNumbers)) {
                return Collections.emptyList();
            }
        }
        Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(dataSetId);
        // The lambda below needs an effectively final variable, and dataSetId may have been
        // reassigned above.
        Long filterDataSetId = dataSetId;
        dimensionAndMemberNumberSetMap.forEach(
            (dimensionNumberString, memberNumberStringSet)
                    -> {
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                //如果trace参数中包含 leafMemberBoolean=true，则只取到底层
                if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
                    Set<String> finalMemberNumberStringSet = new LinkedHashSet<>(16);
                    for (String memberNumberString : memberNumberStringSet) {
                        // Members are found in any view of the business model; unknown numbers are
                        // skipped.
                        Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet,dimensionNumberString, memberNumberString);
                        if (member == null) {
                            continue;
                        }
                        //需要算权重的维度，排除聚合方式为跳过的下级成员
                        if (dimension.hasWeight()) {
                            // For weighted dimensions, subtrees under descendants whose
                            // aggregation is SKIP are left out, since they do not add to the
                            // parent.
                            getLeafExcludeSkipAggType(finalMemberNumberStringSet, member, member.getNumber());
                        } else {
                            addLeafMember(finalMemberNumberStringSet, member);
                        }
                    }
                    // Account leaves are limited to the query data set; the Account root number
                    // and members unknown to the cache stay in the set.
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)
                            && filterDataSetId != null) {
                        finalMemberNumberStringSet.removeIf(memNum -> {
                            if (SysDimensionEnum.Account.getNumber().equals(memNum)) {
                                return false;
                            }
                            Member mem = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memNum);
                            return mem != null && !filterDataSetId.equals(mem.getDatasetId());
                        });
                    }
                    // A dimension whose expansion ends empty is left out here and then caught by
                    // the size check below.
                    if (CollectionUtils.isNotEmpty(finalMemberNumberStringSet)) {
                        memberInfo.put(dimensionNumberString, finalMemberNumberStringSet);
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(memberNumberStringSet)) {
                        memberInfo.put(dimensionNumberString, memberNumberStringSet);
                    }
                }
            });
        // Any dimension lost during expansion makes the scope incomplete, so no query runs.
        if (memberInfo.size() != dimensionAndMemberNumberSetMap.size()) {
            return Collections.emptyList();
        }
        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(memberInfo);
        if( OlapManager.getInstance().checkDimensionNoError(dimensionList,memberInfo)){
            return Collections.emptyList();
        }
        List<BGCell> bgCellList;
        // The same plain-versus-analysis split as the single-cell query, with the analysis context
        // cleared in finally.
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId, Collections.emptyMap(), memberInfo, Collections.emptyList());
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }
        return trans(bgCellList);
    }

    /**
     * Adds the number of every leaf in the member's getAllMembers list to the result set; an empty
     * or null list adds nothing.
     */
    public static void addLeafMember(Set<String> finalMemberNumberStringSet, Member member) {
        List<Member> memberList = member.getAllMembers();
        if (CollectionUtils.isEmpty(memberList)) {
            return;
        }
        for (Member itemMember : memberList) {
            if (itemMember.isLeaf()) {
                finalMemberNumberStringSet.add(itemMember.getNumber());
            }
        }
    }

    /**
     * Recursively collects leaves under member, pruning any descendant whose aggregation is SKIP
     * together with its subtree. number is the starting member's number, so the start is never
     * pruned even when it is SKIP. E.g. root R with children A (SKIP, child A1) and leaf B yields
     * {B}.
     */
    public static void getLeafExcludeSkipAggType(Set<String> finalMemberNumberStringSet, Member member, String number) {
        //父节点统计跳过，跳过不计算下层，直接返回
        if (!number.equals(member.getNumber()) && AggOprtEnum.SKIP.getSign().equals(member.getAggType())) {
            return;
        }

        if (member.isLeaf()) {
            finalMemberNumberStringSet.add(member.getNumber());
        } else {
            for (Member child : member.getChildren()) {
                getLeafExcludeSkipAggType(finalMemberNumberStringSet, child, number);
            }
        }
    }

    /**
     * Maps each BGCell to a CellPojo in the same order, with its member map and value text from
     * ObjUtils.getString.
     */
    @NotNull
    public static List<CellPojo> trans(List<BGCell> bgCellList) {
        List<CellPojo> cellPojoList = new ArrayList<>(16);
        for (BGCell bgCell : bgCellList) {
            CellPojo cellPojo = new CellPojo();
            cellPojo.setDimensionAndMemberStringMap(bgCell.getMemberMap());
            cellPojo.setValueString(ObjUtils.getString(bgCell.getValue()));
            cellPojoList.add(cellPojo);
        }
        return cellPojoList;
    }

    /**
     * Keeps a rule only when, for every dimension in its left scope, the query shares at least one
     * member with it; a restricted dimension missing from the query drops the rule. E.g. left
     * PERIOD {M01, M02} against query {M02} passes, against {M03} fails. Rules with an empty left
     * scope are always kept.
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if(queryMembers!=null){
                    // Sets.intersection is a view over both sets, enough for the emptiness test
                    // that follows.
                    intersection = Sets.intersection(leftMembers, queryMembers);
                }
                // 有配置,&& 交集为空,不执行
                if (intersection.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }
        return newRules;
    }
}
