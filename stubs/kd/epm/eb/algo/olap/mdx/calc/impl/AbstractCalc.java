// Stand-in for the MDX engine's calc base (kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public abstract class AbstractCalc implements Calc {

    protected final Exp exp;
    protected final Calc[] calcs;

    public AbstractCalc(Exp exp, Calc[] calcs) {
        this.exp = exp;
        this.calcs = calcs;
    }

    public Exp getExp() {
        return exp;
    }

    public Calc[] getCalcs() {
        return calcs;
    }
}
