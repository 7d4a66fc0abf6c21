/*
 * Symbol ">=", read as two characters, at comparison priority 3.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Greater than or equal.
 */
public class GreaterThanOrEqualOper extends Oper {

    public GreaterThanOrEqualOper() {
        super(">=", 3);
    }
}
