/*
 * Tests ShowBizRuleUtils, which, given a cell's member map and a model, finds the business rule
 * whose left side covers that cell. It returns the rule's number, the left value computed by the
 * rule, and each right item's value. Rules are stored as eb_bizrule rows whose ruledto is a JSON
 * string, and cell values are saved through OlapManager.saveList before the lookup.
 * getMockFormulaString is also checked: it reduces a formula to the part that holds one item. A
 * non-null AnalysisContext changes which dataset rows the item values are read from.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Cells in USD at FY2024.Q1. The rule gives 2 * Revenue - Cost = 170, not the stored sum 70, so the left value is computed by the rule. */
class ShowBizRuleUtilsTest {

    /** Account Tax of dataset 11, stored before the model cache is built. */
    @BeforeAll
    static void model() {
        Example.storeModel();
        // Tax is put in dataset 11 while the S4 rule reads dataset 10, which is what the
        // analysis-context test relies on to leave Tax out.
        SaveServiceHelper.save(new DynamicObject[]{Example.row("eb_member", "id", 10290L, "model", Example.MODEL_ID, "dimension", 1002L,
                "number", "Tax", "name", "Tax", "parent", "Account", "dseq", 9, "dataset", 11L)});
    }

    @Test
    void showsTheRuleAndValuesBehindAComputedCell() {
        Example.storeModel();
        // E1 in USD gets Revenue 100 and Cost 30, so the rule's left side is 2 × 100 − 30 = 170.
        OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, Arrays.asList(
                new BGCell(cell("Revenue"), new BigDecimal("100")), new BGCell(cell("Cost"), new BigDecimal("30")))));
        // The ruledto gives formula L = R × 2 − C on Profit/Money/USD. Item R refers to Revenue
        // and item C to Cost, both in dataset 10, with matching rightPageMembers per item key.
        DynamicObject row = Example.row("eb_bizrule", "id", 901L, "bizmodel", Example.BUS_MODEL_ID, "seq", 0,
                "ruledto", "{id:901,modelId:1,number:'S1',dataSetId:10,bizCtrlRangeId:100,mainDimensionId:1002,"
                + "formulaString:'MBR:[L]=MBR:[R]*2-MBR:[C]',leftMembers:{Account:['Profit'],Metric:['Money'],Currency:['USD']},"
                + "ruleRightItemDto:[{memberKey:'R',dataSetId:10,formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}},"
                + "{memberKey:'C',dataSetId:10,formulaMemberList:[{dimNumber:'Account',number:'Cost'}],refMemberMap:{Account:['Cost']}}],"
                + "rightPageMembers:{R:{Account:['Revenue']},C:{Account:['Cost']}}}");
        SaveServiceHelper.save(new DynamicObject[]{row});

        // A null analysis context means item values are read straight from the dataset.
        ReportShowBizRuleBo bo = ShowBizRuleUtils.getReportShowBizRuleBo(cell("Profit"), Example.MODEL_ID, null);
        assertEquals("S1", bo.getNumber());
        // stripTrailingZeros plus toPlainString makes a result such as 170.00 compare as "170".
        assertEquals("170", ((BigDecimal) bo.getLeftMember().getValue()).stripTrailingZeros().toPlainString());
        List<String> right = bo.getRightMembers().stream().map(item -> item.getDimNumberToMemberNumber().get("Account") + "="
                + ((BigDecimal) item.getValue()).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        // Right items come back in ruledto order, R before C, each as its Account member and
        // value.
        assertEquals(Arrays.asList("Revenue=100", "Cost=30"), right);
    }

    /** S2 (any cell) on Revenue in CNY, S3 (leaf cells) on Revenue in DC. */
    @Test
    void noRuleShownForAnUnsetPeriodOrALeafRuleOnAViewOnlyMember() {
        Example.storeModel();
        // S2 has no leafFeature, so it applies to any cell in CNY, while S3 applies to leaf cells
        // in DC. Both put Revenue on the left.
        SaveServiceHelper.save(new DynamicObject[]{rule(902L, "S2", "CNY", null), rule(903L, "S3", "DC", "LEAF")});
        Map<String, String> unset = cell("Revenue");
        unset.put("Currency", "CNY");
        // S2 would match Revenue in CNY, but with BudgetPeriod "_" no rule is shown.
        unset.put("BudgetPeriod", "_");
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(unset, Example.MODEL_ID, null));
        Map<String, String> dc = cell("Revenue");
        dc.put("Currency", "DC");
        // E1 Revenue in DC matches the leaf rule S3.
        assertEquals("S3", ShowBizRuleUtils.getReportShowBizRuleBo(dc, Example.MODEL_ID, null).getNumber());
        // Changing only the Entity to EX makes the same S3 lookup return null.
        dc.put("Entity", "EX");
        assertNull(ShowBizRuleUtils.getReportShowBizRuleBo(dc, Example.MODEL_ID, null));
    }

    /** An item's value is shown through the smallest part of the formula that holds it, here the Concat's second side. */
    @Test
    void itemIsShownThroughTheSmallestPartHoldingIt() {
        // The left side is kept and the right side is cut down to the Concat call holding R. The
        // IF, its comparison and the other branches are dropped, and spaces appear around "=".
        assertEquals("MBR:[L] = MBR:[F`Concat`1]('a',MBR:[R])",
                ShowBizRuleUtils.getMockFormulaString("MBR:[L]=IF(MBR:[F`Concat`1]('a',MBR:[R])='a5',MBR:[C],0)", "R"));
    }

    /** Under an analysis context, item R of S4 (Headcount in USD = R) names Revenue and Tax: only Revenue is read from dataset 10. */
    @Test
    void analysisContextReadsOnlyTheItemAccountsOfItsDataset() {
        // This row ties the model, canvas 7, box 8 and the dataset to analysis cube 5 at seq 1.
        // The AnalysisContext built below uses the same four numbers.
        SaveServiceHelper.save(new DynamicObject[]{Example.row("eb_analysiscanvasdataset", "model", Example.MODEL_ID, "canvas", 7L,
                        "box", 8L, "dataset", Example.DATASET_ID, "analysiscube", 5L, "seq", 1),
                Example.row("eb_bizrule", "id", 904L, "bizmodel", Example.BUS_MODEL_ID, "seq", 2, "ruledto", "{id:904,modelId:1,number:'S4',"
                        + "dataSetId:10,bizCtrlRangeId:100,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[R]',leftMembers:{Account:['Headcount'],"
                        + "Currency:['USD']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,refMemberMap:{Account:['Revenue','Tax']}}]}")});
        // Revenue 100 and Tax 40 are both saved; the item value of 100 rather than 140 shows Tax
        // was not read.
        OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, Arrays.asList(
                new BGCell(cell("Revenue"), new BigDecimal("100")), new BGCell(cell("Tax"), new BigDecimal("40")))));
        ReportShowBizRuleBo bo = ShowBizRuleUtils.getReportShowBizRuleBo(cell("Headcount"), Example.MODEL_ID, new AnalysisContext(5L, 7L, 8L, 1));
        assertEquals("S4", bo.getNumber());
        assertEquals("100", ((BigDecimal) bo.getRightMembers().get(0).getValue()).stripTrailingZeros().toPlainString());
    }

    /**
     * Builds an eb_bizrule row whose rule writes Revenue = Cost × 2 in the given currency. When
     * leafFeature is null, that key is left out of the JSON entirely.
     */
    private static DynamicObject rule(long id, String number, String currency, String leafFeature) {
        return Example.row("eb_bizrule", "id", id, "bizmodel", Example.BUS_MODEL_ID, "seq", 1,
                "ruledto", "{id:" + id + ",modelId:1,number:'" + number + "',dataSetId:10,bizCtrlRangeId:100,mainDimensionId:1002,"
                + (leafFeature == null ? "" : "leafFeature:'" + leafFeature + "',") + "formulaString:'MBR:[L]=MBR:[C]*2',"
                + "leftMembers:{Account:['Revenue'],Metric:['Money'],Currency:['" + currency + "']},ruleRightItemDto:[{memberKey:'C',"
                + "dataSetId:10,formulaMemberList:[{dimNumber:'Account',number:'Cost'}],refMemberMap:{Account:['Cost']}}],"
                + "rightPageMembers:{C:{Account:['Cost']}}}");
    }

    /**
     * Returns E1's member map with Currency set to USD; tests mutate the map afterwards, so each
     * call builds a new one.
     */
    private static Map<String, String> cell(String account) {
        Map<String, String> cell = Example.cellMembers("E1", account);
        cell.put("Currency", "USD");
        return cell;
    }
}
