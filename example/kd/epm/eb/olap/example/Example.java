/*
 * Runs the OLAP module end to end against an in-process entity store. storeModel saves model 1
 * with dataset 10, nine dimensions, an Entity view and a parameter. main then opens the model
 * cache and runs each job in turn, printing what comes back. The steps share the store and the
 * cube, so their order matters: olapJobs saves E1 Revenue 100 and Cost 30 at FY2024.Q1 and
 * computes Profit, and analysisSandbox and showAndTraceRules later read those cells. cellMembers,
 * scope and row build the member maps, scopes and rows that every step passes in.
 */
package kd.epm.eb.olap.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.sdk.helper.EbMemberOlapSdkHelper;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.RuleRetryService;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.service.RuleExecutionService;
import kd.epm.eb.service.UpdateOldRuleService;
import kd.sdk.epm.eb.ext.IEbMemberExtService;
import kd.sdk.epm.eb.ext.PluginProxyHelper;

/**
 * The host's part: fills the entity store with a small model, then calls the module's jobs and
 * prints what comes back.
 */
public class Example {
    /**
     * These ids are shared by the stored rows and every request. dim numbers dimensions 1000+seq,
     * so Entity (seq 1) is 1001 and Account (seq 2) is 1002. That is why the view row names
     * dimension 1001 and the rules use mainDimensionId 1002.
     */
    public static final long MODEL_ID = 1L;
    public static final long DATASET_ID = 10L;
    public static final long BUS_MODEL_ID = 100L;
    /**
     * The view's member rows take ids ENTITY_VIEW_ID*10+i, that is 30010 to 30014, so they cannot
     * meet member ids, which start at 10100.
     */
    public static final long ENTITY_VIEW_ID = 3001L;

    public static void main(String[] args) {
        // The model rows must be stored first, because the cache and every job after it look up
        // model 1 and its members.
        storeModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(MODEL_ID);
        System.out.println("model " + modelCache.getModelobj().getNumber() + ", dataset "
                + modelCache.getDataSet(DATASET_ID).getNumber() + ": " + String.join(",", modelCache.getDimensionNums(DATASET_ID)));
        // The offset moves along the level in member order, not within one parent. One step from
        // FY2024.Q4 (dseq 5) therefore skips the year FY2025 (dseq 6) and lands on FY2025.Q1 (dseq
        // 7).
        System.out.println("FY2024.Q4 + 1 = " + modelCache.getMemberOffset("BudgetPeriod", "FY2024.Q4", 1).getLongNumber());
        ruleFormulas(modelCache);
        buildRequests();
        memberPlugins();
        importMembers(modelCache);
        // olapJobs must run before analysisSandbox, showAndTraceRules and bizTemplates, which read
        // the cells it saves and the Profit it computes.
        olapJobs();
        analysisSandbox();
        retryFailedRuleRun(modelCache);
        showAndTraceRules(modelCache);
        bizTemplates(modelCache);
    }

