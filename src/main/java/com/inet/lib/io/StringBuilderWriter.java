package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.Writer;

/**
 * A Writer into a StringBuilder like {@link java.io.StringWriter} but without synchronization.
 */
@InternalApi
public class StringBuilderWriter extends Writer {

    /**
     * Content is only ever appended. Flush and close leave it in place, so toString still returns
     * everything after close.
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int c ) {
        // The cast keeps only the low 16 bits of the int, as Writer.write(int) specifies.
        builder.append( (char)c );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) {
        builder.append( cbuf, off, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str, int off, int len ) {
        // StringBuilder.append takes an end index, not a length. For example, off 2 and len 3 copy
        // the characters 2 to 4.
        builder.append( str, off, off + len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append( CharSequence csq ) {
        builder.append( csq );
        return this;
    }

    /**
     * Nothing to flush.
     */
    @Override
    public void flush() {
    }

    /**
     * Nothing to close, the content is still available.
     */
    @Override
    public void close() {
    }

    /**
     * The written characters.
     *
     * @return the content
     */
    @Override
    public String toString() {
        return builder.toString();
    }
}
