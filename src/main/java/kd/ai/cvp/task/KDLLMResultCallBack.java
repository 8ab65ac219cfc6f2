package kd.ai.cvp.task;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Post-processing of a finished LLM extraction result into its extraction histories.
 */
public class KDLLMResultCallBack {
    public static void doAfterHandler(String result, DynamicObject llmHistory, DynamicObject ieHistory) {
        throw new UnsupportedOperationException("issue 4");
    }
}
