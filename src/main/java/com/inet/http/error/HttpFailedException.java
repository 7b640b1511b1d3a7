package com.inet.http.error;

import com.inet.annotations.InternalApi;

/**
 * An error with the HTTP status code that is sent to the client.
 */
@InternalApi
public class HttpFailedException extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction and not checked, so any int is accepted and returned by
     * getHttpStatusCode unchanged.
     */
    private final int         httpStatusCode;

    /**
     * Create a new instance.
     *
     * @param httpStatusCode the HTTP status code, for example 403
     * @param message the message for the client
     */
    public HttpFailedException( int httpStatusCode, String message )
    {
        super( message );
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Get the HTTP status code to send.
     *
     * @return the status code
     */
    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }

}
