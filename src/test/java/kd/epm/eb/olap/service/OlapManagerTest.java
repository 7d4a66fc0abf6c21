/*
 * Exercises OlapManager on the example model: saving with changed-cell return, querying leaves and
 * parents, sandboxes, rule calculation and the dimension and rule-range checks. @BeforeAll adds
 * dataset 11 of the same business model with the extra dimensions Project and Channel and an
 * account Tax, so one rule can read a dataset that has dimensions the calculated one lacks. Each
 * test writes its own period to keep its cells apart from the others'. saveRequest turns entity,
 * account and value triples into cells, calcRequest builds a Profit rule with items R (Revenue)
 * and C (Cost), and values prints cells as sorted "entity account period=value" text.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** Cells of version V2, each test on its own periods. */
class OlapManagerTest {

    private final OlapManager olap = OlapManager.getInstance();

    /** Also dataset 11 of the same business model: the nine dimensions, Project and Channel; its account Tax. */
    @BeforeAll
    static void model() {
        Example.storeModel();
        List<DynamicObject> rows = new ArrayList<>();
        // Example.row takes field and value pairs; dimensions is the full comma list of dataset
        // 11.
        rows.add(Example.row("eb_dataset", "id", 11L, "model", Example.MODEL_ID, "number", "DS2", "name", "DS2", "busmodel", Example.BUS_MODEL_ID,
                "dimensions", "Entity,Account,BudgetPeriod,Version,Currency,DataType,AuditTrail,ChangeType,Metric,Project,Channel"));
        // Tax belongs only to dataset 11, under Account.
        rows.add(Example.row("eb_member", "id", 10290L, "model", Example.MODEL_ID, "dimension", 1002L, "number", "Tax", "parent", "Account",
                "dseq", 9, "dataset", 11L));
        // Member ids run on across both dimensions: Project 20000, PN 20001, P1 20002, P2 20003,
        // Channel 20004, CN 20005, C1 20006, C2 20007.
        long id = 20000L;
        for (String[] dim : new String[][]{{"Project", "PN", "P1", "P2"}, {"Channel", "CN", "C1", "C2"}}) {
            long dimId = "Project".equals(dim[0]) ? 1010L : 1011L;
            rows.add(Example.row("eb_dimension", "id", dimId, "model", Example.MODEL_ID, "number", dim[0], "name", dim[0], "shortnumber", dim[0],
                    "nonenumber", dim[1]));
            for (int i = 0; i < dim.length; i++) {
                // Entry 0 is the dimension's root with no parent, and the rest hang under it, with
                // dseq equal to their index.
                rows.add(Example.row("eb_member", "id", id++, "model", Example.MODEL_ID, "dimension", dimId, "number", dim[i],
                        "parent", i == 0 ? null : dim[0], "dseq", i));
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    @Test
    void saveListReturnsChangedCells() {
        OlapWriteOption option = new OlapWriteOption();
        option.setReturnChangeData(true);
        SaveRequest request = saveRequest("FY2025.Q3", "E1", "Revenue", "10", "E2", "Revenue", "20");
        // The first save returns both new cells; the identical second save returns nothing because
        // no value changed.
        assertEquals("{E1 Revenue FY2025.Q3=10, E2 Revenue FY2025.Q3=20}", values(olap.saveList(request, option)).toString());
        assertTrue(olap.saveList(request, option).isEmpty());
    }

    @Test
    void queryListReadsLeafAndParentMembers() {
        olap.saveList(saveRequest("FY2025.Q1", "E1", "Revenue", "100", "E2", "Revenue", "50"));
        List<BGCell> cells = olap.queryList(new QueryRequest(Example.MODEL_ID, Example.DATASET_ID, members("E1,EG", "Revenue", "FY2025.Q1,FY2025")));
        // The parent EG is the sum of its leaves, 100 + 50 = 150, and parents and leaves come back
        // in one list.
        assertEquals("{E1 Revenue FY2025=100, E1 Revenue FY2025.Q1=100, EG Revenue FY2025=150, EG Revenue FY2025.Q1=150}", values(cells).toString());
    }

    @Test
    void sandboxIsCreatedOnceAndDropped() {
        olap.createSandbox(Example.MODEL_ID, Example.DATASET_ID, "test-sandbox");
        // Creating the same sandbox twice does not fail.
        olap.createSandbox(Example.MODEL_ID, Example.DATASET_ID, "test-sandbox");
        assertTrue(olap.existSandbox(Example.MODEL_ID, Example.DATASET_ID, "test-sandbox"));
        olap.dropSandbox(Example.MODEL_ID, Example.DATASET_ID, "test-sandbox");
        assertFalse(olap.existSandbox(Example.MODEL_ID, Example.DATASET_ID, "test-sandbox"));
    }

    @Test
    void singleCalcRunsMemberArithmetic() {
        olap.saveList(saveRequest("FY2024.Q2", "E1", "Revenue", "100", "E1", "Cost", "30"));
        // 100 - 30 = 70.
        List<BGCell> cells = olap.singleCalc(calcRequest("FY2024.Q2", "MBR:[R]-MBR:[C]"));
        assertEquals("{E1 Profit FY2024.Q2=70}", values(cells).toString());
    }

    @Test
    void singleCalcRunsCustomFunction() {
        olap.saveList(saveRequest("FY2024.Q3", "E1", "Revenue", "100"));
        // 100 / 3 = 33.333…, rounded up at 1 decimal to 33.4.
        List<BGCell> cells = olap.singleCalc(calcRequest("FY2024.Q3", "@RoundUP(MBR:[R]/3,1)"));
        assertEquals("{E1 Profit FY2024.Q3=33.4}", values(cells).toString());
    }

    @Test
    void singleCalcAtParentEntitySumsItsLeaves() {
        olap.saveList(saveRequest("FY2025.Q4", "E1", "Cost", "30", "E2", "Cost", "20"));
        // The scope is the parent EG with calcRequest's rules, so Profit = C becomes E1 30 + E2 20
        // = 50.
        AlgoCalcRequest request = new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, members("EG", "Profit", "FY2025.Q4"),
                calcRequest("FY2025.Q4", "MBR:[C]").getRules());
        assertEquals("{EG Profit FY2025.Q4=50}", values(olap.singleCalc(request)).toString());
    }

    /**
     * Profit = SumRange of Tax at P1 over channels C1 and C2 + Tax at P2, items of dataset 11: the
     * request lacks Project, which the right side names, and Channel, which only the function limits.
     */
    @Test
    void singleCalcReadsDimensionsOnlyTheRightDatasetHas() {
        List<BGCell> cells = new ArrayList<>();
        // Project, channel and value: P1 C1 3, P1 C2 4, and P2 at CN, Channel's nonenumber, 5.
        for (String[] members : new String[][]{{"P1", "C1", "3"}, {"P1", "C2", "4"}, {"P2", "CN", "5"}}) {
            Map<String, String> cell = cell("E1", "Tax", "FY2024.Q4");
            cell.put("Project", members[0]);
            cell.put("Channel", members[1]);
            cells.add(new BGCell(cell, new BigDecimal(members[2])));
        }
        // Saved into dataset 11, which has Project and Channel.
        olap.saveList(new SaveRequest(Example.MODEL_ID, 11L, cells));
        // A dataset 10 rule whose items read dataset 11: SumRange over C1 and C2 of P gives 3 + 4
        // = 7, Q reads 5, and Profit = 12.
        RuleDto rule = JSON.parseObject("{id:6,number:'R6',dataSetId:10,mainDimensionId:1002,leftMembers:{Account:['Profit'],Metric:['Money']},"
                + "formulaString:'MBR:[L]=MBR:[F`SumRange`1](MBR:[P],Channel:dimmember)+MBR:[Q]',calcRefMember:{Channel:['C1','C2']},"
                + "functions:[{functionKey:'F`SumRange`1',functionName:'SumRange',allVals:{dimmember:'C1,C2'}}],ruleRightItemDto:["
                + "{memberKey:'P',dataSetId:11,formulaMemberList:[{dimNumber:'Account',number:'Tax'},{dimNumber:'Project',number:'P1'}]},"
                + "{memberKey:'Q',dataSetId:11,formulaMemberList:[{dimNumber:'Account',number:'Tax'},{dimNumber:'Project',number:'P2'}]}],"
                + "rightPageMembers:{P:{Account:['Tax'],Project:['P1']},Q:{Account:['Tax'],Project:['P2']}},"
                + "unionPageRightMembers:{Account:['Tax'],Project:['P1','P2']}}", RuleDto.class);
        assertEquals("{E1 Profit FY2024.Q4=12}", values(olap.singleCalc(new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID,
                members("E1", "Profit", "FY2024.Q4"), Arrays.asList(rule)))).toString());
    }

    @Test
    void checkDimensionRejectsMissingDatasetDimension() {
        Map<String, Set<String>> members = members("E1", "Revenue", "FY2025.Q1");
        // Without Metric the request lacks one of the dataset's dimensions, and the error names
        // it.
        members.remove("Metric");
        QueryRequest request = new QueryRequest(Example.MODEL_ID, Example.DATASET_ID, members);
        KDBizException e = assertThrows(KDBizException.class, () -> olap.queryList(request));
        assertTrue(e.getMessage().contains("Metric"), e.getMessage());
    }

    @Test
    void filterRulesRangeMemberKeepsTheRangesOfAllRules() {
        // Two copies of the same rule whose left accounts become Revenue and Cost.
        RuleDto revenueRule = calcRequest("FY2024.Q1", "0").getRules().get(0);
        revenueRule.getLeftMembers().put("Account", new HashSet<>(Arrays.asList("Revenue")));
        RuleDto costRule = calcRequest("FY2024.Q1", "0").getRules().get(0);
        costRule.getLeftMembers().put("Account", new HashSet<>(Arrays.asList("Cost")));
        AlgoCalcRequest request = new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, members("E1", "Revenue,Cost,Headcount", "FY2024.Q1"),
                Arrays.asList(revenueRule, costRule));
        // The filter keeps the union of both rules' ranges and drops Headcount, which neither rule
        // writes.
        assertTrue(olap.filterRulesRangeMember(request, ModelCacheContext.getOrCreate(Example.MODEL_ID)));
        assertEquals(new HashSet<>(Arrays.asList("Revenue", "Cost")), request.getMemberInfo().get("Account"));
    }

