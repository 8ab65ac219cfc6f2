/*
 * Groups a plan's number and name with its MserviceRetCoreVO fields; the list is held as given and
 * stays null until set.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * An extraction plan and its fields.
 */
public class MserviceRetVO {
    private String planNumber;
    private String planName;
    private List<MserviceRetCoreVO> fields;

    public String getPlanNumber() { return planNumber; }
    public void setPlanNumber(String planNumber) { this.planNumber = planNumber; }
    public String getPlanName() { return planName; }
    public void setPlanName(String planName) { this.planName = planName; }
    public List<MserviceRetCoreVO> getFields() { return fields; }
    public void setFields(List<MserviceRetCoreVO> fields) { this.fields = fields; }
}
