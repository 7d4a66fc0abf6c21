/*
 * Serves as the base for formula operators: each subclass fixes a symbol and a priority through
 * the constructor, and nothing else varies. The return type and the arithmetic flag follow from
 * the priority alone, because isArithmetic tests priority >= 4. A new operator's priority
 * therefore decides both its parse order and whether it is typed Numeric or Boolean; priority 3
 * gives Boolean, for example.
 */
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

    /** The spelling in the formula text, in MDX and in the cube store's expression text. */
    public String getSymbol() {
        return symbol;
    }

    public int getPriority() {
        return priority;
    }

    /** Numeric for arithmetic, Boolean for comparisons and logic. */
    public FunReturnType getReturnType() {
        return isArithmetic() ? FunReturnType.Numeric : FunReturnType.Boolean;
    }

    /** True for + - * / (priority 4 and 5). */
    public boolean isArithmetic() {
        return priority >= 4;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
