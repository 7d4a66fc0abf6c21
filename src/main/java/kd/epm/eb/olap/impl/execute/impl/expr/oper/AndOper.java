/*
 * Symbol AND at priority 2: above OR, below comparisons.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Logical and, from AND(a,b).
 */
public class AndOper extends Oper {

    public AndOper() {
        super("AND", 2);
    }
}
