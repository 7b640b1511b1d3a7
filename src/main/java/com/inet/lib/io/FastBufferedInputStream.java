package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A buffering InputStream like {@link java.io.BufferedInputStream} but without synchronization. It supports
 * {@link #mark(int)} and {@link #reset()}.
 */
@InternalApi
public class FastBufferedInputStream extends FilterInputStream {

    private byte[] buf;

    private int    pos;

    private int    count;

    private int    markpos = -1;

    private int    marklimit;

    /**
     * Create a stream with a buffer of 8192 bytes.
     *
     * @param in the underlying stream
     */
    public FastBufferedInputStream( InputStream in ) {
        this( in, 8192 );
    }

    /**
     * Create a stream with a buffer of the given size.
     *
     * @param in the underlying stream
     * @param size the buffer size
     */
    public FastBufferedInputStream( InputStream in, int size ) {
        super( in );
        buf = new byte[size];
    }

    /**
     * Fill the buffer with more data, keeps the marked part.
     *
     * @return false on the end of the stream
     * @throws IOException if reading fails
     */
    private boolean fill() throws IOException {
        if( markpos < 0 ) {
            pos = count = 0;
        } else if( pos >= buf.length ) {
            if( pos - markpos >= marklimit ) {
                markpos = -1;
                pos = count = 0;
            } else if( markpos > 0 ) {
                System.arraycopy( buf, markpos, buf, 0, pos - markpos );
                pos -= markpos;
                count = pos;
                markpos = 0;
            } else {
                buf = Arrays.copyOf( buf, Math.min( buf.length << 1, marklimit ) );
            }
        }
        int n = in.read( buf, pos, buf.length - pos );
        if( n <= 0 ) {
            return false;
        }
        count = pos + n;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if( pos >= count && !fill() ) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        if( len == 0 ) {
            return 0;
        }
        int avail = count - pos;
        if( avail <= 0 ) {
            if( len >= buf.length && markpos < 0 ) {
                return in.read( b, off, len ); // large read without buffering
            }
            if( !fill() ) {
                return -1;
            }
            avail = count - pos;
        }
        int n = Math.min( avail, len );
        System.arraycopy( buf, pos, b, off, n );
        pos += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip( long n ) throws IOException {
        long avail = count - pos;
        if( avail <= 0 ) {
            return markpos < 0 ? in.skip( n ) : ( fill() ? skip( n ) : 0 );
        }
        long k = Math.max( 0, Math.min( avail, n ) );
        pos += (int)k;
        return k;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        return count - pos + in.available();
    }

    /**
     * Always true.
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark( int readlimit ) {
        marklimit = readlimit;
        markpos = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        if( markpos < 0 ) {
            throw new IOException( "Resetting to invalid mark" );
        }
        pos = markpos;
    }
}
