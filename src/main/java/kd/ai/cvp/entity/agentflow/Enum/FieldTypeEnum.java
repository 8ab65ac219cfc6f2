/*
 * getValue gives the lower-case text form of each type; for example, ARRAY gives array.
 */
package kd.ai.cvp.entity.agentflow.Enum;

/**
 * Type of a field's value.
 */
public enum FieldTypeEnum {
    STRING("string"),
    OBJECT("object"),
    ARRAY("array");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
