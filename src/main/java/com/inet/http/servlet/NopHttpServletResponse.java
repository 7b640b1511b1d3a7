/*
 * Implements HttpServletResponse for code that needs a response object but sends no output
 * anywhere. Only the status is kept: setStatus, both sendError variants and sendRedirect overwrite
 * it, and getStatus reports it, starting at 200. Headers, cookies, buffering and content settings
 * are ignored, and lookups return null, false or 0. getWriter hands out one writer that discards
 * everything.
 */
package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Nop HttpServlet response which only records the status code.
 *
 */
@InternalApi
public class NopHttpServletResponse implements HttpServletResponse
{
    /**
     * Starts at 200, so a caller that sets nothing still sees success.
     */
    private int status = HttpServletResponse.SC_OK;

    private PrintWriter writer;

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public String getHeader( String name )
    {
        // nothing to do
        return null;
    }

    @Override
    public void addCookie( Cookie cookie )
    {
        // nothing to do
    }

    @Override
    public void addDateHeader( String name, long date )
    {
        // nothing to do
    }

    @Override
    public void addHeader( String name, String value )
    {
        // nothing to do
    }

    @Override
    public void addIntHeader( String name, int value )
    {
        // nothing to do
    }

    @Override
    public boolean containsHeader( String name )
    {
        return false;
    }

    /**
     * The encode methods return null, not the passed URL, so callers get no usable link back.
     */
    @Override
    public String encodeRedirectURL( String url )
    {
        return null;
    }

    @Override
    public String encodeRedirectUrl( String url )
    {
        return null;
    }

    @Override
    public String encodeURL( String url )
    {
        return null;
    }

    @Override
    public String encodeUrl( String url )
    {
        return null;
    }

    public void sendError( int sc ) throws IOException
    {
        this.status = sc;
    }

    public void sendError( int sc, String msg ) throws IOException
    {
        // The message is dropped; only the code is recorded.
        this.status = sc;
    }

    public void sendRedirect( String location ) throws IOException
    {
        // The status becomes 302; the Location header set next is dropped by setHeader, so the
        // target is not recorded.
        status = HttpServletResponse.SC_MOVED_TEMPORARILY;
        setHeader( "Location", location );
    }

    @Override
    public void setDateHeader( String name, long date )
    {
        // nothing to do
    }

    @Override
    public void setHeader( String key, String value )
    {
        // nothing to do
    }

    @Override
    public void setIntHeader( String name, int value )
    {
        //nothing to do
    }

    @Override
    public void setStatus( int sc )
    {
        this.status = sc;
    }

    public void setStatus( int sc, String sm )
    {
        this.status = sc;
    }

    @Override
    public void flushBuffer() throws IOException
    {
        //nothing to do
    }

    @Override
    public int getBufferSize()
    {
        return 0;
    }

    @Override
    public String getCharacterEncoding()
    {
        return null;
    }

    @Override
    public String getContentType()
    {
        return null;
    }

    @Override
    public Locale getLocale()
    {
        return null;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        // No stream is offered; code that writes output must use getWriter, because calling a
        // method on this null fails.
        return null;
    }

    @Override
    public PrintWriter getWriter() throws IOException
    {
        if( writer == null )
        {
            // Created on first use and then reused; the anonymous stream ignores every byte, and
            // auto-flush only pushes text through the encoder into it.
            writer = new PrintWriter( new OutputStreamWriter( new OutputStream()
            {
                @Override
                public void write( int b )
                {
                    // discard output
                }
            } ), true );
        }
        return writer;
    }

    @Override
    public boolean isCommitted()
    {
        // Reporting false lets callers keep setting the status at any time.
        return false;
    }

    @Override
    public void reset()
    {
        //nothing to do
    }

    @Override
    public void resetBuffer()
    {
        // nothing to do
    }

    @Override
    public void setBufferSize( int size )
    {
        // nothing to do
    }

    @Override
    public void setCharacterEncoding( String charset )
    {
        // nothing to do
    }

    @Override
    public void setContentLength( int len )
    {
        // nothing to do
    }

    @Override
    public void setContentLengthLong( long len )
    {
        // nothing to do
    }

    @Override
    public void setContentType( String type )
    {
        // nothing to do
    }

    @Override
    public void setLocale( Locale loc )
    {
        // nothing to do
    }

    @Override
    public Collection<String> getHeaderNames()
    {
        // Header lookups return null rather than an empty collection, which callers that iterate
        // them must handle.
        return null;
    }

    @Override
    public Collection<String> getHeaders( String name )
    {
        return null;
    }

}
