package kd.ai.cvp.entity.agentflow;

import java.util.Map;

/**
 * Template fields and mapped business object fields, keyed by template number and form id.
 */
public class Output {
    private Map<String, TemplateFieldVO> templateOutput;
    private Map<String, BizObjFieldVO> bizOutput;

    public Map<String, TemplateFieldVO> getTemplateOutput() { return templateOutput; }
    public void setTemplateOutput(Map<String, TemplateFieldVO> templateOutput) { this.templateOutput = templateOutput; }
    public Map<String, BizObjFieldVO> getBizOutput() { return bizOutput; }
    public void setBizOutput(Map<String, BizObjFieldVO> bizOutput) { this.bizOutput = bizOutput; }
}
