/*
 * Serves as the JSON envelope for the vision services. TamperDetectService builds it through the
 * constructors and the error and success factories. detect also parses the algorithm service's
 * reply into it with fastjson, which relies on the no-argument constructor and the setters.
 */
package kd.ai.cvp.entity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * Result of a service call: requestId, errorCode (0 success), description and data.
 */
public class AlgoResultData {
    private String requestId;
    private int errorCode;
    private String description;
    private Object data;

    /**
     * Used when JSON.parseObject builds an instance and fills it through the setters.
     */
    public AlgoResultData() {
    }

    public AlgoResultData(String requestId, int errorCode, String description) {
        this(requestId, errorCode, description, null);
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
        this.data = data;
    }

    /**
     * requestId is the current request's trace id, not a new id; data stays null.
     */
    public static AlgoResultData error(int code, String message) {
        return new AlgoResultData(RequestContext.get().getTraceId(), code, message);
    }

    /**
     * errorCode 0 with a localized success text; data is what the caller passes, for example the
     * status map built by queryResult.
     */
    public static AlgoResultData success(Object data) {
        return new AlgoResultData(RequestContext.get().getTraceId(), 0,
                ResManager.loadKDString("请求成功。", "AlgoResultData_0", "ai-cvp-mservice", new Object[0]), data);
    }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
