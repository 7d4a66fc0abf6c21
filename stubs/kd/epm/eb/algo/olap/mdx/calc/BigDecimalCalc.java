// Stand-in for the MDX engine's compiled expression type (kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc).
package kd.epm.eb.algo.olap.mdx.calc;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface BigDecimalCalc extends Calc {

    /** An empty cell gives null. */
    BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException;
}
