/*
 * Defines Right for a string argument and a count. The string is compiled as a string calc and the
 * count as an integer calc. Both are handed to RightStrParCalc, which does the extraction when
 * evaluated.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.calc.RightStrParCalc;

/**
 * Right(<String>,<Numeric Expression>)
 */
public class RightStrParFunDef extends FunDefBase{
    public static final RightStrParFunDef instance = new RightStrParFunDef();
    public RightStrParFunDef() {
        super("Right", "Right(<String>,<Numeric Expression>)",
                "Return the rightmost N characters of the string.", "fSSn");
    }

    /**
     * Argument 0 must compile as a string and argument 1 as an integer; RightStrParCalc takes them
     * in that order.
     */
    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        StringCalc strCalc = compiler.compileString(call.getArg(0));
        IntegerCalc numCalc = compiler.compileInteger(call.getArg(1));
        return new RightStrParCalc(call, strCalc,numCalc);
    }
}
