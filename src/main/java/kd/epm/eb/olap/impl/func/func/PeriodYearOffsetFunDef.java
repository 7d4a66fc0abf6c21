/*
 * Defines PeriodYearOffset, taking a current period member, a relative offset, a period-system
 * standard string and a model code string. Each is compiled to its calc type and passed in that
 * order to PeriodYearOffsetCalc, which does the evaluation.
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
import kd.epm.eb.olap.impl.func.calc.PeriodYearOffsetCalc;

/**
 * PeriodYearOffset(<Member>,<Numeric Expression>,<String>,<String>)
 *
 * 参数一：当前期间成员/Period
 * 参数二：相对期间
 * 参数三：期间系统标准
 * 参数四：模型编码
 */
public class PeriodYearOffsetFunDef extends FunDefBase{
    public static final PeriodYearOffsetFunDef instance = new PeriodYearOffsetFunDef();
    public PeriodYearOffsetFunDef() {
        super("PeriodYearOffset", "PeriodYearOffset(<Member>,<Numeric Expression>,<String>,<String>)",
                "Returns the periodYearOffset of a member", "fmmnSS");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        MemberCalc currMemberCalc = compiler.compileMember(call.getArg(0));
        // The relative period is compiled with compileInteger, so the offset reaches the calc as
        // an integer.
        IntegerCalc offsetPeriodCalc = compiler.compileInteger(call.getArg(1));
        // Argument 2 is the period-system standard and argument 3 the model code, matching the
        // parameter list in the class comment and the order PeriodYearOffsetCalc's constructor
        // takes.
        StringCalc definePeriodCalc= compiler.compileString(call.getArg(2));
        StringCalc modelNumCalc= compiler.compileString(call.getArg(3));

        return new PeriodYearOffsetCalc(call, currMemberCalc,offsetPeriodCalc,definePeriodCalc,modelNumCalc);
    }
}
