/*
 * Keeps one MemberPropCache per model id for all threads, built on first request by
 * computeIfAbsent; nothing here removes an entry.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/** The member property caches, one per model id. */
public class MemberPropCacheService {
    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(modelId, MemberPropCache::new);
    }
}
