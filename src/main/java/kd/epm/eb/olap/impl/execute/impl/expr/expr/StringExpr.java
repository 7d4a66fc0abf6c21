/*
 * Wraps string literal text typed String: toMdx returns the bare stored text, while toString adds
 * single quotes around it, so 'abc' is printed back as written.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A string literal 'text'; value is the text without the quotes. MDX and store text: 'text'.
 */
public class StringExpr extends LiteralExpr {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    /** The text without quotes; callers add them. */
    public String toMdx() {
        return value;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.String;
    }

    @Override
    public String toString() {
        return "'" + value + "'";
    }
}
