/*
 * Finds the current member in an evaluated ordered set by name and steps back offset positions
 * from where it stands. All three arguments are evaluated on every call, before the search.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;

/**
 * The member offset places before the current member in the ordered set: 0 is the member itself,
 * 1 the one before it. Outside the set, or past its start or end, the result is the null member.
 */
public class PriorCalc extends AbstractMemberCalc {

    private final MemberCalc currMemberCalc;
    private final IntegerCalc offsetCalc;
    private final ListCalc sortListCalc;

    public PriorCalc(Exp exp, MemberCalc currMemberCalc, IntegerCalc offsetCalc, ListCalc sortListCalc) {
        super(exp, new Calc[]{currMemberCalc, offsetCalc, sortListCalc});
        this.currMemberCalc = currMemberCalc;
        this.offsetCalc = offsetCalc;
        this.sortListCalc = sortListCalc;
    }

    @Override
    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        Member current = currMemberCalc.evaluateMember(evaluator);
        int offset = offsetCalc.evaluateInteger(evaluator);
        IList sortList = sortListCalc.evaluateList(evaluator);
        // Members are matched by name, not identity, and the first match wins if a name appears
        // twice in the set.
        for (int i = 0; i < sortList.size(); i++) {
            if (current.getName().equals(((Member) sortList.get(i)).getName())) {
                // With the set [A, B, C] and current C, offset 1 gives j = 1, which is B; offset
                // -1 gives j = 3, past the end, so the result is the null member.
                int j = i - offset;
                return j >= 0 && j < sortList.size() ? (Member) sortList.get(j) : current.getDimension().getNullMember();
            }
        }
        return current.getDimension().getNullMember();
    }
}
