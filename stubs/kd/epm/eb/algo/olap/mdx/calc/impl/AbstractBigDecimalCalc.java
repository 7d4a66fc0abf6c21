// Stand-in for the MDX engine's calc base (kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBigDecimalCalc).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;

public abstract class AbstractBigDecimalCalc extends AbstractCalc implements BigDecimalCalc {

    public AbstractBigDecimalCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateBigDecimal(evaluator);
    }
}
