/*
 * Plain bean for one file's classification state. Every value is a string, errorCode included, and
 * nothing here is checked or derived. ClsTaskResultVO holds a list of these for each task.
 */
package kd.ai.cvp.entity.classifier;

/**
 * Classification result of one file: its status (running, success, error), the matched template,
 * or an error code with its progress text.
 */
public class ClsMServiceSingleData {
    private String fileId;
    private String fileName;
    private String status;
    private String errorCode;
    private String progress;
    private String templateNumber;

    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }

    @Override
    public String toString() {
        // Prints each field by name for logs; string concatenation turns a null field into the
        // text null instead of failing.
        return "ClsMServiceSingleData{fileId=" + fileId + ", fileName=" + fileName + ", status=" + status + ", errorCode=" + errorCode
                + ", progress=" + progress + ", templateNumber=" + templateNumber + "}";
    }
}
