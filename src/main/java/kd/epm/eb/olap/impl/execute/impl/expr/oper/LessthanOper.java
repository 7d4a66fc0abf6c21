/*
 * Symbol "<" at priority 3, read when no "=" or ">" follows.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Less than.
 */
public class LessthanOper extends Oper {

    public LessthanOper() {
        super("<", 3);
    }
}
