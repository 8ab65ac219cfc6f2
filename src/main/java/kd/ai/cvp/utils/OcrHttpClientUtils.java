package kd.ai.cvp.utils;

import java.io.IOException;
import org.apache.http.HttpEntity;

/**
 * HTTP client of the algorithm service: posts a request to a path of the service with the request id as trace id.
 */
public class OcrHttpClientUtils {
    public static String kdCloudHttpClientTraceIdPost(String path, HttpEntity entity, String requestId) throws IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
