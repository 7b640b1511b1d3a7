package com.inet.authentication.base;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * A login that reads its state from the current request, for example from the login of the servlet container. The
 * {@link LoginManager} hands each request of the session to it before the login is activated.
 */
@InternalApi
public interface ServletLoginProcessor
{

    /**
     * Set the current request of the session.
     *
     * @param request the request
     */
    void setRequest( @Nonnull HttpServletRequest request );

}
