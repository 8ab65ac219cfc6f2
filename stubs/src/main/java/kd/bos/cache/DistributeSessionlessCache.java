// Stand-in for the platform's distributed sessionless cache: a map whose entries expire after the
// timeout that put is given.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private record Entry(String value, long expiresAt) {
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    public Object get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt() < System.currentTimeMillis()) {
            map.remove(key, e);
            return null;
        }
        return e.value();
    }

    public void put(String key, String value) {
        map.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String key, String value, int timeoutSeconds) {
        map.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public void remove(String key) {
        map.remove(key);
    }
}
