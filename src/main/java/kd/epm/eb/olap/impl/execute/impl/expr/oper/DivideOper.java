/*
 * Symbol "/" at priority 5, level with multiplication, parsed left-associative.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * Division.
 */
public class DivideOper extends Oper {

    public DivideOper() {
        super("/", 5);
    }
}
