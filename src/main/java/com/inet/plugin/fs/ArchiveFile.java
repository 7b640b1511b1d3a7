package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Read access to the entries of an archive (zip) file, as created by {@link ResourceFile#createArchiveFile()}.
 */
@InternalApi
public interface ArchiveFile extends Closeable
{
    /**
     * Get the name of the archive.
     *
     * @return the name
     */
    public String getName();

    /**
     * Search the entry with the given name.
     *
     * @param name the full name of the entry inside the archive
     * @return the entry or null if the archive has no such entry
     * @throws IOException in case of IO problems
     */
    public ZipEntry getEntry( String name ) throws IOException;

    /**
     * Move to the next entry of the archive.
     *
     * @return the next entry or null if the end of the archive is reached
     * @throws IOException in case of IO problems
     */
    public ZipEntry getNextEntry() throws IOException;

    /**
     * Get a stream to read the content of the given entry.
     *
     * @param entry an entry of this archive
     * @return the stream or null if the archive has no such entry
     * @throws IOException in case of IO problems
     */
    public InputStream getInputStream( ZipEntry entry ) throws IOException;

    /**
     * Close the archive.
     *
     * @throws IOException in case of IO problems
     */
    @Override
    public void close() throws IOException;
}
