package com.inet.http.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An error page of a plugin. The {@link ServletErrorHandler} uses the provider with the highest priority.
 */
@InternalApi
public interface ServletErrorHandlerProvider
{

    /**
     * Get the priority of this provider for an error.
     *
     * @param req the request
     * @param resp the response
     * @param error the error
     * @return the priority; a negative value if this provider is not responsible
     */
    int priority( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull Throwable error );

    /**
     * Send the error page.
     *
     * @param req the request
     * @param resp the response
     * @param error the error
     */
    void sendErrorPage( HttpServletRequest req, HttpServletResponse resp, Throwable error );

}
