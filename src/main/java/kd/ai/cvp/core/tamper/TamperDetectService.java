package kd.ai.cvp.core.tamper;

/**
 * Tamper detection of a file: creates a detection task and queries its result.
 */
public class TamperDetectService {
    public String createTask(String fileUrl, String scene) {
        throw new UnsupportedOperationException("issue 9");
    }

    public String queryResult(String taskId) {
        throw new UnsupportedOperationException("issue 9");
    }
}
