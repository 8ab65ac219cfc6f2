/*
 * Bean for a task's progress and text in the simple form. taskId is a primitive long, so it reads
 * 0 when unset, unlike CtieResultVO's string id. status and progress are free strings.
 */
package kd.ai.cvp.entity.ie;

/**
 * State and text of a simple complex document extraction task.
 */
public class ComplexReqVO {
    private long taskId;
    private String progress;
    private String docContent;
    private String status;

    public long getTaskId() { return taskId; }
    public void setTaskId(long taskId) { this.taskId = taskId; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public String getDocContent() { return docContent; }
    public void setDocContent(String docContent) { this.docContent = docContent; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
