package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

import java.text.MessageFormat;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Base class for exceptions. The error number is retrieved from the error code.
 *
 */
@InternalApi
public abstract class BaseException extends Exception implements HasErrorCode {

    private final int errorCode;

    /**
     * @param errorCode the error code, if <code>null</code> no lookup for message text will be done
     * @param cause cause
     * @param parameters parameters for the message text
     */
    protected BaseException(@Nonnull ErrorCode errorCode, Throwable cause, Object... parameters) {
        super(formatMessage(errorCode, parameters), cause);
        // A null code still yields error number 0, and the message falls back to the parameter
        // list, e.g. "[a, 5]".
        this.errorCode = errorCode == null ? 0 : errorCode.getErrorCodeNumber();
    }

    /**
     * Unspecific exception
     * @param errorNumber error number
     * @param msg message
     * @param cause cause
     * @param parameters parameters for the message text
     */
    protected BaseException(int errorNumber, String msg, Throwable cause, Object... parameters) {
        super(formatMessage(errorNumber, msg, parameters), cause);
        this.errorCode = errorNumber;
    }
    
    /**
     * Constructor for wrapping exceptions
     * @param cause cause
     * @param defaultErrorCode default error code if cause not implements {@link HasErrorCode}
     */
    protected BaseException(Throwable cause, ErrorCode defaultErrorCode) {
        // A cause that already has an error code keeps its message and number. Any other cause is
        // described by the default code, formatted with the cause's user-friendly text.
        super(cause instanceof HasErrorCode ? cause.getMessage() : defaultErrorCode.getMsg(StringFunctions.getUserFriendlyErrorMessage(cause)), cause);
        this.errorCode = cause instanceof HasErrorCode ? ((HasErrorCode)cause).getErrorCode() : defaultErrorCode.getErrorCodeNumber();
    }

    /**
     * Format the error message.
     * @param code the error code, can be null
     * @param parameters parameters for the message text
     * @return the message
     */
    @Nonnull
    private static String formatMessage(ErrorCode code, Object... parameters) {
        if (code != null) {
            return code.getMsg(parameters);
        } else {
            return Arrays.toString(parameters);
        }
    }

    /**
     * Format the error message.
     * @param errorNumber the error number
     * @param msg the default formatted message if no suitable {@link ErrorCode} can be found.
     * @param parameters parameters for the message text
     * @return the message
     */
    @Nonnull
    private static String formatMessage(int errorNumber, String msg, Object... parameters) {
        // A registered code for this number always takes precedence, so msg is only used for
        // unknown numbers.
        ErrorCode code = ErrorCode.valueOf(errorNumber);
        if (code != null) {
            return code.getMsg(parameters);
        } else {
            try {
                // If the pattern is malformed, the unformatted msg is returned as is.
                msg = MessageFormat.format(msg, parameters);
            } catch (Exception e) {
                // Ignore
            }
            return msg;
        }
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
}
