package com.inet.authentication.digest;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The parsed Authorization header of the HTTP digest access authentication (RFC 2617), for example:
 * <pre>
 * Digest username="Mufasa", realm="testrealm@host.com", nonce="dcd98b7102dd2f0e8b11d0f600bfb0c093", uri="/dir/index.html",
 *        qop=auth, nc=00000001, cnonce="0a4f113b", response="6629fae49393a05397450978507c4ef1"
 * </pre>
 */
class DigestAuthorizationHeader
{

    private final Map<String, String> values;

    private DigestAuthorizationHeader( Map<String, String> values )
    {
        this.values = values;
    }

    /**
     * Parse an Authorization header.
     *
     * @param header the value of the header
     * @return the parsed header or null if it is not a complete digest header with qop
     */
    @Nullable
    static DigestAuthorizationHeader from( @Nullable String header )
    {
        // The scheme name is matched case-insensitively. 7 is the length of "Digest " including
        // the space.
        if( header == null || !header.regionMatches( true, 0, "Digest ", 0, 7 ) )
        {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        int length = header.length();
        int i = 7;
        while( i < length )
        {
            char ch = header.charAt( i );
            // Commas and whitespace between the pairs are skipped.
            if( ch == ',' || Character.isWhitespace( ch ) )
            {
                i++;
                continue;
            }
            // Leftover text without '=' makes the whole header invalid.
            int eq = header.indexOf( '=', i );
            if( eq < 0 )
            {
                return null;
            }
            // Keys are lowercased, so "Username" and "username" are the same field.
            String key = header.substring( i, eq ).trim().toLowerCase();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if( i < length && header.charAt( i ) == '"' )
            {
                // quoted string with backslash escapes
                for( i++; i < length && header.charAt( i ) != '"'; i++ )
                {
                    ch = header.charAt( i );
                    // A backslash takes the next character literally, so \" stays inside the
                    // value.
                    if( ch == '\\' && i + 1 < length )
                    {
                        ch = header.charAt( ++i );
                    }
                    value.append( ch );
                }
                // An unterminated quoted value makes the header invalid.
                if( i >= length )
                {
                    return null;
                }
                i++;
            }
            else
            {
                // token
                for( ; i < length && header.charAt( i ) != ','; i++ )
                {
                    value.append( header.charAt( i ) );
                }
            }
            // A repeated key overwrites the earlier value.
            values.put( key, value.toString().trim() );
        }
        // All eight fields are required, so a header without qop, nc and cnonce is rejected.
        for( String key : new String[] { "username", "realm", "nonce", "uri", "qop", "nc", "cnonce", "response" } )
        {
            if( values.get( key ) == null )
            {
                return null;
            }
        }
        return new DigestAuthorizationHeader( values );
    }

    /**
     * @return the user name
     */
    String getUsername()
    {
        return values.get( "username" );
    }

    /**
     * @return the realm of the server
     */
    String getRealm()
    {
        return values.get( "realm" );
    }

    /**
     * @return the nonce of the server
     */
    String getNonce()
    {
        return values.get( "nonce" );
    }

    /**
     * @return the requested URI
     */
    String getUri()
    {
        return values.get( "uri" );
    }

    /**
     * @return the quality of protection
     */
    String getQop()
    {
        return values.get( "qop" );
    }

    /**
     * @return the nonce count, hexadecimal
     */
    String getNc()
    {
        return values.get( "nc" );
    }

    /**
     * @return the nonce of the client
     */
    String getCnonce()
    {
        return values.get( "cnonce" );
    }

    /**
     * @return the response digest of the client
     */
    String getResponse()
    {
        return values.get( "response" );
    }

}
