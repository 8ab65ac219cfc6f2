/*
 * Immutable description of a file to classify. Every field is final, set once in the constructor,
 * and has no setter. fileSize is kept as a string, and storageType sits alongside filePath.
 */
package kd.ai.cvp.entity.classifier;

import kd.ai.cvp.common.Enum.StorageTypeEnum;

/**
 * A file to classify and where it is stored.
 */
public class ClsTargetFile {
    private final String filePath;
    private final String id;
    private final String fileName;
    private final String fileType;
    private final String fileSize;
    private final StorageTypeEnum storageType;

    /**
     * Values are stored as given; none is checked, so nulls pass through to the getters.
     */
    public ClsTargetFile(String filePath, String id, String fileName, String fileType, String fileSize, StorageTypeEnum storageType) {
        this.filePath = filePath;
        this.id = id;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.storageType = storageType;
    }

    public String getFilePath() { return filePath; }
    public String getId() { return id; }
    public String getFileName() { return fileName; }
    public String getFileType() { return fileType; }
    public String getFileSize() { return fileSize; }
    public StorageTypeEnum getStorageType() { return storageType; }
}
