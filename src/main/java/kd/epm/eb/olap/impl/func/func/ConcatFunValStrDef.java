/*
 * Defines Concat for a value of any type followed by a string, the mirror of the string-value
 * form. The first argument is compiled generically and, once evaluated, is passed through
 * RuleFunctionUtils.getDateMemberValueObject before any null check. It is then joined as text with
 * the second, string argument. A null on either side is dropped, and two nulls give null.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * Concat(<Value>,<String>)
 *
 */
public class ConcatFunValStrDef extends FunDefBase {
    public static final ConcatFunValStrDef instance = new ConcatFunValStrDef();
    public ConcatFunValStrDef() {
        super("Concat", "Concat(<Value>,<String>)",
                "Returns the combined string.", "fSnS");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        final Calc calc1 = compiler.compile(call.getArg(0));
        final StringCalc calc2 = compiler.compileString(call.getArg(1));

        return new  AbstractStringCalc(call, new Calc[] { calc1, calc2 } ) {
            public String evaluateString(Evaluator evaluator) throws OlapException {

                Object obj1   =  calc1.evaluate(evaluator);
                // The converted object, not the raw evaluation result, is what the null checks and
                // toString below work on.
                obj1 = RuleFunctionUtils.getDateMemberValueObject(calc1,evaluator,obj1);
                // The second calc must yield a String or null, since its result is cast.
                String str2   =  (String) calc2.evaluate(evaluator);

                if(obj1 == null && str2 == null){
                    return null;
                }
                else if(obj1 == null){
                    return str2;
                }
                else if(str2 == null){
                    // Only the value is present, so the result is its toString alone.
                    return obj1.toString();
                }
                else{
                    // The value's text comes first, followed by the string, e.g. a value printing
                    // as "12" with "ab" gives "12ab".
                    String str1 = obj1.toString();
                    return str1 + str2;
                }

            }
        };
    }
}
