package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file that exists only as a stream, for example a file read from a plugin archive. It has no URL and no children.
 * The content can be read once; an archive created from it keeps the content in memory.
 */
@InternalApi
public class VirtualFile implements ResourceFile
{
    private final String path;

    private final long timestamp;

    /**
     * Replaced by an in-memory copy once createArchiveFile has read the content. Until then the
     * stream can be read only once.
     */
    private InputStream stream;

    private final long size;

    private byte[] content;

    /**
     * Create a virtual file.
     *
     * @param path the path of the file
     * @param timestamp the last modified timestamp
     * @param stream the content of the file, null if the file does not exist
     * @param size the length of the content
     */
    public VirtualFile( @Nonnull String path, long timestamp, @Nullable InputStream stream, long size )
    {
        this.path = path;
        this.timestamp = timestamp;
        this.stream = stream;
        this.size = size;
    }

    /**
     * A virtual file has no children; the returned file does not exist.
     * {@inheritDoc}
     */
    @Override
    public ResourceFile createChild( @Nonnull String child )
    {
        // A child has no stream, so exists() is false for it, and its timestamp and length are 0.
        return new VirtualFile( ResourceFile.createNormalizeChildPath( path, child ), 0, null, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        // True as long as a stream was given, even after it has been read to the end.
        return stream != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        return null;
    }

    /**
     * Read the content as archive. The content is held in memory for this.
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // Reads the stream only on the first call. Later archives reuse the same bytes.
        if( content == null )
        {
            try( InputStream in = getInputStream() )
            {
                content = in.readAllBytes();
            }
            // The original stream is consumed and closed here, so getInputStream returns the
            // content from a fresh in-memory stream instead.
            stream = new ByteArrayInputStream( content );
        }
        byte[] data = content;
        AbstractArchiveFile archive = new AbstractArchiveFile()
        {
            @Override
            ZipInputStream createZipStream()
            {
                // Each call starts a new stream at the first byte. This is independent of the
                // stream that getInputStream returns.
                return new ZipInputStream( new ByteArrayInputStream( data ) );
            }

            @Override
            public String getName()
            {
                return path;
            }
        };
        archive.open();
        return archive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        return timestamp;
    }

    /**
     * A virtual file has no URL.
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public URL getURL() throws MalformedURLException
    {
        throw new MalformedURLException( "No URL for the virtual file " + path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public InputStream getInputStream() throws FileNotFoundException
    {
        if( stream == null )
        {
            throw new FileNotFoundException( path );
        }
        // Returns the same instance on every call, so a second reader continues where the first
        // one stopped.
        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        return size;
    }

    @Override
    public String toString()
    {
        return path;
    }
}
