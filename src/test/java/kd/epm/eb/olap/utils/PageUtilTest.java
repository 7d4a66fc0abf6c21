/*
 * Tests how PageUtil splits a rule's member scope into pages and narrows a rule's target range to
 * the entities that hold data. The scope helper builds a nine-dimension member map. That map
 * serves as a rule scope, and with one member per dimension it also serves as the address of a
 * cell to save. Each data test first calls Example.storeModel and then saves cells through
 * OlapManager. It then parses a RuleDto from fastjson text and passes it, with the model's cache
 * context, to a PageUtil method. The data tests write at different periods (FY2024.Q4, FY2024.Q3,
 * FY2025.Q1), so cells saved by one test stay outside the scope another test queries.
 */
package kd.epm.eb.olap.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Cells in USD at FY2024.Q3 and FY2024.Q4. */
class PageUtilTest {

    @Test
    void pagesKeepBudgetPeriodWholeAndStayWithinThePageSize() {
        // The scope has 4 entities × 3 accounts × 2 periods. The page size of 4 must hold all of
        // these without ever splitting the 2 periods.
        Map<String, Set<String>> scope = scope("E1,E2,E3,EG", "Revenue,Cost,Headcount", "FY2024.Q1,FY2024.Q2");
        List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(scope, 4);
        // Each page holds 2 periods × 2 entities × 1 account = 4 cells, which meets the limit of 4
        // while keeping both periods together. The 12 entity-account pairs, taken 2 per page, give
        // 6 pages.
        assertEquals("[2x2x1, 2x2x1, 2x2x1, 2x2x1, 2x2x1, 2x2x1]", pages.stream().map(page -> page.get("BudgetPeriod").size() + "x"
                + page.get("Entity").size() + "x" + page.get("Account").size()).collect(Collectors.toList()).toString());
        Set<String> entityAccounts = new HashSet<>();
        // Each entity and account are concatenated with no separator to form a pair key such as
        // "E1Revenue". This works because no two concatenations collide for these names.
        pages.forEach(page -> page.get("Entity").forEach(e -> page.get("Account").forEach(a -> entityAccounts.add(e + a))));
        // 12 distinct pairs spread over 6 pages of 2 pairs each means every pair is covered and
        // none appears twice.
        assertEquals(12, entityAccounts.size());
    }

