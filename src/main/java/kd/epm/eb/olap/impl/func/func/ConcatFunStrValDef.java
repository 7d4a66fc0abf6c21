/*
 * Defines Concat for a string followed by a value of any type. The second argument is compiled
 * generically. After evaluation it is passed, with its calc and the evaluator, through
 * RuleFunctionUtils.getDateMemberValueObject. Null checks and toString then apply to whatever
 * object comes back. Null sides are skipped rather than printed.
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
 * Concat(<String>,<Value>)
 */
public class ConcatFunStrValDef extends FunDefBase{
    public static final ConcatFunStrValDef instance = new ConcatFunStrValDef();
    public ConcatFunStrValDef() {
        super("Concat", "Concat(<String>,<Value>)",
                "Returns the combined string.", "fSSn");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        final StringCalc calc1 = compiler.compileString(call.getArg(0));
        // compile instead of compileString lets the second argument be any expression type, not
        // just text.
        final Calc calc2 = compiler.compile(call.getArg(1));

        return new  AbstractStringCalc(call, new Calc[] { calc1, calc2 } ) {
            public String evaluateString(Evaluator evaluator) throws OlapException {

                String str1   =  (String) calc1.evaluate(evaluator);
                Object obj2   =  calc2.evaluate(evaluator);
                // This replacement runs before the null checks, so a null or non-null result here
                // decides which branch below is taken.
                obj2 = RuleFunctionUtils.getDateMemberValueObject(calc2,evaluator,obj2);
                if(str1 == null && obj2 == null){
                    return null;
                }
                else if(str1 == null){
                    // With no string present, the result is just the value's toString, with no
                    // separator or prefix.
                    return obj2.toString();
                }
                else if(obj2 == null){
                    return str1;
                }
                else{
                    // String first, then the value's text, in argument order.
                    String str2 = obj2.toString();
                    return str1 + str2;
                }

            }
        };
    }
}
