/*
 * Defines Left for a value of any type and a count. The value is compiled generically, the count
 * as an integer, and both are handed to LeftValParCalc, which evaluates them.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.olap.impl.func.calc.LeftValParCalc;

/**
 * Left(<Value>,<Numeric Expression>)
 *
 */
public class LeftValParFunDef extends FunDefBase {
    public static final LeftValParFunDef instance = new LeftValParFunDef();
    public LeftValParFunDef() {
        super("Left", "Left(<Value>,<Numeric Expression>)",
                "Return the first N characters on the left side of the string.", "fSnn");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        // compile rather than compileString keeps the first argument untyped; any turning of it
        // into text is left to LeftValParCalc.
        Calc valCalc = compiler.compile(call.getArg(0));
        IntegerCalc numCalc = compiler.compileInteger(call.getArg(1));
        return new LeftValParCalc(call, valCalc,numCalc);
    }
}
