/*
 * Carries only a message, with no cause attached, and a fixed serialVersionUID of 1.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/**
 * A formula that cannot be parsed or fails its check. Unchecked: static helpers throw it without
 * a throws clause.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
