/*
 * Carries one comparison task in the task query's result: the original and the compared document
 * with their paths, the plan name, status, variation rate, page and difference counts, validity,
 * creator and creation date, and the business object and bill the task belongs to. It is a plain
 * bean that is filled through its setters and read through its getters. Apart from id, totalPage
 * and difNumber, every value is a String, so dates, rates and flags travel as text.
 */
package kd.ai.cvp.entity.tda;

/**
 * A document comparison task as returned by the task query.
 */
public class TdaQueryCompareTaskResultVO {
    /**
     * Numeric key of the stored record, separate from taskId, which is the string TdaMserviceQuery
     * uses to find a task.
     */
    private long id;
    private String taskId;
    private String originalDoc;
    private String originalDocPath;
    private String compareDoc;
    private String compareDocPath;
    private String planName;
    private String status;
    /**
     * Text rather than a number, matching TdaMserviceQuery, which reads the variationrate column
     * with getString.
     */
    private String variationRate;
    /**
     * Primitive ints default to 0, so an unset page or difference count can't be told apart from a
     * real count of 0.
     */
    private int totalPage;
    private int difNumber;
    private String valid;
    private String createrId;
    private String createDate;
    private String businessObjectNumber;
    private String billId;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getOriginalDoc() { return originalDoc; }
    public void setOriginalDoc(String originalDoc) { this.originalDoc = originalDoc; }
    public String getOriginalDocPath() { return originalDocPath; }
    public void setOriginalDocPath(String originalDocPath) { this.originalDocPath = originalDocPath; }
    public String getCompareDoc() { return compareDoc; }
    public void setCompareDoc(String compareDoc) { this.compareDoc = compareDoc; }
    public String getCompareDocPath() { return compareDocPath; }
    public void setCompareDocPath(String compareDocPath) { this.compareDocPath = compareDocPath; }
    public String getPlanName() { return planName; }
    public void setPlanName(String planName) { this.planName = planName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getVariationRate() { return variationRate; }
    public void setVariationRate(String variationRate) { this.variationRate = variationRate; }
    public int getTotalPage() { return totalPage; }
    public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
    public int getDifNumber() { return difNumber; }
    public void setDifNumber(int difNumber) { this.difNumber = difNumber; }
    public String getValid() { return valid; }
    public void setValid(String valid) { this.valid = valid; }
    public String getCreaterId() { return createrId; }
    public void setCreaterId(String createrId) { this.createrId = createrId; }
    public String getCreateDate() { return createDate; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }
    public String getBusinessObjectNumber() { return businessObjectNumber; }
    public void setBusinessObjectNumber(String businessObjectNumber) { this.businessObjectNumber = businessObjectNumber; }
    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
}
