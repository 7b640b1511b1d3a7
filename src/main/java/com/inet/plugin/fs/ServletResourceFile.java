/*
 * Exposes a resource of a ServletContext as a ResourceFile, identified only by its context path
 * string. Directory structure is worked out from getResourcePaths, where subdirectories end in
 * '/', while content, size and timestamp come from getResource, getResourceAsStream or a URL
 * connection. Children get normalized paths through ResourceFile.createNormalizeChildPath.
 * Equality and hashing use the path alone, so two instances over different contexts with the same
 * path compare equal.
 */
package com.inet.plugin.fs;

import com.inet.logging.LogManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;

/**
 * a wrapper of a servlet resource
 */
public class ServletResourceFile implements ResourceFile {

    @Nonnull
    private final ServletContext context;

    @Nonnull
    private final String path;

    /**
     * create a ServletResourceFile
     * @param path path to the resource
     * @param context context of the server
     */
    public ServletResourceFile( @Nonnull ServletContext context, @Nonnull String path )
    {
        this.context = context;
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile createChild( @Nonnull String child )
    {
        // Example: path "/WEB-INF/lib" with child "../x" becomes "/WEB-INF/lib/../x", which the
        // normalization collapses to "/WEB-INF/x".
        String newPath = ResourceFile.createNormalizeChildPath( path, child );
        return new ServletResourceFile( context, newPath );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // A trailing slash is ignored when taking the last segment: for "/a/b/" end is 4 and the
        // previous slash is at 2, so the name is "b"; a path without any slash is returned whole.
        int end = path.endsWith( "/" ) ? path.length() - 1 : path.length();
        return path.substring( path.lastIndexOf( '/', end - 1 ) + 1, end );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        // A trailing slash counts as a directory without asking the context.
        if( path.endsWith( "/" ) )
        {
            return true;
        }
        // Otherwise the parent listing is searched for this path plus '/', the form
        // getResourcePaths uses for subdirectories; for example "/css" is looked up in the listing
        // of "/".
        String parentPath = path.substring( 0, path.lastIndexOf( '/' ) + 1 );
        Set<String> files = context.getResourcePaths( parentPath );
        if( files != null && files.contains( path + '/' ) )
        {
            return true;
        }
        // Last fallback: a non-empty listing of the path itself also counts as a directory.
        files = context.getResourcePaths( path );
        return files != null && files.size() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        try
        {
            // A path with no resource can still exist as a directory, hence the isDirectory
            // fallback; a malformed path counts as not existing.
            return context.getResource( path ) != null || isDirectory();
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return getAbsolutePath();
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        // Only the path is compared, not the context; hashCode uses the same field, so the two
        // stay consistent.
        return path.equals( ( (ServletResourceFile)obj ).path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        // A null listing means there is nothing to list under this path and is returned as is;
        // otherwise each returned path becomes a child, in the Set's iteration order.
        Set<String> files = context.getResourcePaths( path );
        if( files == null )
        {
            return null;
        }
        ResourceFile[] newFiles = new ResourceFile[files.size()];
        Iterator<String> it = files.iterator();
        for( int i = 0; i < newFiles.length; i++ )
        {
            newFiles[i] = new ServletResourceFile( context, it.next() );
        }
        return newFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        return new UrlArchiveFile( getURL() );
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
        try
        {
            // A URL connection is opened only to read this header value; an IO failure is logged
            // and reported as 0, the same value URLConnection gives when the time is unknown.
            return getURL().openConnection().getLastModified();
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public URL getURL() throws MalformedURLException
    {
        URL result = context.getResource( path );
        if( result != null )
        {
            return result;
        }
        // When the context has no resource at this path, a file URL with an empty host is built
        // from the raw path, so a URL is returned even for absent resources.
        return new URL( "file", "", getAbsolutePath() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public InputStream getInputStream() throws FileNotFoundException
    {
        // getResourceAsStream signals absence with null, which is turned into
        // FileNotFoundException to keep the @Nonnull contract.
        InputStream result = context.getResourceAsStream( path );
        if( result == null )
        {
            throw new FileNotFoundException( path );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        try
        {
            // getContentLength gives -1 when the size is unknown, and an IO failure is logged and
            // turned into 0, so callers can get either value when no real length is available.
            return getURL().openConnection().getContentLength();
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
            return 0;
        }
    }
}
