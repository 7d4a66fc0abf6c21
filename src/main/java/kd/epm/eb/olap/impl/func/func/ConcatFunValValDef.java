/*
 * Defines Concat for two values of any type. Both arguments are compiled generically, and each
 * evaluated result is passed through RuleFunctionUtils.getDateMemberValueObject with its own calc.
 * The two converted objects are then rendered with toString and joined. Null handling matches the
 * other Concat forms: a null side is dropped and two nulls give null.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractStringCalc;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;

/**
 * Concat(<Value>,<Value>)
 *
 */
public class ConcatFunValValDef extends FunDefBase{
    public static final ConcatFunValValDef instance = new ConcatFunValValDef();
    public ConcatFunValValDef() {
        super("Concat", "Concat(<Value>,<Value>)",
                "Returns the combined string.", "fSnn");
    }

    public Calc compileCall( FunCall call, ExpCompiler compiler ) throws OlapException {
        final Calc calc1 = compiler.compile(call.getArg(0));
        final Calc calc2 = compiler.compile(call.getArg(1));

        return new  AbstractStringCalc(call, new Calc[] { calc1, calc2 } ) {
            public String evaluateString(Evaluator evaluator) throws OlapException {

                Object obj1   =  calc1.evaluate(evaluator);
                // Each side is converted with its own calc, so calc1 pairs with obj1 and calc2
                // with obj2; mixing them would convert a value against the wrong expression.
                obj1 = RuleFunctionUtils.getDateMemberValueObject(calc1,evaluator,obj1);
                Object obj2   =  calc2.evaluate(evaluator);
                obj2 = RuleFunctionUtils.getDateMemberValueObject(calc2,evaluator,obj2);

                // The checks run on the converted objects, so a conversion that returns null makes
                // that side count as absent.
                if(obj1 == null && obj2 == null){
                    return null;
                }
                else if(obj1 == null){
                    return obj2.toString();
                }
                else if(obj2 == null){
                    return obj1.toString();
                }
                else{
                    // Both sides are turned to text only here, after nulls are excluded, so
                    // toString is never called on null.
                    String str1 = obj1.toString();
                    String str2 = obj2.toString();
                    return str1 + str2;
                }

            }
        };
    }
}
