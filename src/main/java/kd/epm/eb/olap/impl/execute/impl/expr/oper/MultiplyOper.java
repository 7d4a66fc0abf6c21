package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * Multiplication.
 */
public class MultiplyOper extends Oper {

    public MultiplyOper() {
        super("*", 5);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public boolean isArithmetic() {
        return true;
    }
}
