// Stand-in for the MDX engine's compiled expression type (kd.epm.eb.algo.olap.mdx.calc.Calc).
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface Calc {

    /** The raw result: BigDecimal, String, Boolean, Member, Member[], IList, or null for empty. */
    Object evaluate(Evaluator evaluator) throws OlapException;
}
