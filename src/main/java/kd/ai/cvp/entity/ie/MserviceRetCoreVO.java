/*
 * Bean of flat strings for one field of a plan. fname and fnumber name the field, and
 * fisTableField is text rather than a boolean. The table name and number sit beside them in the
 * same object. MserviceRetVO lists these for each plan.
 */
package kd.ai.cvp.entity.ie;

/**
 * One extraction field of a plan; table fields also name their table.
 */
public class MserviceRetCoreVO {
    private String fisTableField;
    private String fname;
    private String fnumber;
    private String ftableName;
    private String ftableNumber;

    public String getFisTableField() { return fisTableField; }
    public void setFisTableField(String fisTableField) { this.fisTableField = fisTableField; }
    public String getFname() { return fname; }
    public void setFname(String fname) { this.fname = fname; }
    public String getFnumber() { return fnumber; }
    public void setFnumber(String fnumber) { this.fnumber = fnumber; }
    public String getFtableName() { return ftableName; }
    public void setFtableName(String ftableName) { this.ftableName = ftableName; }
    public String getFtableNumber() { return ftableNumber; }
    public void setFtableNumber(String ftableNumber) { this.ftableNumber = ftableNumber; }
}
