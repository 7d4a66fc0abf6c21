/*
 * Defines the Children function in its member-plus-string form. The member argument and the string
 * argument are each compiled into a calc, and the actual evaluation is left to
 * AllDescendantsMemParCalc. The definition keeps no per-call state, so one shared instance can
 * serve every call.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.calc.AllDescendantsMemParCalc;

/**
 * Children(<Member>,String)
 *
 */
public class ChildrenMemParFunDef extends FunDefBase{
    public static final ChildrenMemParFunDef instance = new ChildrenMemParFunDef();
    public ChildrenMemParFunDef() {
        super("Children", "Children(<Member>,String)",
                "Returns the set of the all descendants of a set.", "fxmS");
    }

    /**
     * Argument 0 is compiled as a member and argument 1 as a string, in the same order the
     * AllDescendantsMemParCalc constructor takes them; a new calc is built on every compile.
     */
    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
        StringCalc datasetCalc = compiler.compileString(call.getArg(1));
        return new AllDescendantsMemParCalc(call, memberCalc, datasetCalc);
    }
}
