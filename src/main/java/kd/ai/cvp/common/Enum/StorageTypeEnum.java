package kd.ai.cvp.common.Enum;

/**
 * Storage of a file: attachment server (att), image server (img) or temp file cache (tmp).
 */
public enum StorageTypeEnum {
    ATT("att"),
    IMG("img"),
    TMP("tmp");

    private final String type;

    StorageTypeEnum(String type) {
        this.type = type;
    }

    /**
     * The storage named by type, ignoring case; null for an unknown type.
     */
    public static StorageTypeEnum getStorageTypeEnum(String type) {
        for (StorageTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
