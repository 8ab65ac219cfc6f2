// Stand-in for the platform's temp file cache: uploaded files held in memory by URL
// ("tempfile/download.do?id=<uuid>&name=<file name>") until their timeout.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class TempFileCache {
    private record Entry(byte[] data, long expiresAt) {
    }

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        files.put(id, new Entry(data, System.currentTimeMillis() + timeoutSeconds * 1000L));
        return "tempfile/download.do?id=" + id + "&name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
    }

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(fileName, in.readAllBytes(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return entry(url) != null;
    }

    public InputStream getInputStream(String url) {
        Entry e = entry(url);
        if (e == null) {
            throw new KDBizException("temp file not found: " + url);
        }
        return new ByteArrayInputStream(e.data());
    }

    private Entry entry(String url) {
        String id = idOf(url);
        Entry e = id == null ? null : files.get(id);
        if (e != null && e.expiresAt() < System.currentTimeMillis()) {
            files.remove(id, e);
            return null;
        }
        return e;
    }

    private static String idOf(String url) {
        String marker = "tempfile/download.do?id=";
        int i = url == null ? -1 : url.indexOf(marker);
        if (i < 0) {
            return null;
        }
        int end = url.indexOf('&', i);
        return url.substring(i + marker.length(), end < 0 ? url.length() : end);
    }
}
