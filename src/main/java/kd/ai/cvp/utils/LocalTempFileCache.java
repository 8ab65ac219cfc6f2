package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Temp files of recognition requests: opens and removes a saved temp file by its id.
 */
public class LocalTempFileCache {
    public static InputStream getInputStream(String tempFileId) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }

    public static void remove(String tempFileId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
