package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffering OutputStream like {@link java.io.BufferedOutputStream} but without synchronization.
 */
@InternalApi
public class FastBufferedOutputStream extends FilterOutputStream {

    private final byte[] buf;

    /**
     * Number of bytes in buf not yet written to out.
     */
    private int          count;

    /**
     * Create a stream with a buffer of 8192 bytes.
     *
     * @param out the underlying stream
     */
    public FastBufferedOutputStream( OutputStream out ) {
        this( out, 8192 );
    }

    /**
     * Create a stream with a buffer of the given size.
     *
     * @param out the underlying stream
     * @param size the buffer size
     */
    public FastBufferedOutputStream( OutputStream out, int size ) {
        super( out );
        buf = new byte[size];
    }

    private void flushBuffer() throws IOException {
        if( count > 0 ) {
            out.write( buf, 0, count );
            count = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) throws IOException {
        // The buffer is flushed only when the next byte does not fit, so a full buffer can stay
        // pending.
        if( count >= buf.length ) {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        // Pending bytes go out first to keep the order. A block at least as large as the buffer is
        // then written directly without copying.
        if( len >= buf.length ) {
            flushBuffer();
            out.write( b, off, len );
            return;
        }
        // A block that does not fit in the remaining space forces a flush first.
        if( len > buf.length - count ) {
            flushBuffer();
        }
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        // FilterOutputStream.close calls flush, so pending bytes are also written on close.
        flushBuffer();
        out.flush();
    }
}
