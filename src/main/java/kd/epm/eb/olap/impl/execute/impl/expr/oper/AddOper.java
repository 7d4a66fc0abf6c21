/*
 * Symbol "+" at priority 4, level with subtraction.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Addition.
 */
public class AddOper extends Oper {

    public AddOper() {
        super("+", 4);
    }
}
