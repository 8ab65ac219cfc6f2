package kd.ai.cvp.task.mserviceQuery;

/**
 * Query of one kind of task by id, as IeCommonUtil.queryTask runs it.
 */
public interface MserviceQuery {
    Object query(String taskId);
}
