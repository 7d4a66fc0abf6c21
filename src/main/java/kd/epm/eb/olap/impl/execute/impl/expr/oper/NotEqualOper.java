/*
 * Symbol "<>", read from "<" followed by ">", priority 3.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Inequality.
 */
public class NotEqualOper extends Oper {

    public NotEqualOper() {
        super("<>", 3);
    }
}
