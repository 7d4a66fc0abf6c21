/*
 * Defines Concat for two string arguments. Both arguments are compiled as string calcs when the
 * call is compiled. The returned anonymous calc evaluates them against the current evaluator each
 * time and joins them. A null side is treated as absent, never as the text "null".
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

/**
 * Concat(<String>,<String>)
 */
public class ConcatFunStrStrDef extends FunDefBase {
    public static final ConcatFunStrStrDef instance = new ConcatFunStrStrDef();
    public ConcatFunStrStrDef() {
        super("Concat", "Concat(<String>,<String>)",
                "Returns the combined string.", "fSSS");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        final StringCalc calc1 = compiler.compileString(call.getArg(0));
        final StringCalc calc2 = compiler.compileString(call.getArg(1));

        return new  AbstractStringCalc(call, new Calc[] { calc1, calc2 } ) {
            // Both nulls give null, and a single null returns the other side unchanged: "ab" and
            // null gives "ab". Only two non-null values are joined, so "ab" and "cd" gives "abcd".
            public String evaluateString(Evaluator evaluator) throws OlapException {

                // Each calc must yield a String or null, because the results are cast directly to
                // String.
                String str1   =  (String) calc1.evaluate(evaluator);
                String str2   =  (String) calc2.evaluate(evaluator);
                if(str1 == null && str2 == null){
                    return null;
                }
                else if(str1 == null){
                    return str2;
                }
                else if(str2 == null) {
                    return str1;
                }
                return str1 + str2;
            }
        };
    }
}
