// Stand-in for the MDX engine's base of custom functions (kd.epm.eb.algo.olap.mdx.FunDefBase).
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

/**
 * The flags are: syntax (f function, p property, m method, i infix, P prefix), the return
 * category, then the parameter categories. Categories: m member, x set, n numeric, S string,
 * b logical, t tuple, v any value, i integer. A call is resolved by name (any case), syntax,
 * argument count and the cheapest conversion of argument categories to parameter categories.
 * The signature and description are not kept: nothing reads them back.
 */
public abstract class FunDefBase implements FunDef {

    private final String name;
    private final String flags;

    protected FunDefBase(String name, String signature, String description, String flags) {
        this.name = name;
        this.flags = flags;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFlags() {
        return flags;
    }

    @Override
    public abstract Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
