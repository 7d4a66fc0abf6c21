// Stand-in for the MDX engine's calc base (kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;

public abstract class AbstractListCalc extends AbstractCalc implements ListCalc {

    public AbstractListCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateList(evaluator);
    }
}
