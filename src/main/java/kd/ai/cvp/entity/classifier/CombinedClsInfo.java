package kd.ai.cvp.entity.classifier;

import java.util.List;

/**
 * A combined classifier as sent to create, update or relink it: its templates and the large
 * models it uses.
 */
public class CombinedClsInfo {
    private String number;
    private String name;
    private List<String> templateNumbers;
    private List<String> llmNumbers;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getTemplateNumbers() { return templateNumbers; }
    public void setTemplateNumbers(List<String> templateNumbers) { this.templateNumbers = templateNumbers; }
    public List<String> getLlmNumbers() { return llmNumbers; }
    public void setLlmNumbers(List<String> llmNumbers) { this.llmNumbers = llmNumbers; }
}
