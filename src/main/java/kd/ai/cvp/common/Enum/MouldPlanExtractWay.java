/*
 * Lists the two extraction ways a plan can use. Each way has a display name, loaded by resource
 * key, and a code value kept in the plan's extract_way field.
 */
package kd.ai.cvp.common.Enum;

import kd.bos.dataentity.resource.ResManager;

/**
 * Extraction ways of an information extraction plan (value stored in extract_way).
 */
public enum MouldPlanExtractWay {
    LLM_EXTRACT("大模型提取", "MouldPlanExtractWay_0", "llm_extract"),
    MULTI_MODEL_EXTRACT("多模态提取", "MouldPlanExtractWay_1", "multi_model_extract");

    private final String name;
    private final String key;
    private final String value;

    MouldPlanExtractWay(String name, String key, String value) {
        this.name = name;
        this.key = key;
        this.value = value;
    }

    /**
     * The name is localised on every call through the resource key. The plan record holds the
     * value, not the name.
     */
    public String getName() {
        return ResManager.loadKDString(name, key, "ai-cvp-mservice", new Object[0]);
    }

    public String getValue() {
        return value;
    }
}
