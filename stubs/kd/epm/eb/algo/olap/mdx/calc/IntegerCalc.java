// Stand-in for the MDX engine's compiled expression type (kd.epm.eb.algo.olap.mdx.calc.IntegerCalc).
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface IntegerCalc extends Calc {

    /** An empty value gives 0. */
    int evaluateInteger(Evaluator evaluator) throws OlapException;
}
