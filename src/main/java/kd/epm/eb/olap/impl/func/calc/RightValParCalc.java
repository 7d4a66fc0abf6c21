/*
 * Evaluates an expression, passes the value through RuleFunctionUtils.getDateMemberValueObject,
 * and returns the last numLength characters of its string form. A string no longer than numLength
 * comes back whole. Computed substrings are cached per instance in subStringMap, keyed by text and
 * length, so repeated evaluations with the same inputs reuse the stored result. The array
 * constructor leaves calc and numLengthCalc null, so they must be set through the setters before
 * evaluateString runs.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

public class RightValParCalc extends AbstractStringCalc{

	private Calc calc;
    private IntegerCalc numLengthCalc;

	public RightValParCalc(Exp exp, Calc[] calcs) {
		super(exp, calcs);
	}

    public RightValParCalc(Exp exp, Calc calc, IntegerCalc numLengthCalc) {
        super(exp, new Calc[]{calc, numLengthCalc});
        this.calc = calc;
        this.numLengthCalc = numLengthCalc;
    }

    public Calc getCalc() {
        return calc;
    }

    public void setCalc(Calc calc) {
        this.calc = calc;
    }

    public IntegerCalc getNumLengthCalc() {
        return numLengthCalc;
    }

    public void setNumLengthCalc(IntegerCalc numLengthCalc) {
        this.numLengthCalc = numLengthCalc;
    }

    public Map<String, String> getSubStringMap() {
        return subStringMap;
    }

    public void setSubStringMap(Map<String, String> subStringMap) {
        this.subStringMap = subStringMap;
    }

    /**
     * This plain HashMap gains one entry for each distinct text and length pair that needs
     * cutting. It is read and written by every evaluation on this instance.
     */
    private Map<String,String> subStringMap = new HashMap<>(16);
	@Override
	public String evaluateString(Evaluator evaluator) throws OlapException {
		Object evaluate = calc.evaluate(evaluator);
        String resultSubString;
        evaluate = RuleFunctionUtils.getDateMemberValueObject(calc,evaluator, evaluate);
        if (evaluate == null){
            return null;
        }
        // Zero returns an empty string for any non-empty text. A negative length fails the check
        // below and makes substring throw StringIndexOutOfBoundsException.
        int numLength = numLengthCalc.evaluateInteger(evaluator);
        String string = evaluate.toString();
        if (string.length() <= numLength){
            return string;
        }
        // Example: text "ABC12" with length 3 gives the key "ABC12!3" and the result "C12", since
        // substring starts at 5 - 3 = 2.
        String cacheKey=string+'!'+numLength;
        String subString = subStringMap.get(cacheKey);
        if (subString==null){
            // rightmost numLength characters
            resultSubString = string.substring(string.length() - numLength);
            subStringMap.put(cacheKey,resultSubString);
        }else{
            resultSubString = subString;
        }
        return resultSubString;
	}
}
