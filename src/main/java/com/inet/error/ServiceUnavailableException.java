package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * Thrown if a service is not ready yet or temporarily not available, for example while it is initialized or while a
 * veto blocks it. It carries the error code {@link BaseErrorCode#ServiceUnavailable}.
 */
@InternalApi
public class ServiceUnavailableException extends RuntimeException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new exception with the message of {@link BaseErrorCode#ServiceUnavailable}.
     */
    public ServiceUnavailableException() {
        // The message is read from BaseErrorCode.ServiceUnavailable at construction time.
        super(BaseErrorCode.ServiceUnavailable.getMsg());
    }

    @Override
    public int getErrorCode() {
        // The number is fixed, so ErrorCodeHelper maps this exception to 503 unless an earlier
        // list holds the same number.
        return BaseErrorCode.ServiceUnavailable.getErrorCodeNumber();
    }
}
