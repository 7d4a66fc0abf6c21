/*
 * Defines Left for a string argument and a count. The string is compiled as a string calc and the
 * count as an integer calc. Both go to LeftStrParCalc, which performs the extraction at evaluation
 * time.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.calc.LeftStrParCalc;

/**
 * Left(<String>,<Numeric Expression>)
 */
public class LeftStrParFunDef extends FunDefBase{
    public static final LeftStrParFunDef instance = new LeftStrParFunDef();
    public LeftStrParFunDef() {
        super("Left", "Left(<String>,<Numeric Expression>)",
                "Return the first N characters on the left side of the string.", "fSSn");
    }

    /**
     * The count goes through compileInteger, so LeftStrParCalc receives an integer calc rather
     * than a general numeric one.
     */
    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        StringCalc strCalc = compiler.compileString(call.getArg(0));
        IntegerCalc numCalc = compiler.compileInteger(call.getArg(1));
        return new LeftStrParCalc(call, strCalc,numCalc);
    }
}
