/*
 * Defines Prior, which takes a current member, an integer offset and a set. The three arguments
 * are compiled to member, integer and list calcs and passed to PriorCalc, which works out the
 * result at evaluation time.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.olap.impl.func.calc.PriorCalc;

/**
 * Prior(<Member>, <Offset>/<Numeric Expression>, <Set>)
 *
 */
public class PriorFunDef extends FunDefBase{
    public static final PriorFunDef instance = new PriorFunDef();
    public PriorFunDef() {
        super("Prior", "Prior(<Member>,{<Offset>|<Numeric Expression>},<Set>)",
                "Returns the prior of a member at members.", "fmmnx");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        MemberCalc currMemberCalc = compiler.compileMember(call.getArg(0));
        // The offset is compiled as an integer, so a numeric expression is accepted in the offset
        // position.
        IntegerCalc offsetCalc = compiler.compileInteger(call.getArg(1));
        // The third argument is compiled as a list and passed as the last constructor argument,
        // after the member and offset.
        ListCalc sortListCalc = compiler.compileList(call.getArg(2));

        return new PriorCalc(call, currMemberCalc,offsetCalc,sortListCalc);
    }
}
