/*
 * Symbol OR at priority 1, the loosest binary operator.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logical or, from OR(a,b).
 */
public class OrOper extends Oper {

    public OrOper() {
        super("OR", 1);
    }
}
