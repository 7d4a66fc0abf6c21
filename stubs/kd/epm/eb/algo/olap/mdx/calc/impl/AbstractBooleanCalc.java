// Stand-in for the MDX engine's calc base (kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBooleanCalc).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;

public abstract class AbstractBooleanCalc extends AbstractCalc implements BooleanCalc {

    public AbstractBooleanCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateBoolean(evaluator);
    }
}
