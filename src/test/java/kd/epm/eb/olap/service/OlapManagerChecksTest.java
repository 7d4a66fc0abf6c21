/*
 * Checks OlapManager's filters and guards on cells of FY2025.Q2. filterRulesRangeMember narrows
 * the request's member info in place by the rule's view, checkRuleViewNeedUpgrade refuses a rule
 * whose main member may not be calculated, excludeAggUnLeaf drops parent cells of summing metrics,
 * and both calc paths round to the metric's decimals. The model is stored by the field initializer
 * before the model cache is fetched, so every test instance starts from the stored example model.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Checks and filters of OlapManager, on cells of FY2025.Q2; the rule writes Profit of E1, E2 from R (Revenue). */
class OlapManagerChecksTest {

    private final OlapManager olap = OlapManager.getInstance();
    /**
     * storedModel runs inside this initializer, so the model exists before
     * ModelCacheContext.getOrCreate reads it.
     */
    private final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(storedModel());

    private static long storedModel() {
        Example.storeModel();
        return Example.MODEL_ID;
    }

    /** The rule reads Entity in view 3001 (E1, E3, E2, EX); a rule on a locked main member is refused. */
    @Test
    void rangeFilterUsesTheRuleViewAndKeepsMembersOutsideTheRule() {
        RuleDto rule = rule("MBR:[R]");
        // Without an Entity range on the left, the Entity members come from the rule's view.
        rule.getLeftMembers().remove("Entity");
        rule.getViewMap().put("Entity", Example.ENTITY_VIEW_ID);
        // The request asks for entities E1 and EG and accounts Revenue and Cost, while the rule's
        // left side is Profit.
        AlgoCalcRequest request = new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, members("E1,EG", "Revenue,Cost"), Arrays.asList(rule));
        // Returns true and rewrites the request's member info: EG, outside the view, is dropped,
        // and the accounts are kept.
        assertTrue(olap.filterRulesRangeMember(request, modelCache));
        assertEquals(new HashSet<>(Arrays.asList("E1")), request.getMemberInfo().get("Entity"));
        assertEquals(new HashSet<>(Arrays.asList("Revenue", "Cost")), request.getMemberInfo().get("Account"));
        // Marking the left main member as not calculable makes the check throw, naming the rule
        // R1.
        rule.setLeftMainMemNotCalc(true);
        assertEquals("规则“R1”的主维度成员是不允许通过规则计算的成员，请修改对应规则。",
                assertThrows(KDBizException.class, () -> olap.checkRuleViewNeedUpgrade(request)).getMessage());
    }

    /** Money sums up its members, Rate does not. */
    @Test
    void savesOfSummedMetricsKeepOnlyLeafCells() {
        // E1 Money is a leaf and is kept, EG Money is a parent of a summing metric and is dropped,
        // and EG Rate is kept; the remaining cells keep their order.
        SaveRequest request = new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, Arrays.asList(cell("E1", "Money"), cell("EG", "Money"), cell("EG", "Rate")));
        assertEquals(Arrays.asList("E1 Money", "EG Rate"), olap.excludeAggUnLeaf(request, modelCache).stream()
                .map(c -> c.getMemberMap().get("Entity") + " " + c.getMemberMap().get("Metric")).collect(Collectors.toList()));
    }

    /** Money keeps 2 decimals (BG094 on): 100 / 3 = 33.33 on both result forms. */
    @Test
    void ruleResultsAreRoundedToTheMetricDecimals() {
        // E1 Revenue Money = 100, which the rule divides by 3.
        olap.saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, Arrays.asList(cell("E1", "Money"))));
        AlgoCalcRequest request = new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, members("E1", "Profit"), Arrays.asList(rule("MBR:[R]/3")));
        // 100 / 3 = 33.333…, kept to 2 decimals as 33.33 by singleCalc and singleCalcBySimple
        // alike.
        assertEquals(new BigDecimal("33.33"), olap.singleCalc(request).get(0).getValue());
        assertEquals(new BigDecimal("33.33"), olap.singleCalcBySimple(request).get(0).getValue());
    }

    private static RuleDto rule(String right) {
        // The left side names E1 and E2, while each request scope here narrows it further.
        return JSON.parseObject("{id:1,number:'R1',dataSetId:10,mainDimensionId:1002,formulaString:'MBR:[L]=" + right + "',"
                + "leftMembers:{Entity:['E1','E2'],Account:['Profit'],Metric:['Money']},ruleRightItemDto:[{memberKey:'R',dataSetId:10,"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}]}],rightPageMembers:{R:{Account:['Revenue']}}}", RuleDto.class);
    }

    /** Revenue = 100 of the entity and metric. */
    private static BGCell cell(String entity, String metric) {
        Map<String, String> cell = new HashMap<>();
        // Each set holds one member here, so taking its first element gives the single member of
        // the cell.
        members(entity, "Revenue").forEach((dim, numbers) -> cell.put(dim, numbers.iterator().next()));
        cell.put("Metric", metric);
        return new BGCell(cell, new BigDecimal("100"));
    }

    private static Map<String, Set<String>> members(String entities, String accounts) {
        // Comma lists such as "E1,EG" end up as sets of members in the scope, as the filter
        // results above show.
        Map<String, String> members = Example.cellMembers(entities, accounts);
        members.put("BudgetPeriod", "FY2025.Q2");
        return Example.scope(members);
    }
}
