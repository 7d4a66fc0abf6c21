/*
 * Immutable, serializable wrapper of a request property value.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;

/**
 * A property value of a cube request.
 */
public class KDValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    /**
     * The constructor is private and valueOf takes only a String, so the held value is always a
     * String or null.
     */
    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(String value) {
        return new KDValue(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // String.valueOf makes a null value print as "null".
        return String.valueOf(value);
    }
}
