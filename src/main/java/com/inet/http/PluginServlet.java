package com.inet.http;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet of a plugin. The {@link PluginDispatcherServlet} calls it for all requests below its path.
 */
@InternalApi
public interface PluginServlet {

    /**
     * Initialize the servlet before its first request.
     *
     * @param config the configuration of the dispatcher servlet
     * @throws ServletException if the servlet can not be initialized
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Get the path of this servlet, starting with a slash, for example "/login".
     *
     * @return the path
     */
    @Nonnull
    String getPathSpec();

    /**
     * Process a request. The servlet path of the request is the path of this servlet.
     *
     * @param req the request
     * @param resp the response
     * @throws ServletException on errors of the servlet
     * @throws IOException on errors while writing
     */
    void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException;

    /**
     * Release the servlet when it is removed.
     */
    void destroy();

}
