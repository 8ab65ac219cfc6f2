package kd.ai.cvp.entity.agentflow.Enum;

/**
 * How mapped data is written to the business object.
 */
public enum DataUpdateTypeEnum {
    INSERT("insert");

    private final String type;

    DataUpdateTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
