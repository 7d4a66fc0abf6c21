/*
 * One shared weak interner that deduplicates equal values across threads.
 */
package kd.epm.eb.common.cache.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Canonical instances of equal values, so that many rows can share one instance of each member
 * number. Shared by worker threads; the interner is thread-safe and drops values no longer used.
 */
public class ObjectCache {

    private static final ObjectCache INSTANCE = new ObjectCache();

    private final Interner<Object> interner = Interners.newWeakInterner();

    public static ObjectCache get() {
        return INSTANCE;
    }

    /**
     * The canonical instance equal to the value; null stays null.
     */
    public Object valueOf(Object value) {
        // The first instance interned becomes canonical and later equal values return it, so
        // callers must use the result, not their argument.
        return value == null ? null : interner.intern(value);
    }
}
