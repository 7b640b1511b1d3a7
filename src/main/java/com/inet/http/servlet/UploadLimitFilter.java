/*
 * Wraps each request so its body stream counts the bytes read and throws an IOException once the
 * total passes MAX_UPLOAD_SIZE. The filter passes a request wrapper down the chain. Its
 * getInputStream creates one ByteCountingInputStream over the container stream and returns it on
 * every later call. All other stream methods delegate unchanged.
 */
package com.inet.http.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Filter that limits the number of bytes that can be read from a request body.
 *
 */
public class UploadLimitFilter implements Filter
{
    /**
     * Maximum number of bytes that can be read from a request body.
     */
    private static final long MAX_UPLOAD_SIZE = Integer.MAX_VALUE;

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException,
                ServletException
    {
        // Only the body stream is replaced; the response and every other request method pass
        // through, and the cast requires an HTTP request.
        chain.doFilter( new HttpServletRequestWrapper( (HttpServletRequest)request )
        {
            private ServletInputStream wrappedStream;

            @Override
            public ServletInputStream getInputStream() throws IOException
            {
                // Caching the wrapper keeps one counter per request, so repeated getInputStream
                // calls cannot restart the count.
                if( wrappedStream == null )
                {
                    wrappedStream = new ByteCountingInputStream( super.getInputStream() );
                }
                return wrappedStream;
            }
        }, response );
    }

    @Override
    public void destroy()
    {
    }

    /**
     * 
     * InputStream which counts the number of bytes read against the {@link UploadLimitFilter#MAX_UPLOAD_SIZE}
     *
     */
    private static class ByteCountingInputStream extends ServletInputStream
    {
        private final ServletInputStream delegate;

        private ByteCountingInputStream( ServletInputStream delegate )
        {
            this.delegate = delegate;
        }

        /**
         * Running total of bytes taken from the delegate; it is a long so it can exceed the
         * int-sized limit before the check fires.
         */
        private long bytesRead;

        @Override
        public int available() throws IOException
        {
            return delegate.available();
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            len = delegate.read( b, off, len );
            // The count rises by what the delegate actually returned, not by the requested len, so
            // a short read adds only the bytes delivered.
            bytesRead += len;
            if( bytesRead > MAX_UPLOAD_SIZE )
            {
                throw new IOException( "Exceeded maximum upload limit of 2GB" );
            }
            return len;
        }

        @Override
        public int read() throws IOException
        {
            // The byte is counted before it is read, so the read that would push the total over
            // the limit fails without consuming it.
            if( ++bytesRead > MAX_UPLOAD_SIZE )
            {
                throw new IOException( "Exceeded maximum upload limit of 2GB" );
            }
            return delegate.read();
        }

        @Override
        public void close() throws IOException
        {
            delegate.close();
        }

        @Override
        public boolean isFinished()
        {
            return delegate.isFinished();
        }

        @Override
        public boolean isReady()
        {
            return delegate.isReady();
        }

        @Override
        public void setReadListener( ReadListener readListener )
        {
            delegate.setReadListener( readListener );
        }
    }

}
