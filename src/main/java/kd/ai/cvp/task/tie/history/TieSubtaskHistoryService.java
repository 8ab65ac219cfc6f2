package kd.ai.cvp.task.tie.history;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sub-tasks of an extraction history, keyed by their LLM task id.
 */
public class TieSubtaskHistoryService {
    public static String getSubDocStrBySubTaskLlmTaskId(DynamicObject ieHistory, String llmTaskId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void updateSubTaskLlmTaskId(DynamicObject ieHistory, String oldLlmTaskId, String newLlmTaskId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
