/*
 * Defines ToDate with a single numeric argument. The argument is compiled as a BigDecimal calc and
 * handed to ToDateCalc, which produces the result at evaluation time.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.ToDateCalc;

/**
 * ToDate(<Numeric Expression>)
 *
 */
public class ToDateFunDef extends FunDefBase {
    public static final ToDateFunDef instance = new ToDateFunDef();
    public ToDateFunDef() {
        super("ToDate", "ToDate(<Numeric Expression>)",
                "Returns the value by date mem.", "fSn");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        // compileBigDecimal requires the argument to compile as a numeric expression before it
        // reaches ToDateCalc.
        BigDecimalCalc bigDecimalCalc = compiler.compileBigDecimal(call.getArg(0));
        return new ToDateCalc(call, bigDecimalCalc);
    }
}
