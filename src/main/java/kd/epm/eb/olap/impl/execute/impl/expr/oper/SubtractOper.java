/*
 * Symbol "-" at priority 4; the parser handles a leading minus separately.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Subtraction.
 */
public class SubtractOper extends Oper {

    public SubtractOper() {
        super("-", 4);
    }
}
