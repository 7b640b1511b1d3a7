package com.inet.plugin.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * AbstractArchiveFile using {@link ZipInputStream} to implement one {@link ArchiveFile}.
 */
abstract class AbstractArchiveFile implements ArchiveFile {

    /**
     * Replaced by a fresh stream each time getEntry wraps around past the end of the archive.
     */
    private ZipInputStream zipStream;

    private ZipEntry currentEntry;

    /**
     * Open the archive for reading.
     *
     * @throws IOException in case of IO problems
     */
    final void open() throws IOException
    {
        zipStream = createZipStream();
    }

    /**
     * Create a stream to read the archive.
     *
     * @return a new {@link ZipInputStream}
     * @throws IOException in case of IO problems
     */
    abstract ZipInputStream createZipStream() throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "resource" )
    public ZipEntry getEntry( String name ) throws IOException
    {
        // ZipInputStream can only move forward. The search runs from the current position to the
        // end, then restarts at the first entry and stops once it reaches the starting entry
        // again. With no current entry, only the rest of the stream is searched.
        String currentName = currentEntry == null ? null : currentEntry.getName();
        if( name.equals( currentName ) )
        {
            return currentEntry;
        }
        while( true )
        {
            currentEntry = zipStream.getNextEntry();
            if( currentEntry == null )
            {
                // end of the archive reached, start again from the beginning
                zipStream.close();
                zipStream = createZipStream();
                currentEntry = zipStream.getNextEntry();
                if( currentName == null )
                {
                    return null;
                }
            }
            String entryName = currentEntry.getName();
            if( entryName.equals( name ) )
            {
                return currentEntry;
            }
            if( entryName.equals( currentName ) )
            {
                return null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZipEntry getNextEntry() throws IOException
    {
        return currentEntry = zipStream.getNextEntry();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        zipStream.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "resource" )
    public InputStream getInputStream( ZipEntry entry ) throws IOException
    {
        // Returns the shared archive stream, positioned at the entry. It is valid only until the
        // next getEntry or getNextEntry call, and closing it closes the whole archive.
        if( entry == currentEntry )
        {
            return zipStream;
        }
        entry = getEntry( entry.getName() );
        return entry == null ? null : zipStream;
    }

}
