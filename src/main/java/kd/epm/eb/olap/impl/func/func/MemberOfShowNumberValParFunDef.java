/*
 * Defines MemberOfShowNumber for any value: each evaluation turns the value into text and hands
 * it, with the evaluated set and root member, to MemberOfShowNumberStrParFunDef.findMember.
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
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * MemberOfShowNumber(<Value>,<Set>,<Member>)
 */
public class MemberOfShowNumberValParFunDef extends FunDefBase {
    /**
     * Shared instance; the definition keeps no state.
     */
    public static final MemberOfShowNumberValParFunDef instance = new MemberOfShowNumberValParFunDef();

    public MemberOfShowNumberValParFunDef() {
        super("MemberOfShowNumber", "MemberOfShowNumber(<Value>,<Set>,<Member>)",
                "Returns the member of the set whose number is the value.", "fmnxm");
    }

    /**
     * The value is taken as text (a date metric value as its date text), then found as the Str variant does.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final Calc valCalc = compiler.compile(call.getArg(0));
        final ListCalc listCalc = compiler.compileList(call.getArg(1));
        final MemberCalc rootCalc = compiler.compileMember(call.getArg(2));
        return new AbstractMemberCalc(call, new Calc[]{valCalc, listCalc, rootCalc}) {
            public Member evaluateMember(Evaluator evaluator) throws OlapException {
                // The raw value goes to RuleFunctionUtils.getDateMemberValueObject together with
                // its calc and the evaluator, the same step ToString and ToNumber take.
                Object value = RuleFunctionUtils.getDateMemberValueObject(valCalc, evaluator, valCalc.evaluate(evaluator));
                // A null value becomes a null number, which findMember never matches, so the
                // result is the root dimension's null member; a value whose toString is "12" is
                // looked up as the name "12".
                return MemberOfShowNumberStrParFunDef.findMember(value == null ? null : value.toString(),
                        listCalc.evaluateList(evaluator), rootCalc.evaluateMember(evaluator));
            }
        };
    }
}
