// Stand-in for the platform's distributed sessionless cache: a map whose entries expire after the
// timeout that put is given. The launcher keeps the entries in its data file from one run to the next.
package kd.bos.cache;

import java.util.LinkedHashMap;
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

    /** The entries that have not expired: key -> {"value", "expiresAt" (millis; absent when it never expires)}. */
    Map<String, Map<String, Object>> entries() {
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        map.forEach((key, e) -> {
            if (e.expiresAt() >= System.currentTimeMillis()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("value", e.value());
                if (e.expiresAt() != Long.MAX_VALUE) {
                    entry.put("expiresAt", e.expiresAt());
                }
                entries.put(key, entry);
            }
        });
        return entries;
    }

    /** Replaces the entries with those given in the form entries() gives; expired ones are dropped. */
    void setEntries(Map<String, Map<String, Object>> entries) {
        map.clear();
        entries.forEach((key, entry) -> {
            Object expiresAt = entry.get("expiresAt");
            long expires = expiresAt == null ? Long.MAX_VALUE : ((Number) expiresAt).longValue();
            if (expires >= System.currentTimeMillis()) {
                map.put(key, new Entry((String) entry.get("value"), expires));
            }
        });
    }
}
