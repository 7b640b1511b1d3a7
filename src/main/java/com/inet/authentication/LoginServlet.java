package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login of a user with a chosen login method. "/login/&lt;name&gt;" logs in with the login method of this name;
 * "/login" uses the only enabled login method or shows a page to choose one, with a login form for the login methods
 * that take a user name and password. After the login the user is redirected to the parameter "RequestPage".
 */
@InternalApi
public class LoginServlet extends HttpServlet implements PluginServlet
{

    private static final long  serialVersionUID = 1L;

    /** Servlet path. */
    public static final String PATH             = "/login";

    /**
     * The parameter with the page to show after the login.
     */
    static final String        REQUEST_PAGE     = "RequestPage";

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return PATH;
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        List<AuthenticationDescription> descriptions = LoginManager.getAuthenticationDescriptions( req );
        String name = req.getPathInfo();
        // The path info keeps its leading slash, e.g. "/login/abc" gives "/abc", stripped to
        // "abc".
        if( name != null && name.startsWith( "/" ) )
        {
            name = name.substring( 1 );
        }
        AuthenticationDescription description;
        // "/login" and "/login/" both come here with an empty name.
        if( StringFunctions.isEmpty( name ) )
        {
            if( descriptions.isEmpty() )
            {
                ServletErrorHandler.sendErrorPage( req, resp, new HttpFailedException( HttpServletResponse.SC_FORBIDDEN, "No login method is enabled." ) );
                return;
            }
            // With several methods, the choice page is sent and nothing is redirected.
            if( descriptions.size() > 1 )
            {
                sendLoginPage( req, resp, descriptions );
                return;
            }
            description = descriptions.get( 0 );
        }
        else
        {
            description = findDescription( descriptions, name );
            if( description == null )
            {
                ServletErrorHandler.sendErrorPage( req, resp, new HttpFailedException( HttpServletResponse.SC_NOT_FOUND, "Unknown login method: " + name ) );
                return;
            }
        }
        // a login of this login method is already done (e.g. by the credentials of this request): keep it
        LoginProcessor current = LoginProcessor.getCurrent();
        // A processor without a login ID counts as not logged in.
        AuthenticationDescription currentDescription = current == null || current.getLoginID() == null ? null : current.getAuthenticationDescription();
        // && binds before ||. The redirect happens when the current login is of this method,
        // otherwise only if forceLogin returns true. forceLogin is not called when a matching
        // login already exists.
        if( currentDescription != null && currentDescription.getName().equals( description.getName() ) || LoginManager.forceLogin( description, req, resp ) )
        {
            resp.sendRedirect( getRequestPage( req ) );
        }
    }

    /**
     * Find the login method with the given name.
     *
     * @param descriptions the enabled login methods
     * @param name the name
     * @return the login method or null
     */
    @Nullable
    static AuthenticationDescription findDescription( @Nonnull List<AuthenticationDescription> descriptions, @Nullable String name )
    {
        for( AuthenticationDescription description : descriptions )
        {
            // Exact, case-sensitive match; the first match wins. A null name never matches.
            if( description.getName().equals( name ) )
            {
                return description;
            }
        }
        return null;
    }

    /**
     * Get the URL to redirect to after the login.
     *
     * @param req the request
     * @return the value of the parameter "RequestPage" or the start page
     */
    @Nonnull
    static String getRequestPage( @Nonnull HttpServletRequest req )
    {
        String requestPage = req.getParameter( REQUEST_PAGE );
        // A missing or empty parameter falls back to the context root, e.g. context path "/app"
        // gives "/app/".
        if( StringFunctions.isEmpty( requestPage ) )
        {
            requestPage = req.getContextPath() + "/";
        }
        return ServletUtils.createRedirectURL( req, requestPage );
    }

    /**
     * Send a page with all login methods to choose from.
     *
     * @param req the request
     * @param resp the response
     * @param descriptions the enabled login methods
     * @throws IOException if writing fails
     */
    private void sendLoginPage( HttpServletRequest req, HttpServletResponse resp, List<AuthenticationDescription> descriptions ) throws IOException
    {
        String requestPage = req.getParameter( REQUEST_PAGE );
        // URL-encoded for the query of each link, e.g. "/x?y=1" gives "?RequestPage=%2Fx%3Fy%3D1".
        String query = requestPage == null ? "" : "?" + REQUEST_PAGE + "=" + URLEncoder.encode( requestPage, "UTF-8" );
        // HTML-escaped because it is written into href and action attributes.
        String contextPath = StringFunctions.encodeHTML( req.getContextPath() );
        StringBuilder html = new StringBuilder();
        html.append( "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>Login</title></head><body>" );
        for( AuthenticationDescription description : descriptions )
        {
            String name = description.getName();
            html.append( "<div class=\"login\"><a href=\"" ).append( contextPath ).append( PATH ).append( '/' );
            // Form encoding, so a space in the name becomes "+".
            html.append( URLEncoder.encode( name, "UTF-8" ) ).append( query ).append( "\">" );
            html.append( StringFunctions.encodeHTML( description.getDisplayName() ) ).append( "</a>" );
            // A form is shown for both Yes and Only.
            if( description.getBasicSupport() != AuthenticationDescription.BasicSupport.No )
            {
                // the login method takes a user name and password
                html.append( "<form method=\"post\" action=\"" ).append( contextPath ).append( FormLoginServlet.PATH ).append( "\">" );
                appendHidden( html, FormLoginServlet.AUTHENTICATION, name );
                if( requestPage != null )
                {
                    // Carries the target page to FormLoginServlet, which redirects there after the
                    // login.
                    appendHidden( html, REQUEST_PAGE, requestPage );
                }
                html.append( "<input type=\"text\" name=\"" ).append( RemoteLoginProcessor.FORM_USERNAME ).append( "\"/>" );
                html.append( "<input type=\"password\" name=\"" ).append( RemoteLoginProcessor.FORM_PASSWORD ).append( "\"/>" );
                html.append( "<input type=\"submit\" value=\"Login\"/></form>" );
            }
            html.append( "</div>" );
        }
        html.append( "</body></html>" );
        resp.setContentType( "text/html;charset=UTF-8" );
        // Written as UTF-8 bytes to match the declared charset.
        resp.getOutputStream().write( html.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Append a hidden form field.
     *
     * @param html the page
     * @param name the field name
     * @param value the field value
     */
    private static void appendHidden( StringBuilder html, String name, String value )
    {
        // The field name is written as is, so only constant names may be passed. The value is
        // HTML-escaped.
        html.append( "<input type=\"hidden\" name=\"" ).append( name ).append( "\" value=\"" ).append( StringFunctions.encodeHTML( value ) ).append( "\"/>" );
    }

}
