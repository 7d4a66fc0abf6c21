/*
 * Symbol ">" at priority 3, shared by all comparison operators.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Greater than.
 */
public class GreaterThanOper extends Oper {

    public GreaterThanOper() {
        super(">", 3);
    }
}
