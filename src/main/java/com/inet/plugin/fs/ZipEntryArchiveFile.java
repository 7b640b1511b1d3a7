package com.inet.plugin.fs;

import com.inet.lib.io.FastBufferedInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Reads the contents of one {@link ZipEntry} as archive.
 */
class ZipEntryArchiveFile extends AbstractArchiveFile implements ArchiveFile {

    /**
     * Nested archive read from one entry of an outer ZipFile. The outer ZipFile must stay open as
     * long as this object is used.
     */
    private ZipFile zipFile;

    private ZipEntry entry;

    /**
     * Create one {@link ZipEntryArchiveFile}.
     *
     * @param zipFile the outer archive
     * @param entry containing the archive to read
     * @throws IOException in case of IO problems
     * @throws FileNotFoundException FileNotFoundException
     */
    @SuppressWarnings( "resource" )
    ZipEntryArchiveFile( ZipFile zipFile, ZipEntry entry ) throws IOException, FileNotFoundException
    {
        this.zipFile = zipFile;
        this.entry = entry;
        open();
    }

    @Override
    ZipInputStream createZipStream() throws IOException
    {
        // Each call reopens the entry from the outer archive, which happens at construction and on
        // every wrap-around in getEntry.
        InputStream in = zipFile.getInputStream( entry );
        if( in == null )
        {
            // A null stream becomes FileNotFoundException, naming the outer archive and the entry,
            // e.g. "outer.zip/inner.zip".
            throw new FileNotFoundException( zipFile.getName() + '/' + entry.getName() );
        }
        return new ZipInputStream( new FastBufferedInputStream( in, 32768 ) );
    }

    @Override
    public String getName()
    {
        return entry.getName();
    }

}
