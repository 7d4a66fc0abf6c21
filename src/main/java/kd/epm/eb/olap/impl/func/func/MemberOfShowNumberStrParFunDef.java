/*
 * Defines MemberOfShowNumber with a text argument. The compiled calc evaluates the text, the set
 * and a root member on each call. It then looks the text up among the set's member names with
 * findMember, which the value variant reuses.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * MemberOfShowNumber(<String>,<Set>,<Member>)
 */
public class MemberOfShowNumberStrParFunDef extends FunDefBase {
    public static final MemberOfShowNumberStrParFunDef instance = new MemberOfShowNumberStrParFunDef();

    public MemberOfShowNumberStrParFunDef() {
        super("MemberOfShowNumber", "MemberOfShowNumber(<String>,<Set>,<Member>)",
                "Returns the member of the set whose number is the string.", "fmSxm");
    }

    /**
     * The member of the set whose number equals the text; when none does, the null member of the
     * root member's dimension.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final StringCalc strCalc = compiler.compileString(call.getArg(0));
        final ListCalc listCalc = compiler.compileList(call.getArg(1));
        final MemberCalc rootCalc = compiler.compileMember(call.getArg(2));
        return new AbstractMemberCalc(call, new Calc[]{strCalc, listCalc, rootCalc}) {
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                return findMember(strCalc.evaluateString(evaluator), listCalc.evaluateList(evaluator), rootCalc.evaluateMember(evaluator));
            }
        };
    }

    /**
     * Scans the set in order; the first member whose name equals the number wins, so a duplicate
     * name later in the set is never returned.
     */
    static Member findMember(String number, IList members, Member root) {
        for (Object element : members) {
            // equals is called on the member name, so a null number matches nothing and falls
            // through to the null member.
            if (((Member) element).getName().equals(number)) {
                return (Member) element;
            }
        }
        // The root member is used only for its dimension, to supply the null member.
        return root.getDimension().getNullMember();
    }
}
