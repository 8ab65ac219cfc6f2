package kd.ai.cvp.entity.agentflow.Enum;

/**
 * Kind of field: a plain field, a base data reference or an entry (table).
 */
public enum DataTypeEnum {
    COMMON("common"),
    BASE("base"),
    ENTRY("entry");

    private final String value;

    DataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
