/*
 * Holds a template's number and id with a map of its FieldVO fields. Output keeps these by
 * template number, and a FieldVO value may itself hold sub-fields or rows.
 */
package kd.ai.cvp.entity.agentflow;

import java.util.Map;

/**
 * Fields of a template or extraction plan.
 */
public class TemplateFieldVO {
    private String templateNumber;
    private String templateId;
    private Map<String, FieldVO> data;

    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public Map<String, FieldVO> getData() { return data; }
    public void setData(Map<String, FieldVO> data) { this.data = data; }
}
