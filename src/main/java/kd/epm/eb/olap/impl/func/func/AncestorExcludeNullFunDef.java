/*
 * Defines the AncestorExcludeNull function. Compiling a call builds a member calc that evaluates
 * the member and the level, then walks up the parents that many times.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * AncestorExcludeNull(<Member>,<Numeric Expression>)
 */
public class AncestorExcludeNullFunDef extends FunDefBase {
    /**
     * A single shared instance serves all calls; the compiled calc holds all per-call state, so
     * the definition has none.
     */
    public static final AncestorExcludeNullFunDef instance = new AncestorExcludeNullFunDef();

    public AncestorExcludeNullFunDef() {
        super("AncestorExcludeNull", "AncestorExcludeNull(<Member>,<Numeric Expression>)",
                "Returns the ancestor of a member the given number of levels up.", "fmmn");
    }

    /**
     * Level 1 is the parent, 2 the grandparent. A member with fewer ancestors than the level gives
     * the null member.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
        final IntegerCalc levelCalc = compiler.compileInteger(call.getArg(1));
        return new AbstractMemberCalc(call, new Calc[]{memberCalc, levelCalc}) {
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                Member member = memberCalc.evaluateMember(evaluator);
                int level = levelCalc.evaluateInteger(evaluator);
                Member ancestor = member;
                // The walk stops early at a null reference or at the null member, so getParent is
                // never called on either; a level of 0 or less returns the member itself.
                for (int i = 0; i < level && ancestor != null && !ancestor.isNull(); i++) {
                    ancestor = ancestor.getParent();
                }
                // A null parent, reached above the top member, is replaced by the null member of
                // the starting member's dimension.
                return ancestor == null ? member.getDimension().getNullMember() : ancestor;
            }
        };
    }
}
