/*
 * Service names under which a licence count is taken. Each constant pairs a default Chinese text
 * with a resource key, and the display name is resolved from the key when it is read.
 */
package kd.ai.cvp.common.Enum;

import kd.bos.dataentity.resource.ResManager;

/**
 * Service names under which a licence count is taken.
 */
public enum LicenseCountServiceNameEnum {
    COMBINATION_OCR("组合识别", "LicenseCountServiceNameEnum_0"),
    EXTRACT_VARIABLES("变量位置提取", "LicenseCountServiceNameEnum_1"),
    QUICK_DOC_DIFF("快捷差异比对", "LicenseCountServiceNameEnum_2");

    private final String name;
    private final String key;

    LicenseCountServiceNameEnum(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        // Returns the text for this key from the ai-cvp-mservice resources, with the stored
        // Chinese text as its default.
        return ResManager.loadKDString(name, key, "ai-cvp-mservice", new Object[0]);
    }
}
