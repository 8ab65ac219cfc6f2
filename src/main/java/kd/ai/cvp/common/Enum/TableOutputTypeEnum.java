package kd.ai.cvp.common.Enum;

/**
 * Output format of the tables of a complex document extraction.
 */
public enum TableOutputTypeEnum {
    MD("md"),
    HTML("html"),
    JSON("json");

    private final String type;

    TableOutputTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
