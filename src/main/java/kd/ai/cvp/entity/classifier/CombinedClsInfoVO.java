/*
 * Bean for a stored combined classifier, known by a numeric id as well as its number. Unlike
 * CombinedClsInfo, it has no template list. An unset id reads 0 because the field is a primitive
 * long.
 */
package kd.ai.cvp.entity.classifier;

import java.util.List;

/**
 * A saved combined classifier.
 */
public class CombinedClsInfoVO {
    private long id;
    private String number;
    private String name;
    private List<String> llmNumbers;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getLlmNumbers() { return llmNumbers; }
    public void setLlmNumbers(List<String> llmNumbers) { this.llmNumbers = llmNumbers; }
}
