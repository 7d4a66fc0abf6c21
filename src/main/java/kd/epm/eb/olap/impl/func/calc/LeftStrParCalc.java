/*
 * Evaluates the string argument, then the length argument, and cuts the string to that many
 * leading characters; both argument calcs are also handed to the base class as its children.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;

/**
 * Returns the leftmost numLength characters of a string; a shorter string comes back whole.
 */
public class LeftStrParCalc extends AbstractStringCalc {

    private final StringCalc strCalc;
    private final IntegerCalc numLengthCalc;

    public LeftStrParCalc(Exp exp, StringCalc strCalc, IntegerCalc numLengthCalc) {
        super(exp, new Calc[]{strCalc, numLengthCalc});
        this.strCalc = strCalc;
        this.numLengthCalc = numLengthCalc;
    }

    @Override
    public String evaluateString(Evaluator evaluator) throws OlapException {
        String string = strCalc.evaluateString(evaluator);
        if (string == null) {
            return null;
        }
        // The length is evaluated only after the string proved non-null, so a null string gives
        // null without touching the length argument.
        int numLength = numLengthCalc.evaluateInteger(evaluator);
        // With "ABCDE" and 3, substring(0, 3) gives "ABC"; with 5 or 9 the string comes back
        // unchanged.
        return string.length() <= numLength ? string : string.substring(0, numLength);
    }
}
