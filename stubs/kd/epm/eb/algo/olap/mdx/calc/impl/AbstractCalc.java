// Stand-in for the MDX engine's calc base (kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public abstract class AbstractCalc implements Calc {

    /** exp is the call and calcs its argument calcs; nothing reads them back, so neither is kept. */
    public AbstractCalc(Exp exp, Calc[] calcs) {
    }
}
