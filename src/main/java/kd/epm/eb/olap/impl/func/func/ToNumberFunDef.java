/*
 * Defines ToNumber: each evaluation runs the argument through
 * RuleFunctionUtils.getDateMemberValueObject and turns the result into a BigDecimal.
 */
package kd.epm.eb.olap.impl.func.func;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBigDecimalCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * ToNumber(<Value>)
 */
public class ToNumberFunDef extends FunDefBase {
    /**
     * Shared instance; the definition keeps no state.
     */
    public static final ToNumberFunDef instance = new ToNumberFunDef();

    public ToNumberFunDef() {
        super("ToNumber", "ToNumber(<Value>)", "Returns the number a value or its text stands for.", "fnv");
    }

    /**
     * A number, or text such as " 3 " from a string function, as a number; null or blank gives null.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final Calc calc = compiler.compile(call.getArg(0));
        return new AbstractBigDecimalCalc(call, new Calc[]{calc}) {
            public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
                Object value = RuleFunctionUtils.getDateMemberValueObject(calc, evaluator, calc.evaluate(evaluator));
                // A BigDecimal is returned as is; any other number goes through its text, so the
                // Integer 7 becomes 7.
                if (value instanceof BigDecimal) {
                    return (BigDecimal) value;
                }
                String text = value == null ? "" : value.toString().trim();
                // Text is trimmed before parsing, so " 1.50 " gives 1.50 with its scale kept; text
                // that is not a number makes the BigDecimal constructor throw
                // NumberFormatException.
                return text.isEmpty() ? null : new BigDecimal(text);
            }
        };
    }
}
