package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Writer that encodes the characters as UTF-8 into an OutputStream without synchronization and without own buffer:
 * the bytes of every written character reach the stream at once. Only the high surrogate of a pair is kept until the
 * low surrogate follows, see {@link #flushSurrogate()}.
 */
@InternalApi
public class UTF8StreamWriter extends Writer {

    private final OutputStream out;

    /**
     * 0 means nothing is pending. A high surrogate is never 0, so the char doubles as the flag.
     */
    private char               highSurrogate;

    /**
     * Create a writer.
     *
     * @param out the target stream
     */
    public UTF8StreamWriter( OutputStream out ) {
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int c ) throws IOException {
        char ch = (char)c;
        // A pending high surrogate joins a following low surrogate into one four-byte sequence.
        // Otherwise the pending surrogate becomes '?' and the current char is encoded normally.
        if( highSurrogate != 0 ) {
            char high = highSurrogate;
            highSurrogate = 0;
            if( Character.isLowSurrogate( ch ) ) {
                int cp = Character.toCodePoint( high, ch );
                // Example: U+1F600 (D83D DE00) is written as F0 9F 98 80.
                out.write( 0xF0 | (cp >> 18) );
                out.write( 0x80 | ((cp >> 12) & 0x3F) );
                out.write( 0x80 | ((cp >> 6) & 0x3F) );
                out.write( 0x80 | (cp & 0x3F) );
                return;
            }
            out.write( '?' );
        }
        if( ch < 0x80 ) {
            out.write( ch );
        } else if( ch < 0x800 ) {
            // Example: U+00E9 is written as C3 A9.
            out.write( 0xC0 | (ch >> 6) );
            out.write( 0x80 | (ch & 0x3F) );
        } else if( Character.isHighSurrogate( ch ) ) {
            // Nothing is written until the next char arrives or flushSurrogate or close runs.
            // flush() alone leaves it pending.
            highSurrogate = ch;
        } else if( Character.isLowSurrogate( ch ) ) {
            // A low surrogate without a preceding high surrogate cannot be encoded and becomes
            // '?'.
            out.write( '?' );
        } else {
            out.write( 0xE0 | (ch >> 12) );
            out.write( 0x80 | ((ch >> 6) & 0x3F) );
            out.write( 0x80 | (ch & 0x3F) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        for( int i = 0; i < len; i++ ) {
            write( cbuf[off + i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str, int off, int len ) throws IOException {
        for( int i = 0; i < len; i++ ) {
            write( str.charAt( off + i ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append( CharSequence csq ) throws IOException {
        String str = String.valueOf( csq );
        write( str, 0, str.length() );
        return this;
    }

    /**
     * Write a pending high surrogate that was not followed by a low surrogate. It is written as '?' like the JDK
     * encoder does with a lone surrogate.
     *
     * @throws IOException if writing fails
     */
    public void flushSurrogate() throws IOException {
        if( highSurrogate != 0 ) {
            highSurrogate = 0;
            out.write( '?' );
        }
    }

    /**
     * Flush the underlying stream.
     */
    @Override
    public void flush() throws IOException {
        // This does not write a pending high surrogate; only flushSurrogate and close do.
        out.flush();
    }

    /**
     * Write a pending surrogate and close the underlying stream.
     */
    @Override
    public void close() throws IOException {
        // The pending surrogate must be written before the stream is closed, or it would be lost.
        flushSurrogate();
        out.close();
    }
}
