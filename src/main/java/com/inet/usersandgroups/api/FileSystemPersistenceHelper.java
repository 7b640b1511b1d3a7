package com.inet.usersandgroups.api;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.persistence.MaintenanceMode;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Common methods for file system persistence implementations.
 *
 */
public class FileSystemPersistenceHelper
{

    /**
     * This method creates new json-aware reader with the content of given file.
     *
     * @param json path to json file
     * @return stream reader
     * @throws IOException if file cannot be read
     */
    @Nonnull
    public static Reader getEncodedReder( Path json ) throws IOException
    {
        // The whole file is read into memory first, so the file is not kept open while the reader
        // is used.
        final byte[] content = Files.readAllBytes( json );
        return new EncodedReader( new FastByteArrayInputStream( content ) );
    }

    /**
     * Writes object as json to output stream and return the content of the output stream
     * in an array of bytes.
     *
     * @param object to be written
     * @return content of encoded writer as array of bytes
     * @throws java.io.IOException if writing fails
     */
    @Nonnull
    public static byte[] toEncodedJsonized( @Nonnull Object object ) throws IOException
    {
        final FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream();

        Writer writer;
        // In debug mode the bytes are plain UTF-8 JSON rather than the encoded form, so files
        // written in debug mode differ from normal ones.
        if( DebugUtils.DEBUG ) // on debug write plain UTF-8 instead of the encoded form
        {
            writer = new UTF8StreamWriter( byteArrayOutputStream );
        }
        else
        {
            writer = new EncodedWriter( byteArrayOutputStream );
        }

        new Json().toJson( object, writer );
        // Closing the writer flushes any buffered output into the byte stream before its content
        // is taken.
        writer.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Determines whether the server is in maintenance mode.
     *
     * @return true when server is in maintenance mode, false otherwise
     */
    public static boolean isMaintenanceMode()
    {
        // Only IN_PROGRESS counts; every other state returns false.
        return MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS;
    }
}
