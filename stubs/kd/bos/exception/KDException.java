// Stand-in for the platform's base exception: its message is the error code's message.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
