package kd.epm.eb.olap.impl.execute.impl.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.example.Example;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SimpleMemberSetFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SumFun;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AssignmentOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.MultiplyOper;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;

class ExprParseTest {

    private static final String REVENUE = "`Account`.`Account`.`Profit`.`Revenue`";
    private static IModelCacheHelper modelCache;

    @BeforeAll
    static void storeModel() {
        Example.storeModel();
        modelCache = ModelCacheContext.getOrCreate(Example.MODEL_ID);
    }

    private static BinaryExpr parse(String formula) {
        return (BinaryExpr) ExpressionBridgeReflector.parse(formula);
    }

    private static String rightMdx(String formula) {
        return parse(formula).getRight().toMdx(Example.ruleEnvironment(modelCache, Example.formulaRule(formula)));
    }

    @Test
    void memberArithmeticKeepsPrecedence() {
        BinaryExpr rule = parse("MBR:[L] = MBR:[R] - -MBR:[C] * 2");
        assertTrue(rule.getOperType() instanceof AssignmentOper);
        assertEquals("L", ((MdxMemberExpr) rule.getLeft()).getName());
        assertTrue(((BinaryExpr) ((BinaryExpr) rule.getRight()).getRight()).getOperType() instanceof MultiplyOper);
        assertEquals("(" + REVENUE + " - ((-1 * `Account`.`Account`.`Profit`.`Cost`) * 2))",
                rightMdx("MBR:[L] = MBR:[R] - -MBR:[C] * 2"));
    }

    @Test
    void sumRangeReadsTheStoredMemberList() {
        String formula = "MBR:[L] = MBR:[F`SumRange`1](MBR:[R], Entity:dimmember)";
        SumFun sum = (SumFun) parse(formula).getRight();
        assertEquals("F`SumRange`1", sum.getFunKey());
        assertTrue(sum.getSetExpr() instanceof SimpleMemberSetFun);
        assertEquals("Entity", sum.getSetExpr().getDimNumber());
        assertEquals("Sum({Distinct({`Entity`.`Entity`.`EG`.`E1`,`Entity`.`Entity`.`EG`.`E2`})*" + REVENUE + "})", rightMdx(formula));
    }

    @Test
    void ifWithRoundParsesAndVisitsBack() {
        String formula = "MBR:[L] = IF(MBR:[R] > 0, @Round(MBR:[R] * 1.1, 2), null)";
        IfExpr ifExpr = (IfExpr) parse(formula).getRight();
        assertEquals("Round", ((OtherFun) ifExpr.getLeft()).getFunctionName());
        assertEquals("null", ifExpr.getRight().toString());
        String mdx = "IIF((" + REVENUE + " > 0),ROUND((" + REVENUE + " * 1.1),2),null)";
        assertEquals(mdx, rightMdx(formula));
        String visited = new FormulaVisit().visit(parse(formula), new FormulaVisitContext()).getFormulaStr();
        assertEquals(mdx, rightMdx(visited));
    }

    @Test
    void checkRejectsAComparisonAssigned() {
        String formula = "MBR:[L] = MBR:[R] > 0";
        RuleDto rule = Example.formulaRule(formula);
        parse("MBR:[L] = MBR:[R] - MBR:[C]").doCheck(new CheckEnvironment(modelCache, rule));
        assertThrows(ParseException.class, () -> parse(formula).doCheck(new CheckEnvironment(modelCache, rule)));
    }

    @Test
    void unbalancedFormulaFails() {
        assertThrows(RuntimeException.class, () -> parse("MBR:[L] = (MBR:[R] + 1"));
    }
}
