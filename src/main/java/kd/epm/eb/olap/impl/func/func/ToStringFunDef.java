/*
 * Defines ToString: each evaluation runs its argument through
 * RuleFunctionUtils.getDateMemberValueObject and returns the result's toString.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * ToString(<Value>)
 */
public class ToStringFunDef extends FunDefBase {
    /**
     * Shared instance; the definition keeps no state.
     */
    public static final ToStringFunDef instance = new ToStringFunDef();

    public ToStringFunDef() {
        super("ToString", "ToString(<Value>)", "Returns the text of a value.", "fSn");
    }

    /**
     * A date metric value gives its date text, any other value its toString; null stays null.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final Calc calc = compiler.compile(call.getArg(0));
        return new AbstractStringCalc(call, new Calc[]{calc}) {
            public String evaluateString(Evaluator evaluator) throws OlapException {
                // The raw value is passed with its calc and the evaluator, the same step ToNumber,
                // LeftValParCalc and the value variant of MemberOfShowNumber take, so all of them
                // read an argument the same way.
                Object value = RuleFunctionUtils.getDateMemberValueObject(calc, evaluator, calc.evaluate(evaluator));
                return value == null ? null : value.toString();
            }
        };
    }
}
