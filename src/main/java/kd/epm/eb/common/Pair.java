/*
 * Holds a fixed key and value. The object serializes only when both are serializable. onePair is a
 * factory with the same result as the constructor, and toString prints "(key,value)".
 */
package kd.epm.eb.common;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A key;
    private final B value;

    public Pair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    public static <A, B> Pair<A, B> onePair(A key, B value) {
        return new Pair<>(key, value);
    }

    public A getKey() {
        return key;
    }

    public B getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + key + "," + value + ")";
    }
}
