/*
 * Defines GetName: the compiled calc evaluates its member argument on each call and returns the
 * member's caption as a string.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;

/**
 * GetName(<Member>)
 */
public class GetNameFunDef extends FunDefBase {
    /**
     * Shared instance; the definition keeps no state.
     */
    public static final GetNameFunDef instance = new GetNameFunDef();

    public GetNameFunDef() {
        super("GetName", "GetName(<Member>)", "Returns the display name of a member.", "fSm");
    }

    /**
     * The null member gives null.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
        return new AbstractStringCalc(call, new Calc[]{memberCalc}) {
            public String evaluateString(Evaluator evaluator) throws OlapException {
                Member member = memberCalc.evaluateMember(evaluator);
                // Returns the caption, while GetNumber returns getName, so the two functions
                // differ only in which member field they read.
                return member.isNull() ? null : member.getCaption();
            }
        };
    }
}