    /** Profit of E1 in the period, by the rule Profit = right (items R: Revenue, C: Cost). */
    private static AlgoCalcRequest calcRequest(String period, String right) {
        RuleDto rule = new RuleDto();
        rule.setId(1L);
        rule.setNumber("R1");
        rule.setDataSetId(Example.DATASET_ID);
        rule.setMainDimensionId(1002L);
        rule.setFormulaString("MBR:[L]=" + right);
        rule.getLeftMembers().put("Account", new HashSet<>(Arrays.asList("Profit")));
        rule.getLeftMembers().put("Metric", new HashSet<>(Arrays.asList("Money")));
        // Item key and account; each item gets a formula member and a page member under the same
        // key.
        String[][] items = {{"R", "Revenue"}, {"C", "Cost"}};
        for (String[] item : items) {
            RuleRightItemDto itemDto = new RuleRightItemDto();
            itemDto.setMemberKey(item[0]);
            itemDto.setDataSetId(Example.DATASET_ID);
            FormulaMemberDto member = new FormulaMemberDto();
            member.setDimNumber("Account");
            member.setNumber(item[1]);
            itemDto.getFormulaMemberList().add(member);
            rule.getRuleRightItemDto().add(itemDto);
            Map<String, Set<String>> pageMembers = new HashMap<>();
            pageMembers.put("Account", new HashSet<>(Arrays.asList(item[1])));
            rule.getRightPageMembers().put(item[0], pageMembers);
        }
        return new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID, members("E1", "Profit", period), Arrays.asList(rule));
    }

    /** Cells of the period from entity, account, value triples. */
    private static SaveRequest saveRequest(String period, String... cells) {
        List<BGCell> datas = new ArrayList<>();
        // Triples of entity, account and value; a length that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cells.length; i += 3) {
            datas.add(new BGCell(cell(cells[i], cells[i + 1], period), new BigDecimal(cells[i + 2])));
        }
        return new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, datas);
    }

    private static Map<String, String> cell(String entity, String account, String period) {
        Map<String, String> cell = Example.cellMembers(entity, account);
        cell.put("BudgetPeriod", period);
        cell.put("Version", "V2");
        return cell;
    }

    /** Comma-separated members of entity, account and period, with the other dimensions of cell(). */
    private static Map<String, Set<String>> members(String entities, String accounts, String periods) {
        // Comma lists of members become sets in the scope.
        return Example.scope(cell(entities, accounts, periods));
    }

    /** "entity account period" to value, sorted. */
    private static Map<String, String> values(List<BGCell> cells) {
        // TreeMap sorts by key, and stripTrailingZeros prints 70.00 as 70; a value that is not a
        // BigDecimal would throw ClassCastException.
        Map<String, String> values = new TreeMap<>();
        for (BGCell c : cells) {
            values.put(c.getMemberMap().get("Entity") + " " + c.getMemberMap().get("Account") + " " + c.getMemberMap().get("BudgetPeriod"),
                    ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
        }
        return values;
    }
}
