package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that does not offer the Windows login: it drops the WWW-Authenticate headers for NTLM and Negotiate.
 */
@InternalApi
public class DisabledNtlmServletResponse extends HttpServletResponseWrapper
{

    /**
     * Create a new instance.
     *
     * @param response the wrapped response
     */
    public DisabledNtlmServletResponse( HttpServletResponse response )
    {
        super( response );
    }

    /**
     * Both addHeader and setHeader are filtered, so a challenge cannot enter through either one.
     * All other headers pass unchanged.
     */
    @Override
    public void addHeader( String name, String value )
    {
        if( !isNtlmHeader( name, value ) )
        {
            super.addHeader( name, value );
        }
    }

    @Override
    public void setHeader( String name, String value )
    {
        if( !isNtlmHeader( name, value ) )
        {
            super.setHeader( name, value );
        }
    }

    /**
     * Check whether a header offers a Windows login.
     *
     * @param name the header name
     * @param value the header value
     * @return true for a NTLM or Negotiate challenge
     */
    private static boolean isNtlmHeader( String name, String value )
    {
        // The name matches case-insensitively, the value by a case-sensitive prefix. "NTLM abc"
        // and "Negotiate xyz" are dropped, "ntlm abc" and "Basic realm=x" pass. A null value is
        // never dropped.
        return "WWW-Authenticate".equalsIgnoreCase( name ) && value != null
               && (value.startsWith( "NTLM" ) || value.startsWith( "Negotiate" ));
    }

}
