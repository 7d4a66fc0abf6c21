/*
 * Defines RoundUP over a numeric value and an integer scale. The value is compiled as a BigDecimal
 * calc and the scale as an integer calc. The returned anonymous calc evaluates both against the
 * evaluator on each call and delegates the rounding to RuleFunctionUtils.getRoundUPValue.
 */
package kd.epm.eb.olap.impl.func.func;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBigDecimalCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * RoundUP(<Numeric Expression>,<Integer Expression> [,RoundingMode] )
 */
public class RoundUPFunDef extends FunDefBase{
    public static final RoundUPFunDef instance = new RoundUPFunDef();
    public RoundUPFunDef() {
        super("RoundUP", "RoundUP(<Numeric Expression>, <Integer Expression> [,RoundingMode] )",
                "Returns the round up value with scale of a number.", "fnnn");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        final BigDecimalCalc calc0 = compiler.compileBigDecimal(call.getArg(0));
        final IntegerCalc calc1 = compiler.compileInteger(call.getArg(1));

        // Both calcs are registered as children of the returned calc, in value-then-scale order.
        return new AbstractBigDecimalCalc(call, new Calc[] { calc0, calc1}) {
            // Value and scale are re-read on every evaluation, since either can depend on the
            // evaluator's current context.
            public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
                BigDecimal value = calc0.evaluateBigDecimal(evaluator);
                // evaluateInteger gives a primitive int, and it is passed as the scale argument to
                // getRoundUPValue.
                int scale = calc1.evaluateInteger(evaluator);
                return RuleFunctionUtils.getRoundUPValue(value,scale);
            }
        };
    }
}
