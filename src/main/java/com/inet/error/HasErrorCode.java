package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * An exception or object that carries the number of an {@link ErrorCode}.
 */
@InternalApi
public interface HasErrorCode {

    /**
     * Returns the error code number.
     *
     * @return the number
     * @see ErrorCode#getErrorCodeNumber()
     */
    int getErrorCode();
}
