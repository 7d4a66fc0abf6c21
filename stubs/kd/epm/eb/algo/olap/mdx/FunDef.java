// Stand-in for the MDX engine's function definition (kd.epm.eb.algo.olap.mdx.FunDef).
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public interface FunDef {

    String getName();

    /** Syntax letter, return category letter, then one category letter per parameter. */
    String getFlags();

    Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
