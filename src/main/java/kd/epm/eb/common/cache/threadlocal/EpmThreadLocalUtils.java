/*
 * Per-thread maps keyed by model id; each thread has its own HashMaps, so no locking is needed,
 * and nothing in this class clears them.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Per-thread memos, per model, for the length of a request.
 */
public class EpmThreadLocalUtils {

    private static final ThreadLocal<Map<Long, Map<Long, String>>> RULE_LEFT_MEMBER_KEY = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Map<Long, Map<Long, Map<String, Long>>>> DIM_VIEW_MAP = ThreadLocal.withInitial(HashMap::new);

    /**
     * Rule id to the member key of the rule's left side, for the model. The map is kept for the
     * thread and is empty until filled.
     */
    public static Map<Long, String> getRuleLeftMemberKeyCache(Long modelId) {
        // Returns the stored map itself, so entries a caller puts there are seen by later calls on
        // the same thread.
        return RULE_LEFT_MEMBER_KEY.get().computeIfAbsent(modelId, k -> new HashMap<>());
    }

    /**
     * Dimension id to (key to view id) for the model, loaded once per thread.
     */
    public static Map<Long, Map<String, Long>> getDimViewMapCache(Long modelId, Supplier<Map<Long, Map<String, Long>>> loader) {
        // The loader runs only on the first call per model and thread; if it returns null, nothing
        // is stored and it runs again next time.
        return DIM_VIEW_MAP.get().computeIfAbsent(modelId, k -> loader.get());
    }
}
