/*
 * Stores the example model, a Day metric member and three Revenue cells once, then runs one-rule
 * calculations through OlapManager.singleCalc and compares the cells written as a sorted
 * "period=value" string. Each test goes through calc, which parses a base rule, sets its formula
 * and then hands the rule to a Consumer that adds functions, offsets or members before the request
 * scope is built. The helpers fn and ref build the JSON that ties a function key in the formula to
 * the members it reads. The cells saved in model() are shared by every test, and the Day cell one
 * test saves at FY2024.Q2 stays in the store afterwards.
 */
package kd.epm.eb.olap.impl.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/** The module's MDX functions run by OlapManager.singleCalc: E1 Profit = a formula over item R (Revenue). */
class RuleFunctionCalcTest {

    /**
     * Runs once before all tests, so it must be static under the default per-method test
     * lifecycle.
     */
    @BeforeAll
    static void model() {
        Example.storeModel();
        DynamicObject day = new DynamicObject("eb_member");
        // Name and value pairs: with i = 0, "id" gets 10990L; with i = 6, "number" gets the text
        // "Day".
        String[] fields = "id 10990 model 1 dimension 1009 number Day parent Metric datatype 5".split(" ");
        for (int i = 0; i < fields.length; i += 2) {
            // Only the first three pairs (i = 0, 2, 4: id, model, dimension) are stored as Long;
            // the rest stay strings.
            day.set(fields[i], i < 6 ? Long.valueOf(fields[i + 1]) : fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{day});
        List<BGCell> cells = new ArrayList<>();
        // Each entry is entity, period and value, all at Revenue and Money: E1 Q1 12345, E2 Q1 5,
        // E1 Q4 7. Every expected number below is traced from these.
        for (String cell : new String[]{"E1 FY2024.Q1 12345", "E2 FY2024.Q1 5", "E1 FY2024.Q4 7"}) {
            String[] f = cell.split(" ");
            cells.add(new BGCell(members(f[0], "Revenue", f[1], "Money"), new BigDecimal(f[2])));
        }
        OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID, cells));
    }

    @Test
    void textFunctionsCutAndJoinValues() {
        // Right of 12345 with length 2 gives 45; the next line shows that a length of 9, longer
        // than the text, returns all of it.
        assertEquals("{FY2024.Q1=45}", calc("FY2024.Q1", "MBR:[F`Right`1](MBR:[R],2)", fn("Right", "dimgroup", "Revenue")));
        assertEquals("{FY2024.Q1=12345}", calc("FY2024.Q1", "MBR:[F`Right`1](MBR:[R],9)", fn("Right", "dimgroup", "Revenue")));
        assertEquals("{FY2024.Q1=ab12345}", calc("FY2024.Q1", "MBR:[F`Concat`1]('ab',MBR:[R])", fn("Concat", "dimgroup2", "Revenue")));
        // The function's dimgroup points at Headcount, which has no stored cell, so only 'x'
        // remains.
        assertEquals("{FY2024.Q1=x}", calc("FY2024.Q1", "MBR:[F`Concat`1](MBR:[R],'x')", fn("Concat", "dimgroup", "Headcount")));
        // A set argument in place of a member is refused, and the message names the Right(<Set>
        // form.
        KDBizException e = assertThrows(KDBizException.class,
                () -> calc("FY2024.Q1", "MBR:[F`Right`1](@Children(Entity,EG),2)", fn("Right", "dimgroup", "Revenue")));
        assertTrue(e.getMessage().contains("Right(<Set>"), e.getMessage());
    }

    @Test
    void setFunctionsChooseTheMembersSummed() {
        // Children: EG and E3 under the root, not theirs; none under a leaf; for a set, each member's
        assertEquals("{FY2024.Q1=12350}", calc("FY2024.Q1", "MBR:[F`SumRange`1](MBR:[R],@Children(Entity,Entity))", r -> { }));
        assertEquals("{}", calc("FY2024.Q1", "MBR:[F`SumRange`1](MBR:[R],@Children(Entity,E1))", r -> { }));
        // The children of Entity and of EG are EG, E3, E1 and E2: 12350 + 12345 + 5 = 24700.
        assertEquals("{FY2024.Q1=24700}", calc("FY2024.Q1", "MBR:[F`SumRange`1](MBR:[R],@Children(Entity,{Entity,EG}))", r -> { }));
        // Prior: offset places back in the left periods in tree order; none before the first
        assertEquals("{FY2025.Q1=7}", calc("FY2024.Q4,FY2025.Q1", "MBR:[F`SumRange`1](MBR:[R],@Prior(BudgetPeriod,1))",
                r -> r.getLeftMembers().put("BudgetPeriod", new LinkedHashSet<>(Arrays.asList("FY2025.Q1", "FY2024.Q4")))));
        // XRange: of several members, the first in dimension order
        assertEquals("{FY2024.Q1=12345}", calc("FY2024.Q1",
                "MBR:[F`SumRange`1](MBR:[R],@XRange(Entity,{E2,E1},BudgetPeriod,{FY2024.Q4,FY2024.Q1}))", r -> { }));
    }

    @Test
    void periodOffsetsDatesAndRoundUp() {
        // With a period offset of -1 and no year offset, FY2025.Q1 reads FY2024.Q4 (7), and
        // FY2024.Q1 yields no cell.
        assertEquals("{FY2025.Q1=7}", calc("FY2024.Q1,FY2025.Q1", "MBR:[R]", offset(null)));
        // The year offset is on here, so FY2025.Q1 reads FY2024.Q1, a year back, giving 12345.
        assertEquals("{FY2025.Q1=12345}", calc("FY2024.Q1,FY2025.Q1", "MBR:[R]", offset("")));
        // With the define period Q4 the year-back read lands on FY2024.Q4, giving 7.
        assertEquals("{FY2025.Q1=7}", calc("FY2024.Q1,FY2025.Q1", "MBR:[R]", offset("Q4")));
        // a date metric takes the OA date of the day of a time in ms (2024-01-15 12:00 UTC)
        assertEquals("{FY2024.Q1=45306}", calc("FY2024.Q1", "1705320000000", r -> r.getLeftMembers().put("Metric", Collections.singleton("Day"))));
        // A digit count of -2 rounds 12345 up to the hundreds: 12400.
        assertEquals("{FY2024.Q1=12400}", calc("FY2024.Q1", "@RoundUP(MBR:[R],-2)", r -> { }));
    }

    @Test
    void recognitionFunctionsSumLaggedPeriodsOverTheTax() {
        // P: the cells one period back over 1.25 (FY2025.Q1 reads FY2024.Q4); SP: half of that
        assertEquals("{FY2024.Q2=9876, FY2025.Q1=5.6}", calc("FY2024.Q2,FY2025.Q1", "MBR:[F`RecognitionP`1]",
                fn("RecognitionP", "returnperiodnum:1")));
        // With returnscale 0.5 and returncycle 1, the result is 9876 × 0.5 = 4938.
        assertEquals("{FY2024.Q2=4938}", calc("FY2024.Q2", "MBR:[F`RecognitionSP`1]",
                fn("RecognitionSP", "returnentity:'[{\"returncycle\":1,\"returnscale\":0.5}]'")));
        // PC: periods 1..n back over 1.25 and over n, n the cell E2 Revenue FY2024.Q1 (5)
        assertEquals("{FY2025.Q2=1976.32}", calc("FY2025.Q2", "MBR:[F`RecognitionPC`1]",
                fn("RecognitionPC", "returnperiod:'" + ref("Account", "Revenue", "Entity", "E2", "BudgetPeriod", "FY2024.Q1") + "'")));
    }

    @Test
    void dateFunctionsGiveTheDayWrittenToADateMetric() {
        // 2025-03-14 is OA date 45730
        assertEquals("{FY2024.Q1=45730}", calc("FY2024.Q1", "@Date(2025,3,14)", r -> r.getLeftMembers().put("Metric", Collections.singleton("Day"))));
        // 2025 × 100 + 3 = 202503, written at Money because the left Metric is left unchanged.
        assertEquals("{FY2024.Q1=202503}", calc("FY2024.Q1", "@Year(@Date(2025,3,14))*100+@Month(@Date(2025,3,14))", r -> { }));
        // a stored date cell (OA date 45730) is read as that day
        OlapManager.getInstance().saveList(new SaveRequest(Example.MODEL_ID, Example.DATASET_ID,
                Collections.singletonList(new BGCell(members("E1", "Revenue", "FY2024.Q2", "Day"), "45730"))));
        // Both the formula members and the page members of item R get Metric Day, so R reads the
        // Day cell rather than a Money cell.
        assertEquals("{FY2024.Q2=202503}", calc("FY2024.Q2", "@Year(MBR:[R])*100+@Month(MBR:[R])", r -> {
            r.getRuleRightItemDto().get(0).getFormulaMemberList().add(JSON.parseObject("{dimNumber:'Metric',number:'Day'}", FormulaMemberDto.class));
            r.getRightPageMembers().get("R").put("Metric", Collections.singleton("Day"));
        }));
    }

    /**
     * The key F`name`1 must match the MBR:[F`Name`1] reference in the formula; the value under
     * item names the account the function reads.
     */
    private static Consumer<RuleDto> fn(String name, String item, String account) {
        return rule -> rule.getFunctions().add(JSON.parseObject("{functionKey:'F`" + name + "`1',functionName:'" + name + "',allVals:{"
                + item + ":'" + ref("Account", account) + "'}}", RuleFunction.class));
    }

    /** A recognition function over account Revenue (item R), from period 1 back, tax rate 0.25, with the other values given. */
    private static Consumer<RuleDto> fn(String name, String values) {
        // values is pasted raw into the allVals object, so it must be valid key:value JSON text.
        return rule -> rule.getFunctions().add(JSON.parseObject("{functionKey:'F`" + name + "`1',functionName:'" + name + "',allVals:{account:'"
                + ref("Account", "Revenue") + "',accountmemberkey:'R',confirmperiod:1,taxrate:0.25," + values + "}}", RuleFunction.class));
    }

    /** The JSON of a FormulaMemberPojo of dimension and member number pairs. */
    private static String ref(String... dimsAndMembers) {
        // ref("Account", "Revenue") gives
        // {"refDimMembers":[{"dimNumber":"Account","number":"Revenue"}]}; an odd argument count
        // throws ArrayIndexOutOfBoundsException.
        StringJoiner members = new StringJoiner(",", "{\"refDimMembers\":[", "]}");
        for (int i = 0; i < dimsAndMembers.length; i += 2) {
            members.add("{\"dimNumber\":\"" + dimsAndMembers[i] + "\",\"number\":\"" + dimsAndMembers[i + 1] + "\"}");
        }
        return members.toString();
    }

    /** Item R a period back, a year back when a define period is given. */
    private static Consumer<RuleDto> offset(String definePeriod) {
        // The offset of -1 is set both on item 0 and in the offset map under R; the year offset is
        // on for any non-null define period.
        return rule -> {
            RuleRightItemDto item = rule.getRuleRightItemDto().get(0);
            item.setPeriodOffset(-1);
            item.setYearOffsetVar(definePeriod != null);
            item.setDefinePeriod(definePeriod);
            rule.getOffsetMap().put("R", -1);
        };
    }

    /** E1 Profit at the comma-separated periods: "period=value" of the cells calculated. */
    private static String calc(String periods, String formula, Consumer<RuleDto> setUp) {
        // Base rule: the left side is Profit at Money, and one right item R reads Revenue, with
        // Entity and BudgetPeriod listed as function reference dimensions.
        RuleDto rule = JSON.parseObject("{id:1,number:'R1',dataSetId:10,mainDimensionId:1002,leftMembers:{Account:['Profit'],Metric:['Money']},"
                + "ruleRightItemDto:[{memberKey:'R',dataSetId:10,functionRefDimList:['Entity','BudgetPeriod'],"
                + "formulaMemberList:[{dimNumber:'Account',number:'Revenue'}]}],rightPageMembers:{R:{Account:['Revenue']}}}", RuleDto.class);
        rule.setFormulaString("MBR:[L]=" + formula);
        // The Consumer runs before the scope is built, so a Metric it puts into leftMembers
        // reaches the request.
        setUp.accept(rule);
        // TreeMap sorts by period, so several periods print in a fixed order, and "{}" means no
        // cell was calculated.
        Map<String, Object> values = new TreeMap<>();
        for (BGCell cell : OlapManager.getInstance().singleCalc(new AlgoCalcRequest(Example.MODEL_ID, Example.DATASET_ID,
                Example.scope(members("E1", "Profit", periods, rule.getLeftMembers().get("Metric").iterator().next())), Collections.singletonList(rule)))) {
            // Cells are keyed by period alone because the scope is always E1 Profit; two cells
            // with the same period would overwrite each other.
            values.put(cell.getMemberMap().get("BudgetPeriod"), cell.getValue());
        }
        return values.toString();
    }

    /** Entity, account, comma-separated periods and metric, with V2, CNY, Budget, EntityInput, CurrentPeriod. */
    private static Map<String, String> members(String entity, String account, String periods, String metric) {
        Map<String, String> members = Example.cellMembers(entity, account);
        // The period may be a comma list, which calc passes on to Example.scope; the cells saved
        // in model() use a single period.
        members.put("BudgetPeriod", periods);
        members.put("Version", "V2");
        members.put("Metric", metric);
        return members;
    }
}
