package kd.ai.cvp.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * Access to the platform's local memory caches by region (used for LLM token counts).
 */
public class CacheUtils {
    public static LocalMemoryCache getLocalCache(String region) {
        return CacheFactory.getCommonCacheFactory().getLocalMemoryCache(region);
    }
}
