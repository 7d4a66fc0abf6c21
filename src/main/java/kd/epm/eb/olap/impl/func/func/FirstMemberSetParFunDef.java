/*
 * Defines FirstMember over a set: the compiled calc evaluates the set argument on each call and
 * returns its first element as a member.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * FirstMember(<Set>)
 */
public class FirstMemberSetParFunDef extends FunDefBase {
    /**
     * Shared instance; the definition holds no state of its own.
     */
    public static final FirstMemberSetParFunDef instance = new FirstMemberSetParFunDef();

    public FirstMemberSetParFunDef() {
        super("FirstMember", "FirstMember(<Set>)", "Returns the first member of a set.", "fmx");
    }

    /**
     * The set arrives in its order; its first member is returned, null for an empty set.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final ListCalc listCalc = compiler.compileList(call.getArg(0));
        return new AbstractMemberCalc(call, new Calc[]{listCalc}) {
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                // The element is cast to Member, so the set argument must yield members; the
                // list's getFirst supplies the empty-set result.
                return (Member) listCalc.evaluateList(evaluator).getFirst();
            }
        };
    }
}
