package com.inet.authentication;

import com.inet.annotations.InternalApi;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * A login whose login data comes from a HTTP client: it asks the client for the login data and reads them from the
 * following requests.
 */
@InternalApi
public abstract class RemoteLoginProcessor extends LoginProcessor
{

    /**
     * The form field with the user name of a form login.
     */
    public static final String FORM_USERNAME = "username";

    /**
     * The form field with the password of a form login.
     */
    public static final String FORM_PASSWORD = "password";

    /**
     * Create a new instance.
     *
     * @param description the login method that has created this processor
     */
    protected RemoteLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Ask the client for its login data, for example with a WWW-Authenticate header or a redirect.
     *
     * @param httpRequest the current request
     * @param httpResponse the response to the client
     */
    public abstract void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse );

    /**
     * Read the login data that the client has sent with the request.
     *
     * @param httpRequest the current request
     * @param httpResponse the response to the client
     * @return true if the request can be processed further; false if the response was used for a further login step
     */
    public abstract boolean transferClientLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse );

    /**
     * Read the login data of a login form. The default implementation hands the form fields {@link #FORM_USERNAME}
     * and {@link #FORM_PASSWORD} as a Basic Authorization header to
     * {@link #transferClientLoginData(HttpServletRequest, HttpServletResponse)}.
     *
     * @param request the request with the form data
     * @param response the response to the client
     * @return true if the request can be processed further; false if the response was used for a further login step
     */
    public boolean transferFormLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String user = request.getParameter( FORM_USERNAME );
        if( user == null )
        {
            // Without a user name field, the request is handled like a client login with its own
            // headers.
            return transferClientLoginData( request, response );
        }
        String password = request.getParameter( FORM_PASSWORD );
        // A missing password becomes empty. E.g. user "u", password "p" gives "u:p", sent as
        // "Basic dTpw".
        String credentials = user + ':' + (password == null ? "" : password);
        String authorization = "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
        return transferClientLoginData( new HttpServletRequestWrapper( request )
        {
            @Override
            public String getHeader( String name )
            {
                // Matched case-insensitively like HTTP header names. Only getHeader is overridden;
                // getHeaders and getHeaderNames still show the original request.
                return "Authorization".equalsIgnoreCase( name ) ? authorization : super.getHeader( name );
            }
        }, response );
    }

}
