// Stand-in for the MDX engine's compiled expression type (kd.epm.eb.algo.olap.mdx.calc.BooleanCalc).
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface BooleanCalc extends Calc {

    /** An empty value gives false. */
    boolean evaluateBoolean(Evaluator evaluator) throws OlapException;
}
