/*
 * Symbol "<=", read as two characters, at comparison priority 3.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Less than or equal.
 */
public class LessthanOrEqualOper extends Oper {

    public LessthanOrEqualOper() {
        super("<=", 3);
    }
}
