/*
 * Wraps a task lookup into a JSON response. A blank task id gives 40002 without calling the query,
 * and a lookup that returns null also gives 40002. An exception from the lookup is logged and
 * gives 40000, and any other result is returned as data with code 0.
 */
package kd.ai.cvp.task.tie;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.mserviceQuery.MserviceQuery;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs a task query and returns its result as JSON.
 */
public class IeCommonUtil {
    private static final Log logger = LogFactory.getLog(IeCommonUtil.class);

    /** 任务id为空或任务不存在时返回 40002，查询异常返回 40000，否则返回任务结果 */
    public static String queryTask(MserviceQuery query, String taskId) {
        // The trace id is read once up front, so every branch, including the error ones, carries
        // the same id.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData resultData;
        if (StringUtils.isBlank(taskId)) {
            resultData = new AlgoResultData(traceId, 40002, ResManager.loadKDString("任务id不能为空，请核实后再试。", "IeCommonUtil_0", "ai-cvp-mservice", new Object[0]));
        } else {
            try {
                Object data = query.query(taskId);
                // A null result is treated as a missing task, not as a failure.
                resultData = data == null
                        ? new AlgoResultData(traceId, 40002, ResManager.loadKDString("任务不存在，请核实后再试。", "IeCommonUtil_1", "ai-cvp-mservice", new Object[0]))
                        : new AlgoResultData(traceId, 0, ResManager.loadKDString("请求成功。", "IeCommonUtil_2", "ai-cvp-mservice", new Object[0]), data);
            } catch (Exception e) {
                // The exception is logged with the task id here because the response carries only
                // a generic message.
                logger.error("查询任务失败，任务id：" + taskId, e);
                resultData = new AlgoResultData(traceId, 40000, ResManager.loadKDString("查询任务失败，请联系管理员处理。", "IeCommonUtil_3", "ai-cvp-mservice", new Object[0]));
            }
        }
        return SerializationUtils.toJsonString(resultData);
    }
}
