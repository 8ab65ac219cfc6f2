package kd.ai.cvp.core.cls;

/**
 * Creates classification tasks of a combined classifier over a set of files.
 */
public class ClassifierTaskService {
    public static String createClsTask(String clsId, String fileIds, String invalidFileIds, String callFrom, boolean isTest) {
        throw new UnsupportedOperationException("issue 7");
    }
}
