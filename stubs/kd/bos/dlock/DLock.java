// Stand-in for the platform's cluster lock: in-process, one holder per key. It may be released
// from another thread than the one that took it, as callers do.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return HELD.add(key);
    }

    public void unlock() {
        HELD.remove(key);
    }
}