    /**
     * Revenue of E1 and E2 in FY2024.Q3 saved through SaveBizTemplate, then Cost = Revenue * 0.4
     * (cube store), Cost = IF(Revenue > 60, Revenue * 0.5, 0) (MDX engine) and, for FY2024.Q4 alone,
     * Headcount = IF(Revenue of the quarter before > 60, it - 60, 0) (MDX engine) run by CalcBizTemplate.
     */
    static void bizTemplates(IModelCacheHelper modelCache) {
        // cells holds the Revenue values to save. scope collects, per dimension, the members the
        // calculations below may write.
        List<BGCell> cells = new ArrayList<>();
        Map<String, Set<String>> scope = new HashMap<>();
        for (String[] entityValue : new String[][]{{"E1", "80"}, {"E2", "50"}}) {
            // cellMembers starts at FY2024.Q1, so the period is overwritten to move both cells to
            // FY2024.Q3.
            Map<String, String> members = cellMembers(entityValue[0], "Revenue");
            members.put("BudgetPeriod", "FY2024.Q3");
            // A copy goes into the cell because members is changed on the next line. Without the
            // copy the saved cell would hold Cost instead of Revenue.
            cells.add(new BGCell(new HashMap<>(members), new BigDecimal(entityValue[1])));
            // The scope is built from the Cost coordinates, the rules' left side. After both
            // passes Entity holds {E1, E2} and every other dimension holds one member.
            members.put("Account", "Cost");
            members.forEach((dim, number) -> scope.computeIfAbsent(dim, k -> new HashSet<>()).add(number));
        }
        SaveBizTemplate.newInstance().doService(new SaveRequest(MODEL_ID, DATASET_ID, cells)).forEach(cell -> printCell("template save", cell));
        // The rule text is the same for both formulas, with only the formula changing. Cost =
        // Revenue * 0.4 should give E1 80 → 32 and E2 50 → 20. The IF form should give E1 80 > 60
        // → 40 and E2 50 → 0.
        for (String formula : new String[]{"MBR:[L]=MBR:[R]*0.4", "MBR:[L]=IF(MBR:[R]>60,MBR:[R]*0.5,0)"}) {
            RuleDto rule = JSON.parseObject("{id:3,modelId:1,number:'R3',dataSetId:10,mainDimensionId:1002,leafFeature:'LEAF',"
                    + "leftMembers:{Entity:['E1','E2'],Account:['Cost'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                    + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}}],"
                    + "rightMembers:{R:{Account:['Revenue']}},rightPageMembers:{R:{Account:['Revenue']}}}", RuleDto.class);
            // The formula is set after parsing, so each pass starts from a fresh rule that differs
            // only in its formula.
            rule.setFormulaString(formula);
            CalcBizTemplate template = CalcBizTemplate.newInstance();
            // Changed cells are only returned when asked for. Without this flag the forEach would
            // print nothing to compare.
            template.setReturnChangeData(true);
            // The name of the constant the check returns labels each printed line with the path
            // the rule took.
            String path = CheckRuleSimpleUtils.check(modelCache, rule).name();
            template.doService(new AlgoCalcRequest(MODEL_ID, DATASET_ID, new HashMap<>(), scope, new ArrayList<>(Collections.singletonList(rule)),
                    new Options())).forEach(cell -> printCell(formula + " (" + path + ")", cell));
        }
        // periodOffset -1 on item P (and offsetMap P:-1) makes the right side read Revenue of the
        // quarter before each left cell. For FY2024.Q4 that is FY2024.Q3, where E1 80 gives 80 -
        // 60 = 20 and E2 50 gives 0.
        RuleDto offset = JSON.parseObject("{id:4,modelId:1,number:'R4',dataSetId:10,mainDimensionId:1002,leafFeature:'LEAF',offsetMap:{P:-1},"
                + "formulaString:'MBR:[L]=IF(MBR:[P]>60,MBR:[P]-60,0)',leftMembers:{Entity:['E1','E2'],Account:['Headcount'],Metric:['Money']},"
                + "ruleRightItemDto:[{memberKey:'P',dataSetId:10,periodOffset:-1,formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],"
                + "refMemberMap:{Account:['Revenue']}}],rightMembers:{P:{Account:['Revenue']}},rightPageMembers:{P:{Account:['Revenue']}}}", RuleDto.class);
        // The scope from the loop is reused. Only Account and BudgetPeriod are replaced, so Entity
        // stays {E1, E2} and the other dimensions stay as they were.
        scope.put("Account", new HashSet<>(Collections.singletonList("Headcount")));
        scope.put("BudgetPeriod", new HashSet<>(Collections.singletonList("FY2024.Q4")));
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setReturnChangeData(true);
        template.doService(new AlgoCalcRequest(MODEL_ID, DATASET_ID, new HashMap<>(), scope, new ArrayList<>(Collections.singletonList(offset)),
                new Options())).forEach(cell -> printCell("Headcount = IF(Revenue of the quarter before > 60, it - 60, 0)", cell));
    }

