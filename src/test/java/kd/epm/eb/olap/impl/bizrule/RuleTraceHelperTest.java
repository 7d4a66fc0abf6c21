/*
 * Runs RuleTraceHelper.findExecuteRules from a start rule T1 (id 821) whose successor T2 (id 822)
 * reads T1's Cost at a period offset, then checks the batches it lays out in getRowRuleList. Each
 * node prints as its rule id, which carries the period it runs for, followed by the BudgetPeriod
 * members of its calculation request. The start range is always the Cost of E1 and E2 in the given
 * periods, and a year window set by ruleBpMin and ruleBpMax limits which periods are traced. Rules
 * are written as lenient fastjson text on dataset 10.
 */
package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

class RuleTraceHelperTest {

    /** T1 writes Cost from Revenue; T2 writes Headcount from the Cost of the quarter before. */
    @Test
    void tracesTheRuleReadingTheStartRuleIntoEachBatch() {
        RuleDto t1 = rule("{id:821,number:'T1',successors:'822',formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money'],BudgetPeriod:['FY2025.Q2','FY2025.Q3']}}", "R", "Revenue");
        RuleDto t2 = rule("{id:822,number:'T2',formulaString:'MBR:[L]=MBR:[C]/1000',offsetMap:{C:-1},"
                + "leftMembers:{Account:['Headcount'],Metric:['Money'],BudgetPeriod:['FY2025.Q3','FY2025.Q4']}}", "C", "Cost");
        // The -1 offset is given both in offsetMap and on the right item, and the tests keep the
        // two equal.
        t2.getRuleRightItemDto().get(0).setPeriodOffset(-1);
        // every year of the model, whatever the current year
        RuleTraceHelper.RuleTraceContext ctx = context("FY2025.Q2,FY2025.Q3", 100, t1, t2);
        RuleTraceHelper.findExecuteRules(ctx);
        // There is one batch per quarter: T1 at a quarter sits with T2 one quarter later, because
        // T2 reads the Cost of the quarter before. The last batch holds T1 alone.
        assertEquals("[[821_FY2025.Q2 [FY2025.Q2], 822_FY2025.Q2 [FY2025.Q3]], [821_FY2025.Q3 [FY2025.Q3], 822_FY2025.Q3 [FY2025.Q4]], "
                + "[821_FY2025.Q4 [FY2025.Q4]]]", batches(ctx));
    }

    /** T2 now writes Headcount from the Cost of the quarter after: later periods come first, and only years in the window. */
    @Test
    void positiveOffsetsTraceLaterPeriodsFirstWithinTheYearWindow() {
        RuleDto t1 = rule("{id:821,number:'T1',successors:'822',formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']}}", "R", "Revenue");
        RuleDto t2 = rule("{id:822,number:'T2',formulaString:'MBR:[L]=MBR:[C]/1000',offsetMap:{C:1},"
                + "leftMembers:{Account:['Headcount'],Metric:['Money'],BudgetPeriod:['FY2025.Q1','FY2025.Q2']}}", "C", "Cost");
        t2.getRuleRightItemDto().get(0).setPeriodOffset(1);
        // This counts the years from the quarters' year up to now. As ruleBpMin it pulls the
        // window's start back to that year, and its negation as ruleBpMax pulls the end to the
        // same year, so the window is that one year.
        int yearsTo2025 = LocalDate.now().getYear() - 2025;
        RuleTraceHelper.RuleTraceContext ctx = context("FY2024.Q4,FY2025.Q1", yearsTo2025, t1, t2);
        ctx.setRuleBpMax(-yearsTo2025);
        RuleTraceHelper.findExecuteRules(ctx);
        // T2 at Q1 reads the Cost of Q2, so T1 at Q2 and T2 at Q1 share the first batch and T1 at
        // Q1 follows. The Q4 of the year before lies outside the window and gets no batch.
        assertEquals("[[821_FY2025.Q2 [FY2025.Q2], 822_FY2025.Q2 [FY2025.Q1]], [821_FY2025.Q1 [FY2025.Q1]]]", batches(ctx));
    }

