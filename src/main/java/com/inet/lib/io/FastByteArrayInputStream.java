package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.InputStream;

/**
 * An InputStream over a byte array like {@link java.io.ByteArrayInputStream} but without synchronization.
 */
@InternalApi
public class FastByteArrayInputStream extends InputStream {

    private final byte[] buf;

    private final int    count;

    private int          pos;

    /**
     * Starts at 0, so reset without a prior mark returns to the start of the array.
     */
    private int          mark;

    /**
     * Create a stream that reads the whole array. The array is not copied.
     *
     * @param buf the data
     */
    public FastByteArrayInputStream( byte[] buf ) {
        // Later changes to the caller's array are visible to the stream. count stays at the length
        // given here.
        this.buf = buf;
        this.count = buf.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        return pos < count ? buf[pos++] & 0xFF : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) {
        if( pos >= count ) {
            // A zero-length read at the end returns 0, not -1.
            return len == 0 ? 0 : -1;
        }
        len = Math.min( len, count - pos );
        System.arraycopy( buf, pos, b, off, len );
        pos += len;
        return len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip( long n ) {
        // A negative n skips nothing and returns 0.
        long k = Math.max( 0, Math.min( n, count - pos ) );
        pos += (int)k;
        return k;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() {
        return count - pos;
    }

    /**
     * Always true, the position can be restored with {@link #reset()} without limit.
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
        // readlimit is ignored because the whole array always stays available.
        mark = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        pos = mark;
    }
}
