package kd.ai.cvp.task.tie;

import java.util.List;
import java.util.Map;

/**
 * Handles the platform's callbacks of classifier LLM responses and complex extraction messages.
 */
public class ComplexCallBackService {
    public static void callback(List<Map<String, String>> data) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void complexTieCallBack(String callbackStr) {
        throw new UnsupportedOperationException("issue 7");
    }
}
