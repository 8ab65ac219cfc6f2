package kd.ai.cvp.task.tie;

import kd.ai.cvp.task.mserviceQuery.MserviceQuery;

/**
 * Runs a task query and returns its result as JSON.
 */
public class IeCommonUtil {
    public static String queryTask(MserviceQuery query, String taskId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
