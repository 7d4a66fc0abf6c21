/*
 * Immutable pair with public final fields; it serializes only when both key and value are
 * serializable.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K key;
    public final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
