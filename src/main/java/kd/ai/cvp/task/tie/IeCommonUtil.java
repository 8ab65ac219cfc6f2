package kd.ai.cvp.task.tie;

import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.mserviceQuery.MserviceQuery;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Runs a task query and returns its result as JSON.
 */
public class IeCommonUtil {
    public static String queryTask(MserviceQuery query, String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002,
                    ResManager.loadKDString("任务id不能为空，请检查后重试。", "IeCommonUtil_0", "ai-cvp-mservice", new Object[0])));
        }
        Object data = query.query(taskId);
        if (data == null) {
            return SerializationUtils.toJsonString(AlgoResultData.error(40002,
                    ResManager.loadKDString("任务不存在，请检查后重试。", "IeCommonUtil_1", "ai-cvp-mservice", new Object[0])));
        }
        return SerializationUtils.toJsonString(AlgoResultData.success(data));
    }
}