    /** T2 names no BudgetPeriod on its left: it is traced over the quarters of the year window. */
    @Test
    void anOffsetRuleWithAnOpenPeriodTracesTheQuartersOfTheYearWindow() {
        RuleDto t1 = rule("{id:821,number:'T1',successors:'822',formulaString:'MBR:[L]=MBR:[R]*0.3',"
                + "leftMembers:{Account:['Cost'],Metric:['Money'],BudgetPeriod:['FY2025.Q1','FY2025.Q2']}}", "R", "Revenue");
        RuleDto t2 = rule("{id:822,number:'T2',formulaString:'MBR:[L]=MBR:[C]*2',offsetMap:{C:-1},"
                + "leftMembers:{Account:['Headcount'],Metric:['Money']}}", "C", "Cost");
        t2.getRuleRightItemDto().get(0).setPeriodOffset(-1);
        int yearsTo2025 = LocalDate.now().getYear() - 2025;
        RuleTraceHelper.RuleTraceContext ctx = context("FY2025.Q1,FY2025.Q2", yearsTo2025, t1, t2);
        ctx.setRuleBpMax(-yearsTo2025);
        RuleTraceHelper.findExecuteRules(ctx);
        // With no BudgetPeriod of its own, T2 runs one quarter after each T1 across the four
        // quarters of the window. After Q4, T2 would fall into the next year, outside the window,
        // so the last batch holds T1 alone.
        assertEquals("[[821_FY2025.Q1 [FY2025.Q1], 822_FY2025.Q1 [FY2025.Q2]], [821_FY2025.Q2 [FY2025.Q2], 822_FY2025.Q2 [FY2025.Q3]], "
                + "[821_FY2025.Q3 [FY2025.Q3], 822_FY2025.Q3 [FY2025.Q4]], [821_FY2025.Q4 [FY2025.Q4]]]", batches(ctx));
    }

    /** Predecessors naming Entity on their right page add their left entities to the start range; an open left adds none. */
    @Test
    void predecessorsWidenTheStartRangeByTheirLeftMembers() {
        RuleDto t1 = rule("{id:821,number:'T1',successors:'822',formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']}}", "R", "Revenue");
        RuleDto t2 = rule("{id:822,number:'T2',formulaString:'MBR:[L]=MBR:[C]/1000',offsetMap:{C:-1},"
                + "leftMembers:{Account:['Headcount'],Metric:['Money'],BudgetPeriod:['FY2025.Q3']}}", "C", "Cost");
        t2.getRuleRightItemDto().get(0).setPeriodOffset(-1);
        // Shared text for two predecessors of T1 that read Headcount of E1 on their right page. It
        // leaves leftMembers open so each rule can close it, and one of them adds an Entity first.
        String predecessor = "successors:'821',formulaString:'MBR:[L]=MBR:[P]',rightPageMembers:{P:{Entity:['E1']}},leftMembers:{Account:['Revenue'],Metric:['Money']";
        RuleDto open = rule("{id:819," + predecessor + "}}", "P", "Headcount");
        RuleDto e3 = rule("{id:820," + predecessor + ",Entity:['E3']}}", "P", "Headcount");
        RuleTraceHelper.RuleTraceContext ctx = context("FY2025.Q2", 100, t1, t2, open, e3);
        RuleTraceHelper.findExecuteRules(ctx);
        // The start set {E1, E2} plus E3 from rule 820 gives [E1, E2, E3], and rule 819 adds
        // nothing. The TreeSet sorts the entities so the string comparison is stable.
        assertEquals("[E1, E2, E3]", new TreeSet<>(ctx.getRowRuleList().get(0).get(0).getCalcRequest().getMemberInfo().get("Entity")).toString());
    }

    /** Cost of E1 and E2 in the periods, years from (now - yearsBack) to (now + yearsBack) unless changed. */
    private static RuleTraceHelper.RuleTraceContext context(String periods, int yearsBack, RuleDto... rules) {
        Example.storeModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        Map<String, String> scope = Example.cellMembers("E1,E2", "Cost");
        scope.put("BudgetPeriod", periods);
        // The first rule given becomes the start rule.
        RuleTraceHelper.RuleTraceContext ctx = new RuleTraceHelper.RuleTraceContext(Example.scope(scope), Arrays.asList(rules), new RuleBo(rules[0]), modelCache);
        ctx.setViewMap(new HashMap<>());
        ctx.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        ctx.setRuleBpMin(yearsBack);
        ctx.setRuleBpMax(yearsBack);
        return ctx;
    }

    private static String batches(RuleTraceHelper.RuleTraceContext ctx) {
        // Prints the batches as a list of lists, with each node shown as its rule id followed by
        // its period list.
        return ctx.getRowRuleList().stream().map(batch -> batch.stream()
                .map(node -> node.getRuleId() + " " + node.getCalcRequest().getMemberInfo().get("BudgetPeriod"))
                .collect(Collectors.toList())).collect(Collectors.toList()).toString();
    }

    /** A rule of dataset 10 on Account with one right item reading the account. */
    private static RuleDto rule(String json, String itemKey, String account) {
        RuleDto rule = JSON.parseObject(json, RuleDto.class);
        rule.setModelId(Example.MODEL_ID);
        rule.setDataSetId(Example.DATASET_ID);
        rule.setMainDimensionId(1002L);
        // fastjson accepts the unquoted keys and single-quoted strings. The one right item reads
        // the given account under itemKey.
        rule.setRuleRightItemDto(JSON.parseArray("[{memberKey:'" + itemKey + "',dataSetId:10,refMemberMap:{Account:['" + account + "']}}]",
                RuleRightItemDto.class));
        // The rule's right members for itemKey are the same map object as the item's refMemberMap.
        rule.getRightMembers().put(itemKey, rule.getRuleRightItemDto().get(0).getRefMemberMap());
        return rule;
    }
}
