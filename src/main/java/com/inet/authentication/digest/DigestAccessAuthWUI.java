package com.inet.authentication.digest;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP digest access authentication (RFC 2617).
 * <p>
 * <b>Note:</b> This scheme uses MD5 hashing for the digest response. MD5 is not
 * safe and should not be used anymore. However, this is specified in RFC 2617,
 * so not up to ui to decide against it. It is strongly advised to always use
 * communication over TLS via HTTPS to protect against all known attacks when
 * using this authentication scheme.
 * </p>
 */
@SuppressWarnings( "javadoc" )
@InternalApi
public abstract class DigestAccessAuthWUI extends RemoteLoginProcessor
{
    /**
     * Resolved once on the first challenge and shared by all instances. It is sent as the realm
     * and must match the realm that comes back.
     */
    private static String applicationName;

    private String loginId;

    /** Since the nonce is generated new on every request the nonce should be fresh. */
    private String nonce;

    /**
     * True only between a challenge and the first Authorization header checked after it. Together
     * with nc == 1, each nonce allows a single attempt.
     */
    private boolean nonceFresh = true;

    private String requestUri;

    protected DigestAccessAuthWUI( AuthenticationDescription authenticationDescription )
    {
        super( authenticationDescription );
    }

    @Override
    public String getLoginID()
    {
        return loginId;
    }

    @Override
    public boolean isMasterPassword()
    {
        return false;
    }

    @Override
    public void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        if( applicationName == null )
        {
            applicationName = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
        }
        // A new challenge discards an earlier login and gives the new nonce its one attempt.
        loginId = null;
        nonceFresh = true;

        // Generate server nonce which is the combination of the current time and a pseudo random generated UUID.
        String nonceValue = System.nanoTime() + ":" + UUID.randomUUID().toString();
        // Base64 keeps the nonce free of quotes and backslashes, so it fits unescaped in the
        // quoted header value.
        nonce = Base64.getEncoder().encodeToString( nonceValue.getBytes( StandardCharsets.UTF_8 ) );

        // Save the uri for later when comparing with the uri of the response header.
        requestUri = httpRequest.getRequestURI();
        // The client's uri field carries the query too, and the check compares it exactly, so it
        // is appended here.
        if( httpRequest.getQueryString() != null )
        {
            requestUri += "?" + httpRequest.getQueryString();
        }

        // Build WWW-Authenticate Header
        StringBuilder authenticateHeader = new StringBuilder();
        authenticateHeader.append( "Digest " );
        authenticateHeader.append( "realm=\"" ).append( applicationName ).append( "\"" ).append( "," );
        // Only "auth" is offered, and checkDigestResponse rejects any other qop.
        authenticateHeader.append( "qop=\"auth\"" ).append( "," );
        authenticateHeader.append( "nonce=\"" ).append( nonce ).append( "\"" );

        // Send WWW-Authenticate Header
        httpResponse.addHeader( "WWW-Authenticate", authenticateHeader.toString() );
        try
        {
            httpResponse.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        }
        catch( IOException e )
        {
            LOGGER.debug( e );
        }
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        // Returns true in every branch. Success is shown only by getLoginID() becoming non-null.
        if( getLoginID() != null )
        {
            return true;
        }
        String authorizationHeaderContent = httpRequest.getHeader( "Authorization" );
        DigestAuthorizationHeader authorizationHeader = DigestAuthorizationHeader.from( authorizationHeaderContent );
        if( authorizationHeader == null )
        {
            LOGGER.error( "Wrong authorization header: " + authorizationHeaderContent );
            return true;
        }
        if( checkDigestResponse( httpRequest.getMethod(), authorizationHeader ) )
        {
            loginId = authorizationHeader.getUsername();
        }
        else
        {
            LOGGER.debug( "Unsuccessful authentication with header: " + authorizationHeaderContent );
        }
        // A nonce should be used only once.
        nonceFresh = false;
        return true;
    }

    /**
     * Must return the hex HA1 of RFC 2617 for the user and realm, or null to reject the login.
     */
    protected abstract String getHashValueOfA1( String username, String realm );

    private boolean checkDigestResponse( String method, DigestAuthorizationHeader authorizationHeader )
    {
        // check realm
        if( !authorizationHeader.getRealm().equals( applicationName ) )
        {
            return false;
        }

        // check request URI
        if( !authorizationHeader.getUri().equals( requestUri ) )
        {
            return false;
        }

        // check counter
        try
        {
            // nc is hexadecimal, for example "00000001" is 1. Only the first use of a nonce is
            // accepted.
            long nc = Long.parseLong( authorizationHeader.getNc(), 16 );
            if( !nonceFresh || nc != 1 )
            {
                return false;
            }
        }
        catch( NumberFormatException e )
        {
            return false;
        }

        // check quality of protection
        if( !authorizationHeader.getQop().equals( "auth" ) )
        {
            return false;
        }

        final String hashValueOfA1 = getHashValueOfA1( authorizationHeader.getUsername(), authorizationHeader.getRealm() );
        if( hashValueOfA1 == null )
        {
            return false;
        }

        // check nonce
        if( nonce == null || !nonce.equals( authorizationHeader.getNonce() ) )
        {
            return false;
        }

        // calculate hexdigest
        String hashValueOfA2 = String.format( "%s:%s", method, authorizationHeader.getUri() );

        // RFC 2617 response for qop=auth: MD5(HA1:nonce:nc:cnonce:qop:MD5(method:uri)). The
        // client's nc text is used verbatim because the client hashed that exact text.
        String applyMd5 = hashValueOfA1 + ":" + nonce + ":" + authorizationHeader.getNc() + ":"
                          + authorizationHeader.getCnonce() + ":" + authorizationHeader.getQop() + ":" + md5( hashValueOfA2 );
        String finalHashValue = md5( applyMd5 );

        // compare resulting hash with hash from the client
        return finalHashValue.equals( authorizationHeader.getResponse() );

    }

    protected static String md5( String input )
    {
        try
        {
            MessageDigest algorithm = MessageDigest.getInstance( "MD5" );
            byte[] bytes = input.getBytes();
            algorithm.update( bytes, 0, bytes.length );
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0a gives 31 digits and is padded back to 32.
            String hash = new BigInteger( 1, algorithm.digest() ).toString( 16 );
            while( hash.length() < 32 )
            {
                hash = "0" + hash;
            }
            return hash;
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new RuntimeException( e );
        }
    }

}
