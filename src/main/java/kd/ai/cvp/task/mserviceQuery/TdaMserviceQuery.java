package kd.ai.cvp.task.mserviceQuery;

/**
 * Query of a document comparison task.
 */
public class TdaMserviceQuery implements MserviceQuery {
    @Override
    public Object query(String taskId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
