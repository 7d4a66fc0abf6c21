/*
 * Parses business-rule formulas through ExpressionBridgeReflector and checks the resulting tree,
 * its MDX and store text, the checks CheckEnvironment runs, and the member range RuleOptimizeUtil
 * derives. Every formula assigns a right side to MBR:[L], so the parse result is cast to
 * BinaryExpr and most tests look at its right side. As the MDX strings show, MBR:[R] and MBR:[C]
 * resolve to Revenue and Cost under Profit, and the model is stored once for the whole class. Some
 * faults surface during parsing and others only in doCheck, and each test holds its case to one of
 * those two stages.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MultiplyOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.LogicProxy;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;

class ExprParseTest {

    /**
     * Revenue's MDX path: the dimension name twice, then Profit and Revenue.
     */
    private static final String REVENUE = "`Account`.`Account`.`Profit`.`Revenue`";
    private static IModelCacheHelper modelCache;

    /** Also dataset 11, with the nine dimensions of dataset 10. */
    @BeforeAll
    static void storeModel() {
        Example.storeModel();
        // Dataset 11 has the same nine dimensions as dataset 10. Only the last check in
        // checkRejectsFunctionsOutOfPlace points a right item at it.
        SaveServiceHelper.save(new DynamicObject[]{Example.row("eb_dataset", "id", 11L, "model", Example.MODEL_ID, "number", "DS2",
                "dimensions", "Entity,Account,BudgetPeriod,Version,Currency,DataType,AuditTrail,ChangeType,Metric")});
        modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
    }

    private static BinaryExpr parse(String formula) {
        // The cast holds because every formula here is an assignment at the top.
        return (BinaryExpr) ExpressionBridgeReflector.parse(formula);
    }

    private static String rightMdx(String formula) {
        // Renders the right side as MDX in an environment built from a rule for the same formula.
        return parse(formula).getRight().toMdx(Example.ruleEnvironment(modelCache, Example.formulaRule(formula)));
    }

    @Test
    void memberArithmeticKeepsPrecedence() {
        BinaryExpr rule = parse("MBR:[L] = MBR:[R] - -MBR:[C] * 2");
        assertTrue(rule.getOperType() instanceof AssignmentOper);
        assertEquals("L", ((MdxMemberExpr) rule.getLeft()).getName());
        assertTrue(((BinaryExpr) ((BinaryExpr) rule.getRight()).getRight()).getOperType() instanceof MultiplyOper);
        // Unary minus becomes -1 * Cost, and * binds tighter than -, so the result reads R − ((−1
        // × C) × 2).
        assertEquals("(" + REVENUE + " - ((-1 * `Account`.`Account`.`Profit`.`Cost`) * 2))",
                rightMdx("MBR:[L] = MBR:[R] - -MBR:[C] * 2"));
        // Spaces around the expression are accepted.
        assertTrue(LogicProxy.parse(" AND(MBR:[R] > 0, MBR:[C] > 0) ").getOperType() instanceof AndOper);
    }

    @Test
    void sumRangeReadsTheStoredMemberList() {
        String formula = "MBR:[L] = MBR:[F`SumRange`1](MBR:[R], Entity:dimmember)";
        SumFun sum = (SumFun) parse(formula).getRight();
        assertEquals("F`SumRange`1", sum.getFunKey());
        assertTrue(sum.getSetExpr() instanceof SimpleMemberSetFun);
        assertEquals("Entity", sum.getSetExpr().getDimNumber());
        // Entity:dimmember expands to the stored members E1 and E2 under EG, which are crossed
        // with Revenue and summed.
        assertEquals("Sum({Distinct({`Entity`.`Entity`.`EG`.`E1`,`Entity`.`Entity`.`EG`.`E2`})*" + REVENUE + "})", rightMdx(formula));
    }

    @Test
    void ifWithRoundParsesAndVisitsBack() {
        String formula = "MBR:[L] = IF(MBR:[R] > 0, @Round(MBR:[R] * 1.1, 2), null)";
        IfExpr ifExpr = (IfExpr) parse(formula).getRight();
        assertEquals("Round", ((OtherFun) ifExpr.getLeft()).getFunctionName());
        assertEquals("null", ifExpr.getRight().toString());
        // IF renders as IIF, @Round renders as ROUND, and the null branch stays null.
        String mdx = "IIF((" + REVENUE + " > 0),ROUND((" + REVENUE + " * 1.1),2),null)";
        assertEquals(mdx, rightMdx(formula));
        // FormulaVisit rebuilds formula text from the tree, and parsing that text again must give
        // the same MDX.
        String visited = new FormulaVisit().visit(parse(formula), new FormulaVisitContext()).getFormulaStr();
        assertEquals(mdx, rightMdx(visited));
    }

    @Test
    void checkRejectsAComparisonAssigned() {
        String formula = "MBR:[L] = MBR:[R] > 0";
        RuleDto rule = Example.formulaRule(formula);
        // Subtraction on the right passes the check, while the comparison below parses but then
        // fails in doCheck.
        parse("MBR:[L] = MBR:[R] - MBR:[C]").doCheck(new CheckEnvironment(modelCache, rule));
        assertThrows(ParseException.class, () -> parse(formula).doCheck(new CheckEnvironment(modelCache, rule)));
    }

    @Test
    void unbalancedFormulaFails() {
        // The missing closing parenthesis fails during parsing, before any check runs.
        assertThrows(RuntimeException.class, () -> parse("MBR:[L] = (MBR:[R] + 1"));
    }

    @Test
    void functionArgumentsAreCheckedWhenParsed() {
        // Round: a whole scale 0..10 of a number; RoundUP: -10..10, not of a literal
        for (String bad : new String[]{"@Round(MBR:[R],2.0)", "@Round(MBR:[R],11)", "@Round(MBR:[R] > 0,1)", "@RoundUP(5,1)", "@RoundUP(MBR:[R],-11)"}) {
            // Each of these arguments is rejected during parsing, with a KDBizException.
            assertThrows(KDBizException.class, () -> parse("MBR:[L] = " + bad), bad);
        }
        // IF takes three parts, AND two
        for (String bad : new String[]{"IF(MBR:[R] > 0, 1)", "IF(AND(MBR:[R] > 0), 1, 0)"}) {
            // IF and AND arity faults come wrapped, and the exception's cause carries the parse
            // message.
            Throwable e = assertThrows(RuntimeException.class, () -> parse("MBR:[L] = " + bad)).getCause();
            assertEquals("业务规则表达式解析错误，请检查。", e.getMessage(), bad);
        }
        // Min takes two values or more
        Throwable e = assertThrows(RuntimeException.class, () -> parse("MBR:[L] = @Min(MBR:[R])")).getCause();
        // Min with a single argument fails inside the parser, whose message contains "cannot
        // Parse".
        assertTrue(e.getMessage().contains("cannot Parse"), e.getMessage());
    }

    @Test
    void checkRejectsFunctionsOutOfPlace() {
        // Children of the current Entity inside SumRange passes, as does GetName compared with
        // text in an IF condition.
        check("MBR:[L] = MBR:[F`SumRange`1](MBR:[R], @Children(Entity, @CurrMBR(Entity)))");
        check("MBR:[L] = IF(@GetName(Entity, @CurrMBR(Entity)) = 'E1', 1, 0)");
        // Each pair holds a right side and a fragment its ParseException message must contain. The
        // cases are GetName as the whole value, CurrMBR in arithmetic, CurrMBR of Account inside
        // Children of Entity, XRange with Entity twice, Min with a GetName argument, Prior outside
        // a range function, and IF on a bare member.
        String[][] bad = {{"@GetName(Entity, @CurrMBR(Entity))", "GetName函数返回文本"}, {"MBR:[R] + @CurrMBR(Entity)", "CurrMBR函数只能"},
                {"MBR:[F`SumRange`1](MBR:[R], @Children(Entity, @CurrMBR(Account)))", "嵌套函数维度Account"},
                {"MBR:[F`SumRange`1](MBR:[R], @XRange(Entity, E1, Entity, E2))", "XRange函数的两个维度"},
                {"@Min(MBR:[R], 1, @GetName(Entity, @CurrMBR(Entity)))", "返回值必须为数值类型"}, {"@Prior(BudgetPeriod, 1)", "只能在范围函数中"}, {"IF(MBR:[R], 1, 0)", "IF条件"}};
        for (String[] formula : bad) {
            ParseException e = assertThrows(ParseException.class, () -> check("MBR:[L] = " + formula[0]), formula[0]);
            assertTrue(e.getMessage().contains(formula[1]), e.getMessage());
        }
        // A SumRange over an item of dataset 11 holds its own set to that dataset, not an account checked after it
        String formula = "MBR:[L] = MBR:[F`SumRange`1](MBR:[R], @Children(Entity, EG)) + IF(@GetName(Account, Revenue) = 'Revenue', 1, 0)";
        RuleDto rule = Example.formulaRule(formula);
        // Only the first right item moves to dataset 11, and the check must still pass.
        rule.getRuleRightItemDto().get(0).setDataSetId(11L);
        parse(formula).doCheck(new CheckEnvironment(modelCache, rule));
    }

    private static void check(String formula) {
        parse(formula).doCheck(new CheckEnvironment(modelCache, Example.formulaRule(formula)));
    }

    @Test
    void storeTextOfRoundAndIf() {
        Environment env = Example.ruleEnvironment(modelCache, Example.formulaRule(""));
        // Store text writes members as [Dimension:Number], puts comparisons and products in
        // parentheses, and turns F`Round`1 into ROUND, whether ROUND sits inside IF or IF sits
        // inside ROUND.
        assertEquals("IF(([Account:Revenue] > 0),ROUND(([Account:Cost] * 2),1),null)",
                parse("MBR:[L] = IF(MBR:[R] > 0, MBR:[F`Round`1](MBR:[C] * 2, 1), null)").getRight().toShrekString(env));
        assertEquals("ROUND(IF(([Account:Revenue] > 0),[Account:Revenue],0),1)",
                parse("MBR:[L] = MBR:[F`Round`1](IF(MBR:[R] > 0, MBR:[R], 0), 1)").getRight().toShrekString(env));
        // Count has no store text, so rendering it throws KDBizException.
        assertThrows(KDBizException.class, () -> parse("MBR:[L] = MBR:[F`Count`1]").getRight().toShrekString(env));
    }

    @Test
    void rangeOfIfUnitesItsBranches() {
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Entity", new HashSet<>(Arrays.asList("E1", "E2")));
        scope.put("Account", Collections.singleton("Profit"));
        // Round reads its operand's range, other functions none; a missing branch keeps the whole range
        assertEquals(scope, optimize(scope, "IF(MBR:[R] > 0, @Round(MBR:[R], 2), MBR:[F`Count`1])"));
        // With neither branch reading a range, the result is empty.
        assertTrue(optimize(scope, "IF(MBR:[R] > 0, MBR:[F`Count`1], MBR:[F`Count`1])").isEmpty());
        // A missing else branch keeps the whole scope, even though the other branch reads no
        // range.
        assertEquals(scope, optimize(scope, "IF(MBR:[R] > 0, MBR:[F`Count`1],)"));
        // Min reads the ranges of all its arguments
        assertEquals(scope, optimize(scope, "IF(MBR:[R] > 0, @Min(MBR:[F`Count`1], MBR:[F`Count`1], MBR:[R]), MBR:[F`Count`1])"));
    }

    private static Map<String, Set<String>> optimize(Map<String, Set<String>> scope, String right) {
        RuleDto rule = Example.formulaRule("MBR:[L] = " + right);
        // R reads Revenue on its page, so any branch that reads R reads a range.
        rule.getRightPageMembers().put("R", Collections.singletonMap("Account", Collections.singleton("Revenue")));
        return RuleOptimizeUtil.optimizeByEntity(modelCache, Example.DATASET_ID, scope, rule, 4, "");
    }
}
