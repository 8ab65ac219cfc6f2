package kd.ai.cvp.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of the algorithm service: posts a request to a path of the service with the request id as trace id.
 */
public class OcrHttpClientUtils {
    public static String kdCloudHttpClientTraceIdPost(String path, HttpEntity entity, String requestId) throws IOException {
        HttpPost post = new HttpPost(OcrMCUtils.getOcrServiceIp() + path);
        post.setHeader("traceId", requestId);
        post.setEntity(entity);
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
