package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;

/**
 * A fast version of the StringReader with small memory footage (without lock).
 */
public class FastStringReader extends Reader {

    private final String data;

    private final int length;

    private int position;

    /**
     * Will wrap the string into a Reader
     *
     * @param data the string
     */
    public FastStringReader( String data ) {
        this.data = data;
        this.length = data.length();
    }

    /**
     * Reads characters into a portion of an array.
     *
     * @param cbuf Destination buffer
     * @param off Offset at which to start storing characters
     * @param len Maximum number of characters to read
     * @return The number of characters read, or -1 if the end of the stream has been reached
     * @exception IOException If an I/O error occurs
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        // Reads at the end or after close return -1.
        if( length <= position ) {
            return -1;
        }
        // Example: length 10, position 7, len 5 copies 3 chars and leaves position at 10.
        int blen = Math.min( length - position, len );
        data.getChars( position, position + blen, cbuf, off );
        position += blen;
        return blen;
    }

    /**
     * Reads a single character.
     *
     * @return The character read, as an integer in the range 0 to 65535 (0x00-0xffff), or -1 if the end of the stream
     *         has been reached
     * @exception IOException If an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        if( length <= position ) {
            return -1;
        }
        // There is no lock, so one instance must not be shared between threads.
        return data.charAt( position++ );
    }

    /**
     * set the position to end
     */
    @Override
    public void close() throws IOException {
        // Unlike StringReader, later reads return -1 instead of throwing.
        position = length;
    }

}
