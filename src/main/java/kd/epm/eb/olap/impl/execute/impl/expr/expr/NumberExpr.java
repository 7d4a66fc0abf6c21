/*
 * Wraps a BigDecimal literal typed Numeric; toString uses toPlainString, so no exponent form
 * appears: 1E+3 prints as 1000, and 2.0 keeps its scale.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A number literal, kept with its scale ("2.0" has scale 1). MDX and store text are the plain
 * number, as is toString().
 */
public class NumberExpr extends LiteralExpr {

    private final BigDecimal number;

    public NumberExpr(BigDecimal number) {
        this.number = number;
    }

    public BigDecimal getNumber() {
        return number;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toString() {
        return number.toPlainString();
    }
}
