/*
 * Tests the rule calculation and save templates, using one RuleDto built in code (id 7, number R7)
 * that writes Cost from item k1, which is Revenue unless another account is given. calc runs
 * CalcBizTemplate with change data returned, so its result lists only cells whose value changed.
 * stored then reads Cost back through OlapManager. CheckRuleSimpleUtils.check is tested for
 * whether a rule goes to OlapCalc or AlgoCalc, and RuleOptimizeUtil.getTemplateRowRelation for how
 * template row relations narrow a calculation range. The model is stored once for the class, and
 * each test works on its own entity, period or version cells.
 */
package kd.epm.eb.olap.service.biztemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.service.TemplateService;

class BizTemplateTest {

    @BeforeAll
    static void model() {
        Example.storeModel();
    }

    @Test
    void plainRuleRunsInCubeStore() {
        // Revenue 100 on E1 gives Cost 100 × 2 = 200 as the one changed cell.
        save("E1", "Revenue", "FY2024.Q1", 100);
        assertEquals(1, calc(rule("MBR:[L]=MBR:[k1]*2", null), "E1", "FY2024.Q1").size());
        assertEquals(200.0, stored("E1", "FY2024.Q1"));
    }

    @Test
    void ifRuleRunsInMdxEngineAndSavesOnlyChanges() {
        save("E2", "Revenue", "FY2024.Q1", 100);
        save("E2", "Revenue", "FY2024.Q2", 7);
        String formula = "MBR:[L]=IF(MBR:[k1]>50,MBR:[k1]*3,0)";
        // FY2024.Q1: 100 > 50, so Cost is 100 × 3 = 300; FY2024.Q2: 7 is not above 50, so Cost is
        // 0. That gives two changed cells.
        assertEquals(2, calc(rule(formula, null), "E2", "FY2024.Q1", "FY2024.Q2").size());
        assertEquals(300.0, stored("E2", "FY2024.Q1"));
        assertEquals(0.0, stored("E2", "FY2024.Q2"));
        // Running the same rule again yields values equal to those stored, so no cell counts as
        // changed.
        assertTrue(calc(rule(formula, null), "E2", "FY2024.Q1", "FY2024.Q2").isEmpty());
    }

    @Test
    void offsetRuleIsSplitPerPeriod() {
        save("E1", "Revenue", "FY2025.Q1", 100);
        save("E1", "Revenue", "FY2025.Q2", 7);
        // Offset −1 makes k1 read Revenue of the period before. Cost FY2025.Q2 = 2 × 100 = 200,
        // and Cost FY2025.Q3 = 2 × 7 = 14.
        RuleDto rule = rule("MBR:[L]=MBR:[k1]*2", -1);
        rule.getLeftMembers().put("BudgetPeriod", set("FY2025.Q2", "FY2025.Q3"));
        calc(rule, "E1", "FY2025.Q2", "FY2025.Q3");
        assertEquals(200.0, stored("E1", "FY2025.Q2"));
        assertEquals(14.0, stored("E1", "FY2025.Q3"));
    }

