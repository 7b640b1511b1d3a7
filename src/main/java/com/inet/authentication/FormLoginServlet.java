package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.logging.SecurityEventLog;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form login: receives the posted login form with the login method in the field "authentication" and the login
 * data of {@link RemoteLoginProcessor#transferFormLoginData(HttpServletRequest, HttpServletResponse)}. After a
 * successful login the user is redirected to the parameter "RequestPage".
 */
@InternalApi
public class FormLoginServlet extends HttpServlet implements PluginServlet
{

    private static final long  serialVersionUID = 1L;

    /** Servlet path. */
    public static final String PATH             = "/formlogin";

    /**
     * The form field with the name of the login method. If it is missing the first enabled login method is used.
     */
    public static final String AUTHENTICATION   = "authentication";

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return PATH;
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // Only POST is accepted. Other methods get 405 before any login method is looked up.
        if( !"POST".equals( req.getMethod() ) )
        {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        List<AuthenticationDescription> descriptions = LoginManager.getAuthenticationDescriptions( req );
        String name = req.getParameter( AUTHENTICATION );
        // Without the field, the first enabled login method is used. An unknown name yields null.
        AuthenticationDescription description = name == null ? (descriptions.isEmpty() ? null : descriptions.get( 0 ))
                                                              : LoginServlet.findDescription( descriptions, name );
        LoginProcessor processor = description == null ? null : description.getProvider().create( description );
        // A null processor also fails instanceof, so a missing method, an unknown name and a
        // non-remote login all end in 400.
        if( !(processor instanceof RemoteLoginProcessor) )
        {
            ServletErrorHandler.sendErrorPage( req, resp, new HttpFailedException( HttpServletResponse.SC_BAD_REQUEST, "No form login for: " + name ) );
            return;
        }
        RemoteLoginProcessor remoteProcessor = (RemoteLoginProcessor)processor;
        if( !remoteProcessor.transferFormLoginData( req, resp ) )
        {
            // the login method uses the response for a further login step
            return;
        }
        // getUserAccountID searches or creates the account here. It is null when there is no login
        // ID or no account was created, for example when new users are not allowed.
        if( remoteProcessor.getLoginID() == null || remoteProcessor.getUserAccountID() == null )
        {
            // Logs the posted user name, not a login ID.
            SecurityEventLog.LoginFailed.log( req.getParameter( RemoteLoginProcessor.FORM_USERNAME ) );
            ServletErrorHandler.sendErrorPage( req, resp, new HttpFailedException( HttpServletResponse.SC_UNAUTHORIZED, "Login failed." ) );
            return;
        }
        // The login is stored for the session before the cookie and the redirect, so the
        // redirected request is already logged in.
        LoginManager.setCurrentLoginProcessor( req, remoteProcessor );
        LoginManager.setAuthenticationDescriptionCookie( description.getName(), req, resp );
        resp.sendRedirect( LoginServlet.getRequestPage( req ) );
    }

}
