/*
 * Defines built-in error codes, each constant carrying a fixed number; the static block registers
 * them with ErrorCodeHelper so that ErrorCode.valueOf can map a number back to its constant.
 */
package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * Base error codes (defaults). 
 */
@InternalApi
public enum BaseErrorCode implements ErrorCode {
    
    UserNotLoggedIn(-1502),
    
    UserLoginRequired(-1503),
    
    IllegalPath(1501),
    
    AccessDeniedOrFileNotExists(1510),
    
    forbidden(1512),
    
    ServiceUnavailable(1514),
    
    LicenseInvalid(308),
    
    MaxClients(28);

    private final int code;

    static {
        // Runs once when the enum initializes; if another registered enum already uses one of
        // these numbers, register throws IllegalStateException.
        ErrorCodeHelper.register(BaseErrorCode.class);
    }

    BaseErrorCode(int code) {
        this.code = code;
    }

    @Override
    public int getErrorCodeNumber() {
        return code;
    }
}
