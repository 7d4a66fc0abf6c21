/*
 * Does the same cut as the string variant, but the first argument may be any value. The value goes
 * with its calc and the evaluator through RuleFunctionUtils.getDateMemberValueObject, and the
 * result's toString is cut.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * Returns the leftmost numLength characters of the argument's string form (a date metric value as
 * its date text); a shorter string comes back whole.
 */
public class LeftValParCalc extends AbstractStringCalc {

    private final Calc calc;
    private final IntegerCalc numLengthCalc;

    public LeftValParCalc(Exp exp, Calc calc, IntegerCalc numLengthCalc) {
        super(exp, new Calc[]{calc, numLengthCalc});
        this.calc = calc;
        this.numLengthCalc = numLengthCalc;
    }

    @Override
    public String evaluateString(Evaluator evaluator) throws OlapException {
        Object evaluate = RuleFunctionUtils.getDateMemberValueObject(calc, evaluator, calc.evaluate(evaluator));
        if (evaluate == null) {
            return null;
        }
        // A null from the helper has already returned null, so the length argument is evaluated
        // only for a real value.
        int numLength = numLengthCalc.evaluateInteger(evaluator);
        String string = evaluate.toString();
        // A value whose text is "12345" with length 2 gives "12"; with length 7 it gives "12345".
        return string.length() <= numLength ? string : string.substring(0, numLength);
    }
}
