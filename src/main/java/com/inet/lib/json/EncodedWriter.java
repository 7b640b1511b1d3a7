package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Writer for JSON text in an encoded form that is not readable at first sight, for example for files of the
 * persistence or for the JSON data of type "application/binary-json". The encoded text begins with the character
 * {@link #MARKER}, then every character follows with its lower 5 bits inverted (<code>ch ^ 0x1F</code>). This keeps
 * ASCII characters in ASCII and surrogate pairs valid. {@link EncodedReader} reads it back.
 */
public class EncodedWriter extends Writer {

    /**
     * The first character of the encoded form, it can not begin any JSON text.
     */
    static final char   MARKER = '~';

    /**
     * The bits that are inverted in every character.
     */
    static final int    MASK   = 0x1F;

    private final Writer out;

    private boolean      started;

    /**
     * Create a writer that writes the encoded text as UTF-8.
     *
     * @param out the target stream
     */
    public EncodedWriter( OutputStream out ) {
        this( new UTF8StreamWriter( out ) );
    }

    /**
     * Create a writer that writes the encoded text to another writer.
     *
     * @param out the target writer
     */
    public EncodedWriter( Writer out ) {
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        // The marker is written on the first write, even one of length 0. A writer that never
        // writes produces empty output, which EncodedReader returns as empty.
        if( !started ) {
            started = true;
            out.write( MARKER );
        }
        // A new array leaves the caller's buffer unchanged.
        char[] encoded = new char[len];
        for( int i = 0; i < len; i++ ) {
            // Example: '"' (0x22) becomes '=' (0x3D).
            encoded[i] = (char)(cbuf[off + i] ^ MASK);
        }
        out.write( encoded, 0, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Flush and close the target.
     */
    @Override
    public void close() throws IOException {
        // With the OutputStream constructor, UTF8StreamWriter.close writes a pending high
        // surrogate before it closes the stream.
        out.close();
    }
}
