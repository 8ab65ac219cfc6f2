package kd.ai.cvp.task.mserviceQuery;

/**
 * Query of an information extraction task.
 */
public class TieMserviceQuery implements MserviceQuery {
    @Override
    public Object query(String taskId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
