package kd.ai.cvp.entity.agentflow;

/**
 * One field of a template or business object: its name, field type (DataTypeEnum), value type
 * (FieldTypeEnum) and value (a text, a map of sub-fields or a list of rows).
 */
public class FieldVO {
    private String keyName;
    private String type;
    private String dataType;
    private Object value;

    public String getKeyName() { return keyName; }
    public void setKeyName(String keyName) { this.keyName = keyName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
