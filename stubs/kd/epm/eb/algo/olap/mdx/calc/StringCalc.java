// Stand-in for the MDX engine's compiled expression type (kd.epm.eb.algo.olap.mdx.calc.StringCalc).
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface StringCalc extends Calc {

    String evaluateString(Evaluator evaluator) throws OlapException;
}
