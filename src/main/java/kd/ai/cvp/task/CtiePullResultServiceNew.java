package kd.ai.cvp.task;

import kd.bos.context.RequestContext;

/**
 * Schedules the pulling of complex document extraction results from the algorithm service.
 */
public class CtiePullResultServiceNew {
    public static void executeQuery(RequestContext rc) {
        throw new UnsupportedOperationException("issue 6");
    }
}
