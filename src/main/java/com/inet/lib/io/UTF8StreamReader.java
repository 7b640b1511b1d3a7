package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader that decodes UTF-8 from an InputStream without synchronization. It reads from the stream only the bytes
 * of the characters that are requested, so the stream can be used for other data after the text. Malformed bytes are
 * read as U+FFFD.
 */
@InternalApi
public class UTF8StreamReader extends Reader {

    private final InputStream in;

    /**
     * A supplementary code point is returned as two chars, and the low surrogate waits here for
     * the next call. -1 means none is pending.
     */
    private int               pendingLowSurrogate = -1;

    /**
     * Create a reader.
     *
     * @param in the UTF-8 encoded data
     */
    public UTF8StreamReader( InputStream in ) {
        this.in = in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if( pendingLowSurrogate >= 0 ) {
            int ch = pendingLowSurrogate;
            pendingLowSurrogate = -1;
            return ch;
        }
        int b = in.read();
        // End of stream (-1) is also below 0x80, so it is passed through as -1.
        if( b < 0x80 ) {
            return b; // ASCII or end of stream
        }
        int needed;
        int cp;
        // Only F0 to F4 start four-byte sequences. The bytes C0, C1 and F5 to FF, and stray
        // continuation bytes 80 to BF, cost one byte and give U+FFFD.
        if( b >= 0xF0 && b <= 0xF4 ) {
            needed = 3;
            cp = b & 0x07;
        } else if( b >= 0xE0 && b < 0xF0 ) {
            needed = 2;
            cp = b & 0x0F;
        } else if( b >= 0xC2 && b < 0xE0 ) {
            needed = 1;
            cp = b & 0x1F;
        } else {
            return 0xFFFD;
        }
        for( int i = 0; i < needed; i++ ) {
            int next = in.read();
            // A byte that is not a continuation ends the sequence with U+FFFD, and that byte is
            // consumed. End of stream does the same, because -1 & 0xC0 is 0xC0.
            if( (next & 0xC0) != 0x80 ) {
                return 0xFFFD;
            }
            // Example: E2 82 AC gives 0x2, then 0x82, then 0x20AC.
            cp = (cp << 6) | (next & 0x3F);
        }
        if( cp >= 0x10000 ) {
            pendingLowSurrogate = Character.lowSurrogate( cp );
            return Character.highSurrogate( cp );
        }
        return cp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        if( len == 0 ) {
            return 0;
        }
        for( int i = 0; i < len; i++ ) {
            int ch = read();
            if( ch < 0 ) {
                // When the stream ends partway, the partial count is returned. -1 comes only when
                // nothing was read.
                return i == 0 ? -1 : i;
            }
            cbuf[off + i] = (char)ch;
        }
        return len;
    }

    /**
     * Close the underlying stream.
     */
    @Override
    public void close() throws IOException {
        in.close();
    }
}
