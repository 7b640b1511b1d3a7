package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

@InternalApi
public class WrappedRuntimeException extends RuntimeException implements HasErrorCode {

    private int errorCode;

    /**
     * Create a new exception and use the HasErrorCode of the cause for the messsage code.
     * 
     * @param <T> transformed to a HasErrorCode
     * @param cause the origin Exception
     */
    public <T extends Throwable & HasErrorCode> WrappedRuntimeException(T cause) {
        // Throwable(cause) sets the message to cause.toString(), whereas the two-argument
        // constructor keeps the cause's own message.
        super(cause);
        this.errorCode = cause.getErrorCode();
    }

    /**
     * Constructor for wrapping exceptions
     * @param cause cause
     * @param defaultErrorCode default error code if cause not implements {@link HasErrorCode}
     */
    public WrappedRuntimeException(Throwable cause, ErrorCode defaultErrorCode) {
        // Same rule as the wrapping constructor of BaseException; keep both in step.
        super(cause instanceof HasErrorCode ? cause.getMessage() : defaultErrorCode.getMsg(StringFunctions.getUserFriendlyErrorMessage(cause)), cause);
        this.errorCode = cause instanceof HasErrorCode ? ((HasErrorCode)cause).getErrorCode() : defaultErrorCode.getErrorCodeNumber();
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
