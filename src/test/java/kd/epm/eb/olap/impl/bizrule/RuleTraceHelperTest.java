package kd.epm.eb.olap.impl.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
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
        Example.storeModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
        RuleDto t1 = rule("{id:821,number:'T1',successors:'822',formulaString:'MBR:[L]=MBR:[R]*0.6',"
                + "leftMembers:{Account:['Cost'],Metric:['Money'],BudgetPeriod:['FY2025.Q2','FY2025.Q3']}}", "R", "Revenue");
        RuleDto t2 = rule("{id:822,number:'T2',formulaString:'MBR:[L]=MBR:[C]/1000',offsetMap:{C:-1},"
                + "leftMembers:{Account:['Headcount'],Metric:['Money'],BudgetPeriod:['FY2025.Q3','FY2025.Q4']}}", "C", "Cost");
        t2.getRuleRightItemDto().get(0).setPeriodOffset(-1);
        Map<String, Set<String>> scope = new HashMap<>();
        for (String dimMembers : new String[]{"Entity:E1,E2", "Account:Cost", "BudgetPeriod:FY2025.Q2,FY2025.Q3", "Version:V1",
                "Currency:CNY", "DataType:Budget", "AuditTrail:EntityInput", "ChangeType:CurrentPeriod", "Metric:Money"}) {
            String[] f = dimMembers.split(":");
            scope.put(f[0], new LinkedHashSet<>(Arrays.asList(f[1].split(","))));
        }
        RuleTraceHelper.RuleTraceContext ctx = new RuleTraceHelper.RuleTraceContext(scope, Arrays.asList(t1, t2), new RuleBo(t1), modelCache);
        ctx.setViewMap(new HashMap<>());
        ctx.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        // every year of the model, whatever the current year
        ctx.setRuleBpMin(100);
        ctx.setRuleBpMax(100);

        RuleTraceHelper.findExecuteRules(ctx);
        assertEquals("[[821_FY2025.Q2 [FY2025.Q2], 822_FY2025.Q2 [FY2025.Q3]], [821_FY2025.Q3 [FY2025.Q3], 822_FY2025.Q3 [FY2025.Q4]], "
                + "[821_FY2025.Q4 [FY2025.Q4]]]", ctx.getRowRuleList().stream().map(batch -> batch.stream()
                .map(node -> node.getRuleId() + " " + node.getCalcRequest().getMemberInfo().get("BudgetPeriod"))
                .collect(Collectors.toList())).collect(Collectors.toList()).toString());
    }

    /** A rule of dataset 10 on Account with one right item reading the account. */
    private static RuleDto rule(String json, String itemKey, String account) {
        RuleDto rule = JSON.parseObject(json, RuleDto.class);
        rule.setModelId(Example.MODEL_ID);
        rule.setDataSetId(Example.DATASET_ID);
        rule.setMainDimensionId(1002L);
        rule.setRuleRightItemDto(JSON.parseArray("[{memberKey:'" + itemKey + "',dataSetId:10,refMemberMap:{Account:['" + account + "']}}]",
                RuleRightItemDto.class));
        rule.getRightMembers().put(itemKey, rule.getRuleRightItemDto().get(0).getRefMemberMap());
        return rule;
    }
}
