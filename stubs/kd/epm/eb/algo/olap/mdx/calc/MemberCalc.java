// Stand-in for the MDX engine's compiled expression type (kd.epm.eb.algo.olap.mdx.calc.MemberCalc).
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface MemberCalc extends Calc {

    /** Never null: "no member" is the null member of the dimension. */
    Member evaluateMember(Evaluator evaluator) throws OlapException;
}
