/*
 * Result envelope with both a string errorCode and a success flag. The factories keep the two in
 * step: OK gives code 0, true and description success. ERROR gives false with the caller's code
 * and message and no data.
 */
package kd.ai.cvp.entity.rpc;

/**
 * Result of a classifier service call.
 */
public class CvpMServiceResult {
    private String requestId;
    private String errorCode;
    private boolean success;
    private String description;
    private Object data;

    public CvpMServiceResult(String requestId, String errorCode, boolean success, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.success = success;
        this.description = description;
        this.data = data;
    }

    /**
     * The caller supplies requestId, whereas AlgoResultData.error takes the current trace id.
     */
    public static CvpMServiceResult ERROR(String requestId, String code, String msg) {
        return new CvpMServiceResult(requestId, code, false, msg, null);
    }

    public static CvpMServiceResult OK(String requestId, Object data) {
        return new CvpMServiceResult(requestId, "0", true, "success", data);
    }

    public String getRequestId() { return requestId; }
    public String getErrorCode() { return errorCode; }
    public boolean isSuccess() { return success; }
    public String getDescription() { return description; }
    public Object getData() { return data; }
}
