package com.inet.lib.json;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects in the binary JSON form of {@link Bon} that {@link BinaryReader} reads. The format and the writing
 * are those of {@link JsonWriter}.
 */
class BinaryWriter extends JsonWriter {

    /**
     * Create a writer and write the header of the format.
     *
     * @param output the target stream
     * @throws IOException if writing fails
     */
    BinaryWriter( OutputStream output ) throws IOException {
        // All writing is inherited from JsonWriter; this constructor only hands the stream on.
        super( output );
    }
}
