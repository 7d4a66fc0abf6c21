/*
 * Defines MemberPropertiesFilter, which keeps the members of a set whose property matches one
 * value taken from the current cell. The comparison argument is split into its two operands. The
 * right operand is evaluated once per call, and the left one once per set member under that
 * member's context. IsAttributeFunDef.matches decides each pair.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;

/**
 * MemberPropertiesFilter(<Set>, `D`.CurrentMember.Properties('attr') = <Member>.Properties('attr'))
 */
public class MemberPropertiesFilterFunDef extends FunDefBase {
    public static final MemberPropertiesFilterFunDef instance = new MemberPropertiesFilterFunDef();

    public MemberPropertiesFilterFunDef() {
        super("MemberPropertiesFilter", "MemberPropertiesFilter(<Set>,<Logical Expression>)",
                "Returns the members of a set whose property equals the property of the current cell's member.", "fxxb");
    }

    /**
     * Unlike Filter, the right side of the comparison is evaluated once, in the cell's context. The
     * left side is then evaluated with each member of the set as the current member, and the members
     * whose property value matches are kept, in set order.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final ListCalc listCalc = compiler.compileList(call.getArg(0));
        // The second argument must be a function call with two operands; the comparison call
        // itself is never evaluated.
        FunCall condition = (FunCall) call.getArg(1);
        final Calc memberPropCalc = compiler.compile(condition.getArg(0));
        final Calc valueCalc = compiler.compile(condition.getArg(1));
        return new AbstractListCalc(call, new Calc[]{listCalc, memberPropCalc, valueCalc}) {
            public IList evaluateList(Evaluator evaluator) throws OlapException {
                Object value = valueCalc.evaluate(evaluator);
                // A fresh member list is made on each evaluation and filled in set order.
                IList result = ListFactoryFactory.getListFactory().createMemberList();
                for (Object element : listCalc.evaluateList(evaluator)) {
                    // Each member gets its own pushed evaluator, so setting its context does not
                    // change the evaluator used for the next member or by the caller.
                    Evaluator memberEvaluator = evaluator.push();
                    memberEvaluator.setContext((Member) element);
                    // With cell value East and members A (East), B (West) and C ([East, North]),
                    // the result is [A, C].
                    if (IsAttributeFunDef.matches(memberPropCalc.evaluate(memberEvaluator), value)) {
                        result.add(element);
                    }
                }
                return result;
            }
        };
    }
}
