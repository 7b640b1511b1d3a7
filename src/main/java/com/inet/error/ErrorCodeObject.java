package com.inet.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A message for the log that belongs to an error. When logged, the message is followed by the stack trace of the
 * cause. The error code is the one of the cause if it has one, else 0.
 */
@InternalApi
public class ErrorCodeObject extends Exception implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    /**
     * Create a new instance.
     *
     * @param message the message
     * @param cause the error
     */
    private ErrorCodeObject(String message, Throwable cause) {
        // Suppression and a writable stack trace are switched off, so this object has no stack
        // trace of its own. The log shows the trace of the cause.
        super(message, cause, false, false);
        // A null cause, or one without HasErrorCode, gives 0.
        this.errorCode = cause instanceof HasErrorCode ? ((HasErrorCode)cause).getErrorCode() : 0;
    }

    /**
     * Create the log message for an error.
     *
     * @param message the message
     * @param cause the error
     * @return the object to log
     */
    @Nonnull
    public static ErrorCodeObject create(String message, Throwable cause) {
        return new ErrorCodeObject(message, cause);
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the message only, without the class name.
     *
     * @return the message
     */
    @Override
    public String toString() {
        // With no class-name prefix, the log line starts with the message itself.
        return getMessage();
    }
}
