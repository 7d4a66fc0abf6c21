/*
 * Defines XRange: compiling turns two set arguments and five string arguments into calcs and hands
 * them to a new XRangeFunCalc, which does all the evaluation.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.XRangeFunCalc;

/**
 * XRange(<Set>,<Set>,<String>,<String>,<String>,<String>,<String>)
 */
public class XRangeFunDef extends FunDefBase {
    /**
     * Shared instance; the definition keeps no state.
     */
    public static final XRangeFunDef instance = new XRangeFunDef();

    public XRangeFunDef() {
        super("XRange", "XRange(<Set>,<Set>,<String>,<String>,<String>,<String>,<String>)",
                "Returns the tuple of the first member of each set.", "fxxxSSSSS");
    }

    /**
     * The arguments go to XRangeFunCalc in call order: the two sets, then model id, view id of each
     * set and dimension number of each set.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        // Argument positions are fixed: the calc takes its parameters by position, so moving an
        // argument changes which parameter it fills.
        return new XRangeFunCalc(call, compiler.compileList(call.getArg(0)), compiler.compileList(call.getArg(1)),
                compiler.compileString(call.getArg(2)), compiler.compileString(call.getArg(3)), compiler.compileString(call.getArg(4)),
                compiler.compileString(call.getArg(5)), compiler.compileString(call.getArg(6)));
    }
}
