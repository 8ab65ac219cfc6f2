package kd.ai.cvp.task.tie.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Sub-tasks of an extraction history, keyed by their LLM task id: rows of the history's entry
 * subtaskentry holding llmtaskid and the sub-document sent (text, or "$ImageIds:" + image ids).
 */
public class TieSubtaskHistoryService {
    public static String getSubDocStrBySubTaskLlmTaskId(DynamicObject ieHistory, String llmTaskId) {
        for (DynamicObject row : ieHistory.getDynamicObjectCollection("subtaskentry")) {
            if (llmTaskId != null && llmTaskId.equals(row.getString("llmtaskid"))) {
                return row.getString("subdoc_tag");
            }
        }
        throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("信息提取子任务不存在，大模型任务id：{0}", "TieSubtaskHistoryService_0",
                "ai-cvp-mservice", new Object[]{llmTaskId})));
    }

    /** 子任务改指新的大模型任务；由调用方保存提取历史 */
    public static void updateSubTaskLlmTaskId(DynamicObject ieHistory, String oldLlmTaskId, String newLlmTaskId) {
        for (DynamicObject row : ieHistory.getDynamicObjectCollection("subtaskentry")) {
            if (oldLlmTaskId != null && oldLlmTaskId.equals(row.getString("llmtaskid"))) {
                row.set("llmtaskid", newLlmTaskId);
            }
        }
    }
}
