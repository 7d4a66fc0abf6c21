/*
 * Defines PeriodOffset, which takes a member, an integer offset and two strings. Each argument is
 * compiled to the matching calc type, and all four go to PeriodOffsetCalc in argument order. The
 * definition itself does no period arithmetic.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.calc.PeriodOffsetCalc;

/**
 * PeriodOffset(<Member>,<Numeric Expression>,<String>,<String>)
 *
 */
public class PeriodOffsetFunDef extends FunDefBase {
    public static final PeriodOffsetFunDef instance = new PeriodOffsetFunDef();
    public PeriodOffsetFunDef() {
        super("PeriodOffset", "PeriodOffset(<Member>,<Numeric Expression>,<String>,<String>)",
                "Returns the periodOffset of a member", "fmmnSS");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        MemberCalc currMemberCalc = compiler.compileMember(call.getArg(0));
        IntegerCalc offsetPeriodCalc = compiler.compileInteger(call.getArg(1));
        // Here argument 2 is the model number and argument 3 the datum string. PeriodYearOffset
        // takes its two strings in the other role order, so the two functions' argument lists are
        // not interchangeable.
        StringCalc modelNumCalc= compiler.compileString(call.getArg(2));
        StringCalc datumCalc= compiler.compileString(call.getArg(3));
        // The constructor receives the calcs as member, offset, model number, datum; changing this
        // order would feed the strings into the wrong parameters.
        return new PeriodOffsetCalc(call, currMemberCalc,offsetPeriodCalc,modelNumCalc,datumCalc);
    }
}
