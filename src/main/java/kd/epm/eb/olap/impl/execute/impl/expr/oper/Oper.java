package kd.epm.eb.olap.impl.execute.impl.expr.oper;

import java.io.Serializable;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A binary operator of a rule formula. The priority orders operators for the parser: a higher
 * value binds tighter (OR 1, AND 2, comparisons 3, + - 4, * / 5).
 */
public abstract class Oper implements Serializable {

    private final String symbol;
    private final int priority;

    protected Oper(String symbol, int priority) {
        this.symbol = symbol;
        this.priority = priority;
    }

    /** The spelling in the formula text. */
    public String getSymbol() {
        return symbol;
    }

    public int getPriority() {
        return priority;
    }

    /** The spelling in MDX. */
    public String toMdx() {
        return symbol;
    }

    /** The spelling in the cube store's expression text. */
    public String toShrek() {
        return symbol;
    }

    /** Numeric for arithmetic, Boolean for comparisons and logic. */
    public FunReturnType getReturnType() {
        return FunReturnType.Boolean;
    }

    /** True for + - * /. */
    public boolean isArithmetic() {
        return false;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
