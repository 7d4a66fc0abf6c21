// Stand-in for the MDX engine's calc base (kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public abstract class AbstractMemberListCalc extends AbstractListCalc {

    public AbstractMemberListCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    public abstract IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException;

    @Override
    public IList evaluateList(Evaluator evaluator) throws OlapException {
        return evaluateMemberList(evaluator);
    }
}
