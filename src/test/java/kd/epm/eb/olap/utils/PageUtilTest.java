package kd.epm.eb.olap.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Cells in USD at FY2024.Q3 and FY2024.Q4. */
class PageUtilTest {

    @Test
    void pagesKeepBudgetPeriodWholeAndStayWithinThePageSize() {
        Map<String, Set<String>> scope = scope("E1,E2,E3,EG", "Revenue,Cost,Headcount", "FY2024.Q1,FY2024.Q2");
        List<Map<String, Set<String>>> pages = PageUtil.getPageMapExcludeBp(scope, 4);
        assertEquals("[2x2x1, 2x2x1, 2x2x1, 2x2x1, 2x2x1, 2x2x1]", pages.stream().map(page -> page.get("BudgetPeriod").size() + "x"
                + page.get("Entity").size() + "x" + page.get("Account").size()).collect(Collectors.toList()).toString());
        Set<String> entityAccounts = new HashSet<>();
        pages.forEach(page -> page.get("Entity").forEach(e -> page.get("Account").forEach(a -> entityAccounts.add(e + a))));
        assertEquals(12, entityAccounts.size());
    }

    @Test
    void multiplyNarrowsTheRangeToEntitiesWithRightData() {
        Example.storeModel();
        Map<String, String> cell = new HashMap<>();
        scope("E1", "Revenue", "FY2024.Q4").forEach((dim, members) -> cell.put(dim, members.iterator().next()));
        OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                Collections.singletonList(new BGCell(cell, new BigDecimal("100")))));
        RuleDto rule = JSON.parseObject("{id:841,modelId:1,number:'P1',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}}]}", RuleDto.class);

        Map<String, Set<String>> range = PageUtil.getOlapRelationPage(scope("E1,E2,E3", "Cost", "FY2024.Q4"), rule,
                ModelCacheContext.getOrCreate(Example.MODEL_ID), 0, new HashMap<>()).getLeft();
        assertEquals(Collections.singleton("E1"), range.get("Entity"));
        assertEquals(Collections.singleton("Cost"), range.get("Account"));
    }

    @Test
    void optRangeKeepsEntitiesWithRightData() {
        Example.storeModel();
        for (String[] c : new String[][]{{"E1", "Revenue"}, {"E2", "Cost"}}) {
            Map<String, String> cell = new HashMap<>();
            scope(c[0], c[1], "FY2024.Q3").forEach((dim, members) -> cell.put(dim, members.iterator().next()));
            OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                    Collections.singletonList(new BGCell(cell, new BigDecimal("10")))));
        }
        RuleDto rule = JSON.parseObject("{id:842,modelId:1,number:'P2',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}],refMemberMap:{Account:['Revenue']}}]}", RuleDto.class);
        Map<String, Set<String>> range = PageUtil.getOlapOptRange(scope("E1,E2,E3", "Cost", "FY2024.Q3"), rule,
                ModelCacheContext.getOrCreate(Example.MODEL_ID));
        assertTrue(range.get("Entity").containsAll(Arrays.asList("E1", "E2")), range.toString());
    }

    private static Map<String, Set<String>> scope(String entities, String accounts, String periods) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        String[] dims = {"BudgetPeriod", "Entity", "Account", "Version", "Currency", "DataType", "AuditTrail", "ChangeType", "Metric"};
        String[] numbers = {periods, entities, accounts, "V1", "USD", "Budget", "EntityInput", "CurrentPeriod", "Money"};
        for (int i = 0; i < dims.length; i++) {
            scope.put(dims[i], new LinkedHashSet<>(Arrays.asList(numbers[i].split(","))));
        }
        return scope;
    }
}
