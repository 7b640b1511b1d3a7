package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader for JSON text that was written by {@link EncodedWriter}. Text that does not begin with the marker of the
 * encoded form is read as plain JSON text.
 */
public class EncodedReader extends Reader {

    private final Reader in;

    /**
     * 0 = not yet known, 1 = encoded, 2 = plain
     */
    private int          mode;

    /**
     * Create a reader for UTF-8 data.
     *
     * @param in the data
     */
    public EncodedReader( InputStream in ) {
        this( new UTF8StreamReader( in ) );
    }

    /**
     * Create a reader for the characters of another reader.
     *
     * @param in the source
     */
    public EncodedReader( Reader in ) {
        this.in = in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        if( len == 0 ) {
            return 0;
        }
        // The first char decides the mode once. The marker is dropped; any other char is delivered
        // as the start of plain text.
        if( mode == 0 ) {
            int first = in.read();
            if( first < 0 ) {
                // Empty input gives -1 and leaves the mode undecided.
                return -1;
            }
            if( first == EncodedWriter.MARKER ) {
                mode = 1;
            } else {
                mode = 2;
                cbuf[off] = (char)first;
                // If the source ends right after the first char, that one char is still returned
                // as count 1.
                int count = len > 1 ? in.read( cbuf, off + 1, len - 1 ) : 0;
                return count < 0 ? 1 : count + 1;
            }
        }
        int count = in.read( cbuf, off, len );
        if( mode == 1 ) {
            for( int i = 0; i < count; i++ ) {
                // XOR with the same mask restores the char: '{' (0x7B) becomes 'd' (0x64) and
                // back. At end of stream count is -1 and the loop does nothing.
                cbuf[off + i] ^= EncodedWriter.MASK;
            }
        }
        return count;
    }

    /**
     * Close the source.
     */
    @Override
    public void close() throws IOException {
        in.close();
    }
}