    /**
     * Cells saved and read back (leaf and parent members), a sandbox created and dropped, and rule
     * R1 (Profit = Revenue - Cost), stored as a business rule, checked for upgrade and run; then
     * Profit of FY2024.Q2 as the revenue recognised from FY2024.Q1 (RecognitionP, tax rate 0.25).
     */
    static void olapJobs() {
        OlapManager olap = OlapManager.getInstance();
        // setReturnChangeData(true) makes saveList hand back the cells it wrote, which are then
        // printed.
        OlapWriteOption option = new OlapWriteOption();
        option.setReturnChangeData(true);
        // All three cells sit at FY2024.Q1. E2 gets no Cost, so R1 below reads an empty Cost cell
        // for E2.
        List<BGCell> cells = Arrays.asList(new BGCell(cellMembers("E1", "Revenue"), new BigDecimal("100")),
                new BGCell(cellMembers("E1", "Cost"), new BigDecimal("30")), new BGCell(cellMembers("E2", "Revenue"), new BigDecimal("50")));
        olap.saveList(new SaveRequest(MODEL_ID, DATASET_ID, cells), option).forEach(cell -> printCell("saved", cell));
        // EG and Profit are parents (EG over E1 and E2, Profit over Revenue and Cost). Their
        // values come from the saved leaves, not from saves of their own.
        olap.queryList(new QueryRequest(MODEL_ID, DATASET_ID, scope(cellMembers("E1,EG", "Revenue,Profit")))).forEach(cell -> printCell("read", cell));
        // A sandbox is addressed by model, dataset and name. existSandbox should print true after
        // the create and false after the drop.
        olap.createSandbox(MODEL_ID, DATASET_ID, "what-if");
        System.out.println("sandbox what-if exists: " + olap.existSandbox(MODEL_ID, DATASET_ID, "what-if"));
        olap.dropSandbox(MODEL_ID, DATASET_ID, "what-if");
        System.out.println("after drop: " + olap.existSandbox(MODEL_ID, DATASET_ID, "what-if"));

        // R1 is stored as a business rule of business model 100, the id that
        // listRuleFromLocalCache is asked for below. A different bizmodel would leave the request
        // without rules.
        SaveServiceHelper.save(new DynamicObject[]{row("eb_bizrule", "id", 1L, "model", MODEL_ID, "bizmodel", BUS_MODEL_ID, "seq", 1,
                "ruledto", "{\"id\":1,\"number\":\"R1\",\"dataSetId\":10,\"bizCtrlRangeId\":100,\"mainDimensionId\":1002,"
                        + "\"formulaString\":\"MBR:[L]=MBR:[R]-MBR:[C]\",\"leftMembers\":{\"Account\":[\"Profit\"],\"Metric\":[\"Money\"]},"
                        + "\"ruleRightItemDto\":[{\"memberKey\":\"R\",\"dataSetId\":10,\"formulaMemberList\":[{\"dimNumber\":\"Account\",\"number\":\"Revenue\"}],\"refMemberMap\":{\"Account\":[\"Revenue\"]}},"
                        + "{\"memberKey\":\"C\",\"dataSetId\":10,\"formulaMemberList\":[{\"dimNumber\":\"Account\",\"number\":\"Cost\"}],\"refMemberMap\":{\"Account\":[\"Cost\"]}}],"
                        + "\"rightPageMembers\":{\"R\":{\"Account\":[\"Revenue\"]},\"C\":{\"Account\":[\"Cost\"]}}}")});
        UpdateOldRuleService upgrades = new UpdateOldRuleService();
        // The service is registered under the name the module dispatches to. getUpgradedModels
        // then shows which models the upgrade check asked for.
        DispatchServiceHelper.register("UpdateOldRuleService", upgrades);
        // The rules come from the local rule cache of business model 100, which holds R1 saved
        // above. The scope is Profit of E1 and E2 at FY2024.Q1.
        AlgoCalcRequest request = new AlgoCalcRequest(MODEL_ID, DATASET_ID, scope(cellMembers("E1,E2", "Profit")),
                RuleCacheService.getInstance().listRuleFromLocalCache(BUS_MODEL_ID).getRuleDtoList());
        olap.checkRuleViewNeedUpgrade(request);
        System.out.println("rule upgrade asked for models " + upgrades.getUpgradedModels());
        // Profit = Revenue - Cost, so E1 should come out as 100 - 30 = 70.
        olap.singleCalc(request).forEach(cell -> printCell("rule R1", cell));
        // R5's left side is the function call F`RecognitionP`1, whose settings are the escaped
        // JSON in allVals. functionRefDimList names Entity and BudgetPeriod as the dimensions the
        // function works over.
        RuleDto recognition = JSON.parseObject("{id:5,number:'R5',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[F`RecognitionP`1]',"
                + "leftMembers:{Account:['Profit'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,functionRefDimList:['Entity','BudgetPeriod'],"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}]}],rightPageMembers:{R:{Account:['Revenue']}},functions:[{functionKey:"
                + "'F`RecognitionP`1',functionName:'RecognitionP',allVals:{account:'{\"refDimMembers\":[{\"dimNumber\":\"Account\",\"number\":\"Revenue\"}]}',"
                + "accountmemberkey:'R',returnperiodnum:1,confirmperiod:1,taxrate:0.25}}]}", RuleDto.class);
        Map<String, String> q2 = cellMembers("E1", "Profit");
        // The target moves to FY2024.Q2 so that the period before it is FY2024.Q1, where E1
        // Revenue is 100. The label's division gives 100 / 1.25 = 80.
        q2.put("BudgetPeriod", "FY2024.Q2");
        olap.singleCalc(new AlgoCalcRequest(MODEL_ID, DATASET_ID, scope(q2), Collections.singletonList(recognition)))
                .forEach(cell -> printCell("RecognitionP (Revenue a period back / 1.25)", cell));
    }

    /** Under the context of analysis cube 5 a save and a read of E1 Revenue use the sandbox analysis_5, not the main cube. */
    static void analysisSandbox() {
        OlapManager olap = OlapManager.getInstance();
        // The sandbox must exist before the context sends writes to it. Its name carries the
        // analysis cube id 5 given to AnalysisContext below.
        olap.createSandbox(MODEL_ID, DATASET_ID, "analysis_5");
        // One request object is used for both reads, so the only difference between them is the
        // analysis context.
        QueryRequest read = new QueryRequest(MODEL_ID, DATASET_ID, scope(cellMembers("E1", "Revenue")));
        // The context is set before the save, so the value 9 lands in analysis_5 and the first
        // read returns it.
        OlapContext.setAnalysisContext(new AnalysisContext(5L, 7L, 8L, 1));
        olap.saveList(new SaveRequest(MODEL_ID, DATASET_ID, Collections.singletonList(new BGCell(cellMembers("E1", "Revenue"), new BigDecimal("9")))));
        olap.queryList(read).forEach(cell -> printCell("analysis_5 read", cell));
        // Clearing the context sends later calls back to the main cube. The second read should
        // still show the 100 saved by olapJobs, untouched by the sandbox save.
        OlapContext.clearAnalysisContext();
        olap.queryList(read).forEach(cell -> printCell("main cube read", cell));
    }

    /**
     * Rule formulas parsed by the module's parser: left and right MDX, the panel text and the check
     * (the last one assigns a comparison, which the check rejects).
     */
    static void ruleFormulas(IModelCacheHelper modelCache) {
        // Each formula is an assignment. The third calls the rule's SumRange function over Entity.
        // The fourth assigns a comparison, so its check prints the error message instead of ok.
        for (String formula : new String[]{"MBR:[L] = MBR:[R] - MBR:[C]", "MBR:[L] = IF(MBR:[R] > 0, @Round(MBR:[R] * 1.1, 2), null)",
                "MBR:[L] = MBR:[F`SumRange`1](MBR:[R], Entity:dimmember)", "MBR:[L] = MBR:[R] > 0"}) {
            RuleDto rule = formulaRule(formula);
            Environment env = ruleEnvironment(modelCache, rule);
            // The cast holds because each formula parses to a binary assignment whose left side is
            // a member expression.
            BinaryExpr expr = (BinaryExpr) ExpressionBridgeReflector.parse(formula);
            PanelEnvironment panelEnv = new PanelEnvironment();
            panelEnv.setModelCache(modelCache);
            panelEnv.setRuleDto(rule);
            // The panel gets the same function map as the MDX environment, so F`SumRange`1
            // resolves the same way in both outputs.
            panelEnv.setFunctionMap(env.getFunctionMap());
            String check = "ok";
            // doCheck reports a rejected formula by throwing. The message replaces ok, and the
            // loop goes on to print the MDX and panel text anyway.
            try {
                expr.doCheck(new CheckEnvironment(modelCache, rule));
            } catch (RuntimeException e) {
                check = e.getMessage();
            }
            // The left side is written as a target (toLeftMdx) and the right side as a value
            // (toMdx). The panel pieces are joined with no separator.
            System.out.println("rule " + formula + "\n  MDX " + ((MdxMemberExpr) expr.getLeft()).toLeftMdx(env) + " = "
                    + expr.getRight().toMdx(env) + "\n  panel " + expr.getRight().toPanel(panelEnv).stream()
                    .map(ExprPanel::getShowString).collect(Collectors.joining()) + "\n  check " + check);
        }
    }

    /** A rule of dataset 10 into Profit/Money: items R (Revenue) and C (Cost), F`SumRange`1 selecting E1,E2. */
    public static RuleDto formulaRule(String formula) {
        // The rule has no formula of its own. Callers get it through setFormulaString, so one
        // template serves every formula in ruleFormulas.
        RuleDto rule = SerializationUtils.fromJsonString("{\"id\":2,\"number\":\"R2\",\"dataSetId\":10,\"bizCtrlRangeId\":100,"
                + "\"mainDimensionId\":1002,\"leftMembers\":{\"Account\":[\"Profit\"],\"Metric\":[\"Money\"]},\"ruleRightItemDto\":["
                + "{\"memberKey\":\"R\",\"dataSetId\":10,\"formulaMemberList\":[{\"dimNumber\":\"Account\",\"number\":\"Revenue\",\"name\":\"Revenue\"}]},"
                + "{\"memberKey\":\"C\",\"dataSetId\":10,\"formulaMemberList\":[{\"dimNumber\":\"Account\",\"number\":\"Cost\",\"name\":\"Cost\"}]}],"
                + "\"functions\":[{\"functionKey\":\"F`SumRange`1\",\"functionName\":\"SumRange\",\"allVals\":{\"dimmember\":\"E1,E2\"}}]}", RuleDto.class);
        rule.setFormulaString(formula);
        return rule;
    }

    /** The environment of a rule's MDX, set as the rule run sets it (calculated dimension Account). */
    public static Environment ruleEnvironment(IModelCacheHelper modelCache, RuleDto rule) {
        Environment env = new Environment();
        env.setBizModelId(rule.getDataSetId());
        env.setCalcDimNumber("Account");
        env.setModelCache(modelCache);
        env.setRuleDto(rule);
        // mainDimensionId 1002 resolves to Account through the ids that dim gives out.
        env.setMainDimNumber(modelCache.getDimension(rule.getMainDimensionId()).getNumber());
        env.setLeftReturnType(FunReturnType.Numeric);
        env.setLeftMembers(rule.getLeftMembers());
        // Both maps are keyed by their item or function key. toMap throws on a duplicate key, and
        // the rule must carry a non-null functions list.
        env.setRuleRightItemDtoMap(rule.getRuleRightItemDto().stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v)));
        env.setFunctionMap(rule.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v)));
        return env;
    }

    /**
     * The rule behind the cell E1 Profit FY2024.Q1 (R1 of olapJobs, computed) with its left and
     * right values; then the batches of a run of T1 (Cost = Revenue * 0.6) traced to T2, which
     * reads the Cost of the quarter before (Headcount = Cost / 1000).
     */
    static void showAndTraceRules(IModelCacheHelper modelCache) {
        // This is the cell R1 computed in olapJobs. The printout should show Profit 70 with R
        // (Revenue) = 100 and C (Cost) = 30.
        ReportShowBizRuleBo bo = ShowBizRuleUtils.getReportShowBizRuleBo(cellMembers("E1", "Profit"), MODEL_ID, null);
        System.out.println("cell E1 Profit FY2024.Q1: rule " + bo.getNumber() + " (" + bo.getFormulaString() + ") = " + bo.getLeftMember().getValue()
                + bo.getRightMembers().stream().map(item -> ", " + item.getMemberKey() + " (" + item.getDimNumberToMemberNumber().get("Account")
                + ") = " + item.getValue()).collect(Collectors.joining()));
        // T1's successors '822' points at T2's id. T1 writes Cost for FY2025.Q2 and Q3. T2, offset
        // -1, reads Cost of the quarter before its FY2025.Q3 and Q4 targets, which are exactly the
        // cells T1 writes. That overlap is what the trace follows from T1 to T2.
        RuleDto t1 = JSON.parseObject("{id:821,modelId:1,number:'T1',dataSetId:10,mainDimensionId:1002,successors:'822',formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money'],BudgetPeriod:['FY2025.Q2','FY2025.Q3']},"
                + "ruleRightItemDto:[{memberKey:'R',dataSetId:10,refMemberMap:{Account:['Revenue']}}],rightMembers:{R:{Account:['Revenue']}}}", RuleDto.class);
        RuleDto t2 = JSON.parseObject("{id:822,modelId:1,number:'T2',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[C]/1000',offsetMap:{C:-1},"
                + "leftMembers:{Account:['Headcount'],Metric:['Money'],BudgetPeriod:['FY2025.Q3','FY2025.Q4']},"
                + "ruleRightItemDto:[{memberKey:'C',dataSetId:10,periodOffset:-1,refMemberMap:{Account:['Cost']}}],rightMembers:{C:{Account:['Cost']}}}", RuleDto.class);
        Map<String, String> cost = cellMembers("E1", "Cost");
        // The period is a comma list, which scope splits into the two quarters.
        cost.put("BudgetPeriod", "FY2025.Q2,FY2025.Q3");
        // The trace starts from T1 over the Cost scope, with both rules as the candidate rules.
        RuleTraceHelper.RuleTraceContext ctx = new RuleTraceHelper.RuleTraceContext(scope(cost), Arrays.asList(t1, t2), new RuleBo(t1), modelCache);
        ctx.setViewMap(new HashMap<>());
        ctx.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        ctx.setRuleBpMin(LocalDate.now().getYear() - 2025);
        RuleTraceHelper.findExecuteRules(ctx);
        // Each batch lists its nodes in run order, each with the periods its request covers.
        ctx.getRowRuleList().forEach(batch -> System.out.println("trace batch: " + batch.stream().map(node -> node.getRuleDto().getNumber()
                + " at " + node.getCalcRequest().getMemberInfo().get("BudgetPeriod")).collect(Collectors.joining(", then "))));
    }

    /** The members of a cell at FY2024.Q1, version V1, CNY, Budget, EntityInput, CurrentPeriod, Money. */
    public static Map<String, String> cellMembers(String entity, String account) {
        // A LinkedHashMap keeps the dimensions in dataset order. dims and numbers are parallel
        // arrays, so both must stay the same length and in matching order.
        Map<String, String> members = new LinkedHashMap<>();
        String[] numbers = {entity, account, "FY2024.Q1", "V1", "CNY", "Budget", "EntityInput", "CurrentPeriod", "Money"};
        String[] dims = {"Entity", "Account", "BudgetPeriod", "Version", "Currency", "DataType", "AuditTrail", "ChangeType", "Metric"};
        for (int i = 0; i < dims.length; i++) {
            members.put(dims[i], numbers[i]);
        }
        return members;
    }

    /** The members as a scope: each comma-separated list of numbers as a set. */
    public static Map<String, Set<String>> scope(Map<String, String> members) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        // split(",") turns "E1,EG" into {E1, EG}, and a number with no comma into a one-member
        // set. The LinkedHashSet drops duplicates and keeps first-seen order.
        members.forEach((dim, numbers) -> scope.put(dim, new LinkedHashSet<>(Arrays.asList(numbers.split(",")))));
        return scope;
    }

    private static void printCell(String label, BGCell cell) {
        // A dimension missing from the cell's map prints as null.
        System.out.println(label + ": " + cell.getMemberMap().get("Entity") + " " + cell.getMemberMap().get("Account") + " "
                + cell.getMemberMap().get("BudgetPeriod") + " = " + cell.getValue());
    }

    /** Cube requests from model members: a query (leaf members only), a save request, and a rejected query. */
    static void buildRequests() {
        SelectCommandInfo command = new SelectCommandInfo();
        // The filter narrows the query to E2 and to Profit and Revenue.
        command.getFilter().add(new DimensionFilterItem("Entity", Arrays.asList("E2")));
        command.getFilter().add(new DimensionFilterItem("Account", Arrays.asList("Profit", "Revenue")));
        // Passing true keeps leaf members only, so the parent Profit is not listed as itself. Only
        // the first query of the request is printed.
        for (kd.epm.eb.common.model.Dimension d : KDOlapRequestUtils.of(MODEL_ID, DATASET_ID, command, true).getOlapQuery().getQueries().get(0).getDimensions()) {
            System.out.println("query " + d.getNumber() + ": " + d.getMembers().stream().map(kd.epm.eb.common.model.Member::getLongNumber).collect(Collectors.joining(",")));
        }
        // An empty cell list still yields a request whose dimensions are printed.
        System.out.println("save request dimensions: " + String.join(",", KDOlapRequestUtils.of(0L, MODEL_ID, BUS_MODEL_ID, DATASET_ID, new ArrayList<>()).getOlapData().getDimensions()));
        // The unknown member Nope is added to the same command, which still carries the earlier
        // filters, so building the query should throw KDBizException.
        command.getFilter().add(new DimensionFilterItem("Account", Arrays.asList("Nope")));
        try {
            KDOlapRequestUtils.of(MODEL_ID, DATASET_ID, command);
        } catch (KDBizException e) {
            System.out.println("query rejected: " + e.getMessage());
        }
    }

    /** A member plugin under EPM_EB_MEMBER_EXT: it rejects changing E1 and converts an imported extension field. */
    static void memberPlugins() {
        // The plugin is registered under the name the member SDK looks up. valid throws only when
        // an existing E1 is updated. cellToDbValue upper-cases every cell value and throws on a
        // null one.
        PluginProxyHelper.register("EPM_EB_MEMBER_EXT", new IEbMemberExtService() {
            @Override
            public void valid(Long modelId, String modelNumber, String dimNumber, Long viewId, DynamicObject member, boolean update) {
                if (update && "E1".equals(member.getString("number"))) {
                    throw new KDBizException("E1 is locked");
                }
            }

            @Override
            public Object cellToDbValue(Long modelId, String modelNumber, String dimNumber, Long viewId, String memberNumber, String fieldKey, String cellValue) {
                return cellValue.toUpperCase();
            }
        });
        PluginProxyHelper<IEbMemberExtService> plugins = EbMemberOlapSdkHelper.getMemberExtPluginProxyHelper();
        // This is E1 as storeModel saved it. The conversion below writes onto this row.
        DynamicObject e1 = QueryServiceHelper.queryOne("eb_member", "id,number,name", new QFilter("number", "=", "E1").toArray());
        try {
            // update is true, so the plugin throws "E1 is locked" and the catch prints it.
            EbMemberOlapSdkHelper.valid(plugins, MODEL_ID, "M1", "Entity", null, e1, true);
        } catch (KDBizException e) {
            System.out.println("plugin check: " + e.getMessage());
        }
        MemberExcelVO vo = new MemberExcelVO();
        vo.setNumber("E1");
        vo.setExtFieldMap(Collections.singletonMap("remark", "north"));
        // The extension field remark = "north" goes through the plugin's cellToDbValue, so e1
        // should print NORTH.
        EbMemberOlapSdkHelper.cellToDbValue(plugins, MODEL_ID, "M1", "Entity", null, vo, e1);
        System.out.println("plugin field: E1 remark = " + e1.get("remark"));
    }

    /** Imported Entity rows judged new or changed, in the dimension and in view 3001. */
    static void importMembers(IModelCacheHelper modelCache) {
        SaveMemberContext context = new SaveMemberContext(modelCache, "Entity", "eb_member", "eb_member", ENTITY_VIEW_ID);
        MemberVoUtils utils = context.getVoUtils();
        // Each row is a number and the aggregation text handed to transAggoprt. E9 is stored
        // nowhere. E1 is in both the dimension and the view. EG is in the dimension but not in
        // view 3001.
        for (String[] cells : new String[][]{{"E9", "+"}, {"E1", "减"}, {"EG", ""}}) {
            MemberExcelVO vo = new MemberExcelVO();
            vo.setNumber(cells[0]);
            vo.setName(cells[0]);
            vo.transAggoprt(cells[1], context);
            // A null view id looks in the dimension's own tree. The next line looks in view 3001,
            // so EG should be old in the dimension but new in the view.
            vo.checkAddNewOrUpdate(utils, utils.getMember(null, cells[0]));
            vo.checkAddNewOrUpdateByView(utils, utils.getMember(context.getViewId(), cells[0]));
            System.out.println("import " + cells[0] + " (" + vo.getAggoprt() + "): new " + vo.isAddNew() + ", changed " + vo.isUpdate()
                    + "; in view: new " + vo.isAddNewView() + ", changed " + vo.isUpdateView());
        }
    }

    /** A failed rule run in the log is sent again to the rule service, and its log marked. */
    static void retryFailedRuleRun(IModelCacheHelper modelCache) {
        RuleExecutionService ruleService = new RuleExecutionService();
        // The retry reaches the rule service by this name, and getRequests later shows what it was
        // sent.
        DispatchServiceHelper.register("RuleExecutionService", ruleService);
        // The log row starts at retrynumber 0 with status FAIL. Its detail row points back through
        // logid 9001 and carries the data scope as JSON.
        SaveServiceHelper.save(new DynamicObject[]{
                row("eb_rule_instance_log", "id", 9001L, "model", MODEL_ID, "executestatus", "FAIL", "createtime", new Date(), "traceid", "T1", "retrynumber", 0),
                row("eb_rule_inst_detail_log", "id", 9002L, "logid", 9001L, "pushstatus", "FAIL", "datascope", JSON.toJSONString(scope(cellMembers("E1", "Revenue"))))});
        RuleRetryService.getInstance().retryErrorCalc(MODEL_ID, modelCache);
        QFilter byId = new QFilter("id", "=", 9001L);
        // The retry may finish after retryErrorCalc returns. The loop polls up to 100 times, 50 ms
        // apart (about 5 s), until retrynumber leaves 0, and then reads the log whatever the
        // result.
        for (int i = 0; i < 100 && QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber", byId.toArray()).getInt("retrynumber") == 0; i++) {
            LockSupport.parkNanos(50_000_000L);
        }
        DynamicObject log = QueryServiceHelper.queryOne("eb_rule_instance_log", "retrynumber,retrystatus", byId.toArray());
        // get(0) needs at least one request to have reached the rule service.
        System.out.println("retry: log 9001 retried " + log.getInt("retrynumber") + " time(s), " + log.getString("retrystatus")
                + "; rule chain sent with " + ruleService.getRequests().get(0).getCells().size() + " cell(s)");
    }

    /**
     * Model 1 ("M1") with dataset 10 ("DS1") of business model 100, nine dimensions, a view 3001 of
     * Entity used by business model 100, and parameter BG094 (round rule results) on. Members are
     * "number,parent[,aggoprt,datatype,decimalnum,dataset]"; ids are fixed, so storing again
     * changes nothing.
     */
    public static void storeModel() {
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(row("eb_model", "id", MODEL_ID, "number", "M1", "name", "Model 1"));
        // The member strings are "number,parent[,aggoprt,datatype,decimalnum,dataset]". An empty
        // field is stored as null, so "Entity," is the root. The fourth argument is the
        // dimension's none-member number, or null.
        dim(rows, 1, "Entity", null, "Entity,", "EG,Entity", "E1,EG", "E2,EG", "E3,Entity");
        // Account members carry dataset 10 in their sixth field. Cost and Headcount carry aggoprt
        // values of their own.
        dim(rows, 2, "Account", null, "Account,,,,,10", "Profit,Account,,,,10", "Revenue,Profit,,,,10",
                "Cost,Profit,-,,,10", "Headcount,Account,~,,,10");
        dim(rows, 3, "BudgetPeriod", null, "BudgetPeriod,", "FY2024,BudgetPeriod", "FY2024.Q1,FY2024", "FY2024.Q2,FY2024",
                "FY2024.Q3,FY2024", "FY2024.Q4,FY2024", "FY2025,BudgetPeriod", "FY2025.Q1,FY2025", "FY2025.Q2,FY2025",
                "FY2025.Q3,FY2025", "FY2025.Q4,FY2025");
        dim(rows, 4, "Version", "V1", "Version,", "V1,Version", "V2,Version");
        dim(rows, 5, "Currency", "DC", "Currency,", "DC,Currency", "CNY,Currency", "USD,Currency");
        dim(rows, 6, "DataType", "Budget", "DataType,", "Budget,DataType", "Actual,DataType");
        dim(rows, 7, "AuditTrail", "EntityInput", "AuditTrail,", "EntityInput,AuditTrail", "Adjust,AuditTrail");
        dim(rows, 8, "ChangeType", "CurrentPeriod", "ChangeType,", "CurrentPeriod,ChangeType", "Opening,ChangeType");
        dim(rows, 9, "Metric", null, "Metric,", "Money,Metric,,1,2", "Rate,Metric,~,3,4");
        // Dimension 1001 is Entity (seq 1). Business model 100 uses this view, so view-aware
        // lookups for dataset 10 go through it.
        rows.add(row("eb_dimensionview", "id", ENTITY_VIEW_ID, "model", MODEL_ID, "dimension", 1001L, "number", "EV1",
                "name", "Entity view", "busmodel", BUS_MODEL_ID));
        // The view's tree differs from the dimension's: E2 sits under E3, EX exists only here, and
        // EG is absent.
        String[] viewMembers = {"Entity,", "E1,Entity", "E3,Entity", "E2,E3", "EX,Entity"};
        for (int i = 0; i < viewMembers.length; i++) {
            // The -1 limit keeps the empty trailing field, so the root gets parent "" here. dim,
            // by contrast, stores null for the root.
            String[] f = viewMembers[i].split(",", -1);
            rows.add(row("eb_viewmember", "id", ENTITY_VIEW_ID * 10 + i, "model", MODEL_ID, "view", ENTITY_VIEW_ID,
                    "number", f[0], "name", f[0], "parent", f[1], "dseq", i));
        }
        // The dimension list matches the order of cellMembers. That is the dataset order the cache
        // reports.
        rows.add(row("eb_dataset", "id", DATASET_ID, "model", MODEL_ID, "number", "DS1", "name", "Dataset 1", "busmodel", BUS_MODEL_ID,
                "dimensions", "Entity,Account,BudgetPeriod,Version,Currency,DataType,AuditTrail,ChangeType,Metric"));
        rows.add(row("eb_global_param", "id", 1L, "model", MODEL_ID, "number", "BG094", "value", "true"));
        // All rows are saved in one call. Their ids are fixed, so running again saves the same
        // rows.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Dimension 1000+seq and its members 10000+100*seq+i, in the given order. */
    private static void dim(List<DynamicObject> rows, int seq, String number, String noneNumber, String... members) {
        // Member ids are 10000+100*seq+i, so Revenue (seq 2, index 2) gets 10202. A dimension with
        // more than 100 members would reach the next dimension's ids.
        long dimId = 1000L + seq;
        rows.add(row("eb_dimension", "id", dimId, "model", MODEL_ID, "number", number, "name", number,
                "shortnumber", "BudgetPeriod".equals(number) ? "BP" : number, "nonenumber", noneNumber));
        String[] keys = {"number", "parent", "aggoprt", "datatype", "decimalnum", "dataset"};
        for (int i = 0; i < members.length; i++) {
            DynamicObject member = row("eb_member", "id", 10000L + 100L * seq + i, "model", MODEL_ID, "dimension", dimId, "dseq", i);
            // A member string may hold at most six fields. A seventh has no key and throws
            // ArrayIndexOutOfBoundsException.
            String[] f = members[i].split(",", -1);
            for (int k = 0; k < f.length; k++) {
                member.set(keys[k], f[k].isEmpty() ? null : f[k]);
            }
            // The name always copies the number.
            member.set("name", f[0]);
            rows.add(member);
        }
    }

    public static DynamicObject row(String entity, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entity);
        // Arguments alternate field name, value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }
}
