// Stand-in for the MDX engine's expression compiler (kd.epm.eb.algo.olap.mdx.calc.ExpCompiler).
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Exp;

/**
 * Compiles argument expressions for custom functions. The typed methods convert: a member or
 * tuple to its cell value, a number to an int or to text, a member or tuple to a one-element set.
 */
public interface ExpCompiler {

    /** Untyped: a member expression gives the Member, a value expression the raw value. */
    Calc compile(Exp exp) throws OlapException;

    StringCalc compileString(Exp exp) throws OlapException;

    IntegerCalc compileInteger(Exp exp) throws OlapException;

    BigDecimalCalc compileBigDecimal(Exp exp) throws OlapException;

    MemberCalc compileMember(Exp exp) throws OlapException;

    ListCalc compileList(Exp exp) throws OlapException;
}