    /** With OLAP_CALC_OR_FILTER on, every split rule runs over all rows of the relation (its header row first), in version V2. */
    @Test
    void offsetRuleSplitUnderOrFilterKeepsEveryRelationRow() {
        // Turns the OLAP_CALC_OR_FILTER parameter on for this model; the finally block sets it
        // back to false so later tests run with it off.
        DynamicObject orFilter = Example.row("eb_global_param", "id", 2L, "model", Example.MODEL_ID, "number", "OLAP_CALC_OR_FILTER",
                "value", "true");
        SaveServiceHelper.save(new DynamicObject[]{orFilter});
        try {
            Map<String, String> revenue = cell("E1", "Revenue", "FY2025.Q1");
            revenue.put("Version", "V2");
            List<BGCell> cells = new ArrayList<>();
            for (String[] value : new String[][]{{"E1", "FY2025.Q1", "1"}, {"E1", "FY2025.Q2", "2"}, {"E2", "FY2025.Q1", "3"},
                    {"E2", "FY2025.Q2", "4"}}) {
                revenue.put("Entity", value[0]);
                revenue.put("BudgetPeriod", value[1]);
                // The map is copied for each cell because revenue keeps being changed in the loop.
                // Without the copy, all four cells would share the last member values.
                cells.add(new BGCell(new HashMap<>(revenue), Integer.valueOf(value[2])));
            }
            SaveBizTemplate.newInstance().doService(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, cells));
            // The same map now becomes the calculation scope: both entities, Cost, and the two
            // target periods as comma-separated lists.
            revenue.put("Entity", "E1,E2");
            revenue.put("Account", "Cost");
            revenue.put("BudgetPeriod", "FY2025.Q2,FY2025.Q3");
            RuleDto rule = rule("MBR:[L]=MBR:[k1]*2", -1);
            rule.getLeftMembers().put("BudgetPeriod", set("FY2025.Q2", "FY2025.Q3"));
            AlgoCalcRequest request = new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, new HashMap<>(), Example.scope(revenue),
                    new ArrayList<>(Collections.singletonList(rule)), new Options());
            request.setRowMemberRelDims(Collections.singletonList("Entity"));
            // The first row lists the relation's dimension, Entity; the rows after it are E1 and
            // E2.
            request.setRowMemberRelList(new ArrayList<>(Arrays.asList(new String[]{"Entity"}, new String[]{"E1"}, new String[]{"E2"})));
            CalcBizTemplate template = CalcBizTemplate.newInstance();
            template.setReturnChangeData(true);
            // Each target period doubles the previous quarter's Revenue. For E1 that gives 2 × 1 =
            // 2 and 2 × 2 = 4; for E2 it gives 2 × 3 = 6 and 2 × 4 = 8.
            assertEquals(set("E1 FY2025.Q2=2", "E1 FY2025.Q3=4", "E2 FY2025.Q2=6", "E2 FY2025.Q3=8"), template.doService(request).stream()
                    .map(c -> c.getMemberMap().get("Entity") + " " + c.getMemberMap().get("BudgetPeriod") + "=" + ((Number) c.getValue()).intValue())
                    .collect(Collectors.toSet()));
        } finally {
            orFilter.set("value", "false");
            SaveServiceHelper.save(new DynamicObject[]{orFilter});
        }
    }

    /** A one-period request fixes BudgetPeriod; the offset item still reads the quarter before. */
    @Test
    void offsetRuleRunsInMdxEngineForOnePeriod() {
        save("E2", "Revenue", "FY2024.Q3", 160);
        // Only FY2024.Q4 is calculated, yet k1 reads Revenue of FY2024.Q3. Since 160 > 100, Cost
        // becomes 160 − 100 = 60.
        calc(rule("MBR:[L]=IF(MBR:[k1]>100,MBR:[k1]-100,0)", -1), "E2", "FY2024.Q4");
        assertEquals(60.0, stored("E2", "FY2024.Q4"));
    }

    @Test
    void saveDropsReadOnlyCells() {
        // Marks Currency USD as read-only for this model. The finally block moves the row to model
        // 0 so it stops applying to later tests.
        DynamicObject readOnly = Example.row("eb_readonlymember", "model", Example.MODEL_ID, "dimension", "Currency", "member", "USD");
        SaveServiceHelper.save(new DynamicObject[]{readOnly});
        try {
            Map<String, String> usd = cell("E1", "Revenue", "FY2025.Q4");
            usd.put("Currency", "USD");
            SaveRequest request = new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                    Arrays.asList(new BGCell(cell("E1", "Revenue", "FY2025.Q4"), 5), new BGCell(usd, 6)));
            List<BGCell> saved = SaveBizTemplate.newInstance().doService(request);
            assertEquals(Collections.singletonList("DC=5"), saved.stream()
                    .map(c -> c.getMemberMap().get("Currency") + "=" + c.getValue()).collect(Collectors.toList()));
        } finally {
            readOnly.set("model", 0L);
            SaveServiceHelper.save(new DynamicObject[]{readOnly});
        }
    }

    @Test
    void checkSendsFunctionsToMdxEngine() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        // Plain arithmetic on one item checks as OlapCalc.
        assertEquals(CheckResult.OlapCalc, CheckRuleSimpleUtils.check(modelCache, rule("MBR:[L]=MBR:[k1]*2-1", null)));
        RuleDto withFunction = rule("MBR:[L]=MBR:[F`Max`1](MBR:[k1],0)", null);
        RuleFunction max = new RuleFunction();
        max.setFunctionKey("F`Max`1");
        // The function key matches the MBR:[F`Max`1] reference in the formula. Listing it among
        // the rule's functions is what moves the check to AlgoCalc.
        withFunction.getFunctions().add(max);
        assertEquals(CheckResult.AlgoCalc, CheckRuleSimpleUtils.check(modelCache, withFunction));
    }

    @Test
    void templateRowRelationsNarrowTheRange() {
        // The row-relation lookup reaches template 900 through this dispatch name.
        DispatchServiceHelper.register("TemplateService", new TemplateService());
        // Template 900 fixes Version V1 as its page member. Its area relates Entity and Account
        // with the rows E1,Cost, E2,Revenue and E3,Cost.
        SaveServiceHelper.save(new DynamicObject[]{
                Example.row("eb_template", "id", 900L, "model", Example.MODEL_ID, "pagemember", "Version:V1"),
                Example.row("eb_templatearea", "id", 901L, "template", 900L, "areaindex", 0, "floatonwhere", -1,
                        "reldims", "Entity,Account", "relrows", "E1,Cost;E2,Revenue;E3,Cost")});
        Map<String, Set<String>> calc = new HashMap<>();
        calc.put("Entity", set("E1", "E2"));
        calc.put("Account", set("Cost", "Revenue"));
        calc.put("Version", set("V1", "V2"));
        RuleDto rule = rule("MBR:[L]=MBR:[k1]*2", null);
        // The rule id maps to the set of templates whose row relations apply, here only 900.
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> pages = RuleOptimizeUtil.getTemplateRowRelation(
                Collections.singletonMap(rule.getId(), set(900L)), rule, calc, null, new HashMap<>(),
                ModelCacheContext.getOrCreate(Example.MODEL_ID), null);
        assertEquals(1, pages.size());
        // The calculation range allows V1 and V2, and the template's page member narrows it to V1.
        assertEquals(set("V1"), pages.get(0).getLeft().get("Version"));
        // E3,Cost is dropped because E3 is outside the range's Entity set; the header row
        // "Entity,Account" is kept along with the two remaining rows.
        assertEquals(set("Entity,Account", "E1,Cost", "E2,Revenue"),
                pages.get(0).getRight().stream().map(r -> String.join(",", r)).collect(Collectors.toSet()));
    }

    @Test
    void checkSendsNonLeafIfFunctionNamesAndOutsideAccountsToMdxEngine() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        RuleDto notLeaf = rule("MBR:[L]=MBR:[k1]*2", null);
        notLeaf.setLeafFeature(LeafFeature.NOTLEAF);
        RuleDto otherDataset = rule("MBR:[L]=MBR:[k1]*2", null);
        otherDataset.setDataSetId(11L);
        // A NOTLEAF rule, a Max written without MBR syntax, a lowercase if, and a rule in dataset
        // 11 must each check as AlgoCalc. The formula is shown if one fails.
        for (RuleDto rule : Arrays.asList(notLeaf, rule("MBR:[L]=Max(MBR:[k1],0)", null), rule("MBR:[L]=if(MBR:[k1]>0,1,0)", null), otherDataset)) {
            assertEquals(CheckResult.AlgoCalc, CheckRuleSimpleUtils.check(modelCache, rule), rule.getFormulaString());
        }
        // Once k1's right members are only the account Nope, the dataset-11 rule checks as
        // OlapCalc.
        otherDataset.getRightMembers().put("k1", Collections.singletonMap("Account", set("Nope")));
        assertEquals(CheckResult.OlapCalc, CheckRuleSimpleUtils.check(modelCache, otherDataset));
    }

    @Test
    void leafRuleOverParentMembersComputesNothing() {
        save("E1", "Revenue", "FY2024.Q4", 5);
        RuleDto withParent = rule("MBR:[L]=MBR:[k1]*2", null);
        // Adds EG to the LEAF rule's left entities; calculating on EG changes nothing, while the
        // same rule on E1 changes one cell.
        withParent.getLeftMembers().get("Entity").add("EG");
        assertTrue(calc(withParent, "EG", "FY2024.Q4").isEmpty());
        assertEquals(1, calc(rule("MBR:[L]=MBR:[k1]*2", null), "E1", "FY2024.Q4").size());
    }

    /** Cost = next quarter's Cost + 1: the later period runs first, so FY2025.Q1 sees the new FY2025.Q2. */
    @Test
    void positiveOffsetRunsLaterPeriodsFirst() {
        // Offset +1 reads next quarter's Cost. FY2025.Q2 = Q3's 10 + 1 = 11, and FY2025.Q1 then
        // reads the new Q2: 11 + 1 = 12.
        save("E2", "Cost", "FY2025.Q3", 10);
        calc(rule("MBR:[L]=MBR:[k1]+1", 1, "Cost"), "E2", "FY2025.Q1", "FY2025.Q2");
        assertEquals(11.0, stored("E2", "FY2025.Q2"));
        assertEquals(12.0, stored("E2", "FY2025.Q1"));
    }

    @Test
    void ruleUnderAnalysisContextWritesIntoSandbox() {
        save("E1", "Revenue", "FY2024.Q3", 100);
        save("E1", "Cost", "FY2024.Q3", 1);
        SaveServiceHelper.save(new DynamicObject[]{Example.row("eb_analysiscanvasdataset", "model", Example.MODEL_ID,
                "canvas", 7L, "box", 8L, "dataset", Example.DATASET_ID, "analysiscube", 5L, "seq", 1)});
        // The analysis context stays set for later calls until cleared, which the finally block
        // always does.
        OlapContext.setAnalysisContext(new AnalysisContext(5L, 7L, 8L, 1));
        try {
            calc(rule("MBR:[L]=MBR:[k1]*2", null), "E1", "FY2024.Q3");
            assertEquals(200.0, stored("E1", "FY2024.Q3"));
        } finally {
            OlapContext.clearAnalysisContext();
        }
        // Inside the context, Cost read back as 200. Outside it, the 1 saved before is still
        // stored, so the rule's write went only to the analysis sandbox.
        assertEquals(1.0, stored("E1", "FY2024.Q3"));
    }

    /** Cost (of E1 or E2 as the request says) = the formula over item k1, Revenue (or account) shifted by offset periods when given. */
    private static RuleDto rule(String formula, Integer offset) {
        return rule(formula, offset, "Revenue");
    }

    /**
     * Builds a LEAF rule on Cost of E1 and E2 in Money. Its item k1 names the same account in the
     * formula member list, ref member map, right members, right page members and union page right
     * members. An offset is stored both in offsetMap and as JSON in periodOffset, e.g. {"k1":-1}.
     */
    private static RuleDto rule(String formula, Integer offset, String account) {
        RuleDto rule = new RuleDto();
        rule.setId(7L);
        rule.setModelId(Example.MODEL_ID);
        rule.setNumber("R7");
        rule.setDataSetId(Example.DATASET_ID);
        rule.setMainDimensionId(1002L);
        rule.setFormulaString(formula);
        rule.setLeafFeature(LeafFeature.LEAF);
        rule.getLeftMembers().put("Entity", set("E1", "E2"));
        rule.getLeftMembers().put("Account", set("Cost"));
        rule.getLeftMembers().put("Metric", set("Money"));
        RuleRightItemDto item = new RuleRightItemDto();
        item.setMemberKey("k1");
        item.setDataSetId(Example.DATASET_ID);
        item.setPeriodOffset(offset);
        FormulaMemberDto revenue = new FormulaMemberDto();
        revenue.setDimNumber("Account");
        revenue.setNumber(account);
        item.getFormulaMemberList().add(revenue);
        item.getRefMemberMap().put("Account", set(account));
        rule.getRuleRightItemDto().add(item);
        rule.getRightMembers().put("k1", Collections.singletonMap("Account", set(account)));
        rule.getRightPageMembers().put("k1", Collections.singletonMap("Account", set(account)));
        rule.getUnionPageRightMembers().put("Account", set(account));
        if (offset != null) {
            rule.getOffsetMap().put("k1", offset);
            rule.setPeriodOffset("{\"k1\":" + offset + "}");
        }
        return rule;
    }

    /** Runs the rule on Cost of the entity and periods; returns the changed cells. */
    private static List<BGCell> calc(RuleDto rule, String entity, String... periods) {
        // The scope starts from a single Cost cell of the first period, and BudgetPeriod is then
        // replaced by all requested periods. At least one period must be passed.
        Map<String, Set<String>> scope = Example.scope(cell(entity, "Cost", periods[0]));
        scope.put("BudgetPeriod", set(periods));
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setReturnChangeData(true);
        return template.doService(new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, new HashMap<>(), scope,
                new ArrayList<>(Collections.singletonList(rule)), new Options()));
    }

    private static void save(String entity, String account, String period, Object value) {
        SaveBizTemplate.newInstance().doService(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                Collections.singletonList(new BGCell(cell(entity, account, period), value))));
    }

    private static double stored(String entity, String period) {
        List<BGCell> cells = OlapManager.getInstance().queryList(new QueryRequest(Example.MODEL_ID, Example.DATASET_ID,
                Example.scope(cell(entity, "Cost", period))));
        // Reads the first returned cell, so an empty query result makes this throw instead of
        // returning 0.
        return ((Number) cells.get(0).getValue()).doubleValue();
    }

    /**
     * Builds a cell in currency DC for the given entity, account and period.
     */
    private static Map<String, String> cell(String entity, String account, String period) {
        Map<String, String> cell = Example.cellMembers(entity, account);
        cell.put("BudgetPeriod", period);
        cell.put("Currency", "DC");
        return cell;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... items) {
        // LinkedHashSet keeps insertion order and stays mutable, which tests rely on when adding
        // EG to a rule's entities.
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
