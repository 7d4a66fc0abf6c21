/*
 * Symbol "*" at priority 5; Parse2RPN also uses it for unary minus.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Multiplication.
 */
public class MultiplyOper extends Oper {

    public MultiplyOper() {
        super("*", 5);
    }
}
