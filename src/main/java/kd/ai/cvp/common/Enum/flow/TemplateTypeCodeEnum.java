package kd.ai.cvp.common.Enum.flow;

/**
 * Template types of the agent flow API: the template's form and the relate form that binds the
 * template to business objects and holds the field mapping.
 */
public enum TemplateTypeCodeEnum {
    OCR_TEMPLATE("ocr_template", "cvp_template", "cvp_template_relateconfig"),
    IE_PLAN("ie_plan", "cvp_ie_mouldplan", "cvp_ie_relateconfig");

    private final String code;
    private final String formid;
    private final String relateFormid;

    TemplateTypeCodeEnum(String code, String formid, String relateFormid) {
        this.code = code;
        this.formid = formid;
        this.relateFormid = relateFormid;
    }

    /**
     * The type with this code, ignoring case; null for an unknown code.
     */
    public static TemplateTypeCodeEnum getEnumByCode(String code) {
        for (TemplateTypeCodeEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }

    public String getFormid() {
        return formid;
    }

    public String getRelateFormid() {
        return relateFormid;
    }
}