    @Test
    void multiplyNarrowsTheRangeToEntitiesWithRightData() {
        Example.storeModel();
        Map<String, String> cell = new HashMap<>();
        // Every dimension here has one member, so taking each set's first member turns the scope
        // into the address of a single cell.
        scope("E1", "Revenue", "FY2024.Q4").forEach((dim, members) -> cell.put(dim, members.iterator().next()));
        OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                Collections.singletonList(new BGCell(cell, new BigDecimal("100")))));
        // The rule writes Cost (Metric Money) from Revenue read in the same dataset 10 under the
        // memberKey R. The keys are unquoted and the strings single-quoted, which the fastjson
        // parse accepts.
        RuleDto rule = JSON.parseObject("{id:841,modelId:1,number:'P1',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}}]}", RuleDto.class);

        Map<String, Set<String>> range = PageUtil.getOlapRelationPage(scope("E1,E2,E3", "Cost", "FY2024.Q4"), rule,
                ModelCacheContext.getOrCreate(Example.MODEL_ID), 0, new HashMap<>()).getLeft();
        // Only E1 holds Revenue at FY2024.Q4, so E2 and E3 drop out of the range.
        assertEquals(Collections.singleton("E1"), range.get("Entity"));
        // The Account keeps the left member Cost, not the Revenue that the right side reads.
        assertEquals(Collections.singleton("Cost"), range.get("Account"));
    }

    @Test
    void optRangeKeepsEntitiesWithRightData() {
        // At FY2024.Q3, E1 holds Revenue (the right side) and E2 holds Cost (the left side). E3
        // holds nothing.
        storeRevenueOfE1AndCostOfE2("FY2024.Q3");
        RuleDto rule = JSON.parseObject("{id:842,modelId:1,number:'P2',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}}]}", RuleDto.class);
        Map<String, Set<String>> range = PageUtil.getOlapOptRange(scope("E1,E2,E3", "Cost", "FY2024.Q3"), rule,
                ModelCacheContext.getOrCreate(Example.MODEL_ID));
        // containsAll only requires that E1 and E2 be kept, so this test leaves open whether E3 is
        // dropped. The range is printed if the assertion fails.
        assertTrue(range.get("Entity").containsAll(Arrays.asList("E1", "E2")), range.toString());
    }

    @Test
    void ifNarrowingNeedsANullBranchAndAConditionOnOneMember() {
        // Each accepted form has a null branch and a condition that compares the single member R
        // to a constant.
        for (String right : new String[]{"IF(MBR:[R]>0,MBR:[R]*2,null)", "IF(MBR:[R]=5,null,1)", "IF(MBR:[R]<>0,MBR:[R],null)"}) {
            assertTrue(PageUtil.canIfOpt(right(right)), right);
        }
        // These forms show that a null branch and a one-member condition are not enough on their
        // own. A 0 in place of null, a second member C in the condition, or the comparisons >5, =0
        // and <>5 all make canIfOpt return false.
        for (String right : new String[]{"IF(MBR:[R]>0,MBR:[R]*2,0)", "IF(MBR:[R]>5,MBR:[R],null)", "IF(MBR:[R]>MBR:[C],1,null)",
                "IF(MBR:[R]=0,null,1)", "IF(MBR:[R]<>5,MBR:[R],null)"}) {
            assertFalse(PageUtil.canIfOpt(right(right)), right);
        }
    }

    /** E1 has Revenue (read by the condition) and E2 has Cost (the left) at FY2025.Q1; E3 has neither. */
    @Test
    void ifRangeKeepsEntitiesWithLeftOrConditionData() {
        storeRevenueOfE1AndCostOfE2("FY2025.Q1");
        RuleDto rule = JSON.parseObject("{id:843,modelId:1,number:'P3',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=IF(MBR:[R]>0,MBR:[R],null)',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}}]}", RuleDto.class);
        Map<String, Set<String>> range = PageUtil.getOlapRelationPage(scope("E1,E2,E3", "Cost", "FY2025.Q1"), rule,
                ModelCacheContext.getOrCreate(Example.MODEL_ID), 0, new HashMap<>()).getLeft();
        // The check is an equality, so E3, which holds neither member, must also be left out of
        // the range.
        assertEquals(new HashSet<>(Arrays.asList("E1", "E2")), range.get("Entity"));
    }

    private static void storeRevenueOfE1AndCostOfE2(String period) {
        Example.storeModel();
        // Each cell is saved with value 10 through its own saveList call, which takes a
        // one-element list.
        for (String[] c : new String[][]{{"E1", "Revenue"}, {"E2", "Cost"}}) {
            Map<String, String> cell = new HashMap<>();
            scope(c[0], c[1], period).forEach((dim, members) -> cell.put(dim, members.iterator().next()));
            OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                    Collections.singletonList(new BGCell(cell, new BigDecimal("10")))));
        }
    }

    private static IExpress right(String right) {
        // The expression is parsed with the rule's left side attached so that canIfOpt gets the IF
        // exactly as it appears on a rule's right side. The cast fails if the parse does not
        // produce a BinaryExpr.
        return ((BinaryExpr) ExpressionBridgeReflector.parse("MBR:[L]=" + right)).getRight();
    }

    private static Map<String, Set<String>> scope(String entities, String accounts, String periods) {
        // LinkedHashMap and LinkedHashSet keep the listed order, so a cell's first member is the
        // first one named and pages come out in a fixed order.
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        String[] dims = {"BudgetPeriod", "Entity", "Account", "Version", "Currency", "DataType", "AuditTrail", "ChangeType", "Metric"};
        // This array must stay parallel to dims, entry for entry. The six dimensions after Account
        // always get the single members V1, USD, Budget, EntityInput, CurrentPeriod and Money.
        String[] numbers = {periods, entities, accounts, "V1", "USD", "Budget", "EntityInput", "CurrentPeriod", "Money"};
        for (int i = 0; i < dims.length; i++) {
            // Splitting on commas turns "E1,E2,E3" into three members. A single name gives a
            // one-member set.
            scope.put(dims[i], new LinkedHashSet<>(Arrays.asList(numbers[i].split(","))));
        }
        return scope;
    }
}
