package kd.ai.cvp.entity.classifier;

import java.util.List;

/**
 * Result of a classification task: its status and the result of each file.
 */
public class ClsTaskResultVO {
    private String taskId;
    private String status;
    private List<ClsMServiceSingleData> files;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public List<ClsMServiceSingleData> getFiles() { return files; }
    public void setFiles(List<ClsMServiceSingleData> files) { this.files = files; }
}
