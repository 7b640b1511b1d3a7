package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Convenience class that implements the parsing of Authorization header. The
 * implementation have only to implement the transferClientLoginData to finish
 * the login.
 *
 */
@InternalApi
public abstract class BasicLoginProcessor extends RemoteLoginProcessor
{
    private final static Charset utf8Charset = StringFunctions.UTF8;
    private final static Charset latin1Charset = Charset.forName( "iso8859_1" );

    /**
     * Create a new instance for a specified description
     *
     * @param description the description
     */
    protected BasicLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Add the WWW-Authenticate header to the response and send 401 error.
     *
     * @param httpRequest the HttpServletRequest
     * @param httpResponse the HttpServletResponse
     */
    @Override
    public void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        // The realm is static, so the application name is looked up once and shared by all
        // instances.
        if( realm == null )
        {
            ServerPluginManager pm = ServerPluginManager.getInstance();
            ApplicationDescription ad = pm.getSingleInstance( ApplicationDescription.class );
            realm = ad.getApplicationName();
        }
        httpResponse.addHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\"" );
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( "WWW-Authenticate: Basic realm=\"" + realm + "\"" );
        }
        try
        {
            httpResponse.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        }
        catch( IOException e )
        {
            // A failing sendError is only logged at debug level.
            LOGGER.debug( e );
        }
    }

    private static String realm;

    /**
     * Read the client credentials in the format "login:password"
     *
     * @param request the request
     * @return [ login, password ] or null
     */
    private static String[] readCredentials( HttpServletRequest request )
    {
        String header = request.getHeader( "Authorization" );
        if( header == null )
        {
            return null;
        }
        if( !header.startsWith( "Basic " ) )
        {
            // only Base Auth
            LOGGER.error( "Wrong authorization header" );
            return null;
        }
        return parseCredentials( header );
    }

    /**
     * Parse the Authorization header of the client into a String[] { login, password }.
     *
     * @param authorization the value of the Authorization header, starting with "Basic "
     * @return the credentials
     */
    static String[] parseCredentials( @Nonnull String authorization )
    {
        int splitIndex = "Basic ".length();
        String loginB64 = authorization.substring( splitIndex );
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which is not caught
        // here.
        byte[] bytes = java.util.Base64.getDecoder().decode( loginB64 );
        String decoded = new String( bytes, utf8Charset );
        // A UTF-8 decode turns malformed bytes into U+FFFD; ISO-8859-1 maps every byte to one
        // character, so Latin-1 credentials still decode.
        if( decoded.contains( "\uFFFD" ) )
        {
            decoded = new String( bytes, latin1Charset );
        }
        // A limit of 2 splits at the first colon only, so "bob:a:b" gives ["bob", "a:b"]; the
        // password may hold colons, the login may not.
        String[] result = decoded.split( ":", 2 );
        // Text without any colon, including an empty decode, yields one element and is rejected.
        if( result.length != 2 )
        {
            LOGGER.error( "Invalid username:password in Authorization header" );
            return null;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        // An existing login ID ends this step with success without reading the header again.
        if( getLoginID() != null )
        {
            return true;
        }
        String[] loginAndPassword = readCredentials( httpRequest );
        if( loginAndPassword == null )
        {
            // Missing or unreadable credentials still return true here rather than failing the
            // request.
            return true;
        }
        try
        {
            return transferClientLoginData( loginAndPassword[0], loginAndPassword[1], httpRequest, httpResponse );
        }
        catch( RuntimeException e )
        {
            // Unchecked exceptions pass through unchanged so only checked ones get wrapped.
            throw e;
        }
        catch( Exception e )
        {
            // convert to unchecked
            throw new RuntimeException( e );
        }
    }

    /**
     * Check if login and password are valid.
     *
     * @param login the client login
     * @param password the client password
     * @param httpRequest the HttpServletRequest
     * @param httpResponse the HttpServletResponse
     * @return true if the client is logged in
     * @throws Exception on error
     */
    protected abstract boolean transferClientLoginData( @Nonnull String login, 
                                                        @Nonnull String password, 
                                                        @Nonnull HttpServletRequest httpRequest, 
                                                        @Nonnull HttpServletResponse httpResponse ) throws Exception;

}
