package kd.bos.exception;

/** Stand-in for the host platform's business exception: it stops the operation with its message. */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage());
        initCause(cause);
    }
}
