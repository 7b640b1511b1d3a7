package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastBufferedInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipInputStream;

/**
 * An {@link ArchiveFile} implementation based on an {@link URL}.
 */
@InternalApi
public class UrlArchiveFile extends AbstractArchiveFile implements ArchiveFile {

    private final URL url;

    /**
     * Create one {@link UrlArchiveFile}.
     *
     * @param url access to the archive
     * @throws IOException in case of IO problems
     * @throws FileNotFoundException if the file is not found
     */
    @SuppressWarnings( "resource" )
    public UrlArchiveFile( URL url ) throws IOException, FileNotFoundException
    {
        this.url = url;
        // Opened at construction, so an unreachable URL fails here as an IOException.
        open();
    }

    @Override
    ZipInputStream createZipStream() throws IOException
    {
        // Called at construction and on every wrap-around in getEntry. Each call opens the URL
        // again, using a 32 KB buffer.
        FastBufferedInputStream in = new FastBufferedInputStream( url.openStream(), 32768 );
        return new ZipInputStream( in );
    }

    @Override
    public String getName()
    {
        // The URL text serves as the archive name.
        return url.toString();
    }

}
