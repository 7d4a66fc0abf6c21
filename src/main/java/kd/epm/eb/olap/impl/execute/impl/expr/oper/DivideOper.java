package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * Division.
 */
public class DivideOper extends Oper {

    public DivideOper() {
        super("/", 5);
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
