/*
 * Defines Right for a value of any type and a count. The value is compiled generically, the count
 * as an integer, and both go to RightValParCalc for evaluation.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.olap.impl.func.calc.RightValParCalc;

/**
 * Right(<Value>,<Numeric Expression>)
 *
 */
public class RightValParFunDef extends FunDefBase{
    public static final RightValParFunDef instance = new RightValParFunDef();
    public RightValParFunDef() {
        super("Right", "Right(<Value>,<Numeric Expression>)",
                "Return the rightmost N characters of the string.", "fSnn");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        // The first argument is left untyped by compile, so any conversion of it to text happens
        // inside RightValParCalc.
        Calc valCalc = compiler.compile(call.getArg(0));
        IntegerCalc numCalc = compiler.compileInteger(call.getArg(1));
        return new RightValParCalc(call, valCalc,numCalc);
    }
}
