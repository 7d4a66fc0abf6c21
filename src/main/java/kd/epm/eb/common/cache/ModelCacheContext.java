/*
 * Hands out one shared ModelCacheHelper per model id, loaded on first request; a load that throws
 * stores nothing, so the next call retries.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/** The model caches, one per model id, shared by all threads. */
public class ModelCacheContext {
    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>();

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(modelId, ModelCacheHelper::new);
    }
}
