/*
 * Stores a bare formula word unchanged and types it Word, which sets it apart from numbers and
 * strings; toString returns the stored word exactly.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * A bare word of the formula; the one in use is null (an empty value). MDX and store text: the
 * word itself.
 */
public class WordExpr extends LiteralExpr {

    private final String word;

    public WordExpr(String word) {
        this.word = word;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }

    @Override
    public String toString() {
        return word;
    }
}
