// Stand-in for the MDX engine's literal node (part of kd.epm.eb.algo.olap.impl).
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.mdx.Exp;

/**
 * A number (category n), a string (S), null (u) or an empty argument slot (e).
 */
public class Literal implements Exp {

    public static final Literal EMPTY = new Literal('e', null);

    final char category;
    final Object value;

    public Literal(char category, Object value) {
        this.category = category;
        this.value = value;
    }

    @Override
    public String toString() {
        return category == 'S' ? "'" + value + "'" : category == 'e' ? "<empty>" : String.valueOf(value);
    }
}
