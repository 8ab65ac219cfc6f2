// Stand-in for the platform's cache factory: caches held in memory in this process; the distributed
// caches' entries can be taken out and put back, so that the launcher's data file carries them between runs.
package kd.bos.cache;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache getLocalMemoryCache(String region) {
        return local.computeIfAbsent(region, r -> new LocalMemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** The live entries of every distributed cache region: region -> key -> entry (see DistributeSessionlessCache). */
    public Map<String, Map<String, Map<String, Object>>> getDistributedEntries() {
        Map<String, Map<String, Map<String, Object>>> regions = new LinkedHashMap<>();
        distributed.forEach((region, cache) -> regions.put(region, cache.entries()));
        return regions;
    }

    /** Replaces every distributed cache region's entries with those given in the form getDistributedEntries() gives. */
    public void setDistributedEntries(Map<String, Map<String, Map<String, Object>>> regions) {
        Set<String> names = new HashSet<>(distributed.keySet());
        names.addAll(regions.keySet());
        names.forEach(region -> getDistributeSessionlessCache(region).setEntries(regions.getOrDefault(region, Map.of())));
    }
}
