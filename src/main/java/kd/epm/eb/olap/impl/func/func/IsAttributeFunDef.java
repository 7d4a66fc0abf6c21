/*
 * Defines IsAttribute, a boolean test on a member's property. Compiling splits the comparison into
 * its two operands. Each evaluation then compares their values with matches, which
 * MemberPropertiesFilter also uses.
 */
package kd.epm.eb.olap.impl.func.func;

import java.math.BigDecimal;
import java.util.Collection;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBooleanCalc;

/**
 * IsAttribute(<Member>.Properties('attr') = <Value>)
 */
public class IsAttributeFunDef extends FunDefBase {
    public static final IsAttributeFunDef instance = new IsAttributeFunDef();

    public IsAttributeFunDef() {
        super("IsAttribute", "IsAttribute(<Logical Expression>)",
                "Returns whether the member carries the attribute value.", "fbb");
    }

    /**
     * The argument is the comparison `D`.CurrentMember.Properties('attr') = value. A member may carry
     * several values of one property, so the test is whether any of them equals the value.
     */
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        // The argument must be a function call with two operands; only the operands are compiled,
        // and matches does the comparing instead of the call itself.
        FunCall condition = (FunCall) call.getArg(0);
        final Calc propertyCalc = compiler.compile(condition.getArg(0));
        final Calc valueCalc = compiler.compile(condition.getArg(1));
        return new AbstractBooleanCalc(call, new Calc[]{propertyCalc, valueCalc}) {
            public boolean evaluateBoolean(Evaluator evaluator) throws OlapException {
                return matches(propertyCalc.evaluate(evaluator), valueCalc.evaluate(evaluator));
            }
        };
    }

    /**
     * Whether a property value (one value or a collection of them) equals the expected value (or
     * one of them). Numbers compare by value, 3 equals 3.0; null matches nothing.
     */
    static boolean matches(Object value, Object expected) {
        // Collections on either side are unpacked by recursion, so nested ones work too; with
        // value [A, B] and expected B, the second element matches.
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (matches(v, expected)) {
                    return true;
                }
            }
            return false;
        }
        if (expected instanceof Collection) {
            for (Object e : (Collection<?>) expected) {
                if (matches(value, e)) {
                    return true;
                }
            }
            return false;
        }
        // Both sides compare as text, so the number 3 and the string "3" are equal as well.
        return value != null && expected != null && text(value).equals(text(expected));
    }

    private static String text(Object value) {
        // Numbers go through BigDecimal with trailing zeros stripped and plain notation: 3.0 and 3
        // both become "3", and 1E+2 becomes "100".
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : value.toString();
    }
}
