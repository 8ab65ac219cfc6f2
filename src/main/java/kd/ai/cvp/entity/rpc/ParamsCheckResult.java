package kd.ai.cvp.entity.rpc;

/**
 * Outcome of a parameter check: noStatus is true when the check failed, msg says why.
 */
public class ParamsCheckResult {
    private final boolean noStatus;
    private final String msg;

    private ParamsCheckResult(boolean noStatus, String msg) {
        this.noStatus = noStatus;
        this.msg = msg;
    }

    public static ParamsCheckResult NO(String msg) {
        return new ParamsCheckResult(true, msg);
    }

    public static ParamsCheckResult OK() {
        return new ParamsCheckResult(false, null);
    }

    public boolean isNoStatus() { return noStatus; }
    public String getMsg() { return msg; }
}
