// Stand-in for the platform's base exception: carries an error code; the message is the error
// code's message, formatted with the arguments when there are any.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        String message = errorCode.getMessage();
        return args == null || args.length == 0 || message == null ? message : MessageFormat.format(message, args);
    }
}
