/*
 * Defines the Children function in its set-plus-string form, the counterpart of the member form.
 * The first argument is compiled as a list rather than a member, and both compiled calcs go to
 * AllDescendantsSetParCalc, which evaluates them. No state is kept between calls.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.calc.AllDescendantsSetParCalc;

/**
 * Children(<Set>,String)
 *
 */
public class ChildrenSetParFunDef extends FunDefBase {
    public static final ChildrenSetParFunDef instance = new ChildrenSetParFunDef();
    public ChildrenSetParFunDef() {
        super("Children", "Children(<Set>,String)",
                "Returns the set of the all descendants of a set.", "fxxS");
    }

    /**
     * Argument 0 goes through compileList, so a set expression is accepted here; argument 1 is
     * compiled as a string and passed second to AllDescendantsSetParCalc.
     */
    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        ListCalc listCalc = compiler.compileList(call.getArg(0));
        StringCalc datasetCalc = compiler.compileString(call.getArg(1));
        return new AllDescendantsSetParCalc(call, listCalc, datasetCalc);
    }
}
