package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * Addition.
 */
public class AddOper extends Oper {

    public AddOper() {
        super("+", 4);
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
