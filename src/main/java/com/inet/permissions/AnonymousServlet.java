/*
 * Handles every request under /public. Without a configured guest account it redirects to the same
 * URL minus the prefix. Otherwise it makes sure the current login processor is an
 * AnonymousLoginProcessor for the guest account. It then wraps the request so its context path
 * ends in /public and forwards the path info to the plugin dispatcher.
 */
package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation for anonymous logins
 */
@InternalApi
public class AnonymousServlet extends HttpServlet implements PluginServlet {

    /** Servlet path. */
    public static final String PUBLIC = "/public";

    /**
     * Number of characters cut from the request URL when building the redirect.
     */
    private static final int PUBLIC_LENGTH = PUBLIC.length();

    @Override
    public @Nonnull String getPathSpec() {
        return PUBLIC;
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String guestAccountName = LoginManager.getGuestAccountName();
        // A session is created before either branch runs, so the redirect path gets one too.
        req.getSession(true);
        // no guest account -> redirect to the same path without the public prefix
        if (StringFunctions.isEmpty(guestAccountName)) {
            String url = req.getRequestURL().toString();
            String pathInfo = req.getPathInfo();
            if (pathInfo != null) {
                String encodedPathInfo = EncodingFunctions.encodeUrlPath(pathInfo);
                int uriLen = url.length() - encodedPathInfo.length();
                url = url.substring(0, uriLen - PUBLIC_LENGTH) + encodedPathInfo;
            } else {
                // Without path info the URL ends in "/public", so its last 7 characters are
                // dropped.
                url = url.substring(0, url.length() - PUBLIC_LENGTH);
            }
            resp.sendRedirect(ServletUtils.createRedirectURL(req, url));
            return;
        }
        LoginProcessor currentLoginProcessor = LoginProcessor.getCurrent();
        if (currentLoginProcessor != null) {
            currentLoginProcessor = currentLoginProcessor.unwrap(AnonymousLoginProcessor.class);
        }
        // An existing anonymous processor is kept only if it is for the same guest name, so a
        // changed guest account name takes effect on the next request.
        if (!(currentLoginProcessor instanceof AnonymousLoginProcessor)
            || !Objects.equals(guestAccountName, currentLoginProcessor.getLoginID())) {
            LoginManager.setCurrentLoginProcessor(req, new AnonymousLoginProcessor(guestAccountName));
        }
        String uri = req.getPathInfo();
        if (uri == null) {
            // A request to "/public" itself is forwarded as the root path.
            uri = "/";
        }
        // Code after the forward reads getContextPath as, for example, "/ctx/public" instead of
        // "/ctx".
        req = new HttpServletRequestWrapper(req) {

            @Override
            public String getContextPath() {
                return super.getContextPath() + PUBLIC;
            }

        };
        forward(uri, req, resp);
    }

    /**
     * Forward internally to {@link #PUBLIC}
     * 
     * @param uri the uri of the {@link PluginServlet}
     * @param req the request to use
     * @param resp the response to use
     * @throws ServletException thrown by processing
     * @throws IOException thrown by processing
     */
    protected void forward( String uri, HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        // Protected so that a subclass can change where the wrapped request is dispatched.
        PluginDispatcherServlet.forward(uri, req, resp);
    }

}
