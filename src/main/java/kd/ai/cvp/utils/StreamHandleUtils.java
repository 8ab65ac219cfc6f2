package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream checks: tells whether a stream's content is of the given file type (empty answer = it is).
 */
public class StreamHandleUtils {
    public static String validFileType(InputStream inputStream, String type) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
