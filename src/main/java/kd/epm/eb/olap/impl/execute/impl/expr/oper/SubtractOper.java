package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * Subtraction.
 */
public class SubtractOper extends Oper {

    public SubtractOper() {
        super("-", 4);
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
