package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An OutputStream into a growing byte array like {@link java.io.ByteArrayOutputStream} but without synchronization.
 */
@InternalApi
public class FastByteArrayOutputStream extends OutputStream {

    private byte[] buf;

    private int    count;

    /**
     * Create a stream with an initial capacity of 32 bytes.
     */
    public FastByteArrayOutputStream() {
        this( 32 );
    }

    /**
     * Create a stream with the given initial capacity.
     *
     * @param size the initial capacity
     */
    public FastByteArrayOutputStream( int size ) {
        // The capacity is never below 16 bytes, even for a size of 0 or less.
        buf = new byte[Math.max( size, 16 )];
    }

    private void ensureCapacity( int minCapacity ) {
        if( minCapacity > buf.length ) {
            // Doubling keeps repeated writes cheap. For example, 32 grows to 64, or to minCapacity
            // if a single write needs more.
            buf = Arrays.copyOf( buf, Math.max( buf.length << 1, minCapacity ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) {
        ensureCapacity( count + 1 );
        buf[count++] = (byte)b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) {
        ensureCapacity( count + len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Copy of the written data.
     *
     * @return the written bytes
     */
    public byte[] toByteArray() {
        // A trimmed copy, so later writes do not change the returned array.
        return Arrays.copyOf( buf, count );
    }
}
