/*
 * Presents one path inside an open ZipFile as a ResourceFile, holding the archive and a ZipEntry
 * for that path. Zip archives need not store entries for directories, so directories are
 * recognized by scanning all entries for an exact name or a name starting with the path plus '/'.
 * A synthetic ZipEntry stands in for such implied directories and for paths that are absent. Child
 * paths go through ResourceFile.createNormalizeChildPath, listings fold deeper entries into their
 * first-level directory, and nested archives are read through ZipEntryArchiveFile.
 */
package com.inet.plugin.fs;

import com.inet.lib.util.IOFunctions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

/**
 * A ZipFile based ResourceFile implementation.
 */
public class ZipResourceFile implements ResourceFile {

    /**
     * Shared rather than owned: this class never closes it, and children and listed files reuse
     * the same instance.
     */
    private final ZipFile zipFile;

    /**
     * Either a real entry of the archive or a synthetic one from findEntry; its name is the path
     * used for equality, hashing and child resolution.
     */
    private final ZipEntry entry;

    /**
     * Create a ZipResourceFile based on a zipFile
     * @param zipFile the archive
     * @param pathname the file path in the archive
     */
    public ZipResourceFile( ZipFile zipFile, String pathname )
    {
        this( zipFile, findEntry( zipFile, pathname ) );
    }

    /**
     * Create a ZipResourceFile based on a zipFile
     * @param zipFile the archive
     * @param entry the zip entry inside the archive
     */
    public ZipResourceFile( ZipFile zipFile, ZipEntry entry )
    {
        this.zipFile = zipFile;
        this.entry = entry;
    }

    @Nonnull
    private static ZipEntry findEntry( ZipFile zipFile, String pathname )
    {
        // Example: pathname "img" gives the prefix "img/"; an entry named exactly "img" is
        // returned itself, while a first hit like "img/a.png" yields a new entry "img/", which
        // ZipEntry treats as a directory because of the trailing slash.
        String pathStartName = pathname;
        if( !pathStartName.endsWith( "/" ) )
        {
            pathStartName += '/';
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() )
        {
            ZipEntry currentEntry = entries.nextElement();
            String currentEntryPath = currentEntry.getName();
            if( currentEntryPath.equals( pathname ) )
            {
                return currentEntry;
            }
            // The scan stops at the first hit in archive order, so an exact match stored after a
            // child entry is not reached.
            if( currentEntryPath.startsWith( pathStartName ) )
            {
                return new ZipEntry( pathStartName );
            }
        }
        // With no match a plain entry with the given name is made; exists() then reports false for
        // it.
        return new ZipEntry( pathname ); // file does obviously not exist
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ResourceFile createChild( String child )
    {
        String path = ResourceFile.createNormalizeChildPath( entry.getName(), child );
        return new ZipResourceFile( zipFile, path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // "a/b/" gives "b" (end 3, start 1), "b/" gives "b", "a/b.txt" gives the text after the
        // last slash, a name with no slash is returned whole, and "/" gives an empty name.
        String name = entry.getName();
        int end = name.lastIndexOf( '/' );
        if( name.length() > 1 && end == name.length() - 1 )
        {
            int start = name.lastIndexOf( '/', end - 1 );
            if( start >= 0 )
            {
                return name.substring( start + 1, end );
            }
            else
            {
                return name.substring( 0, end );
            }
        }
        else
        {
            return name.substring( end + 1 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        // This depends on ZipEntry's trailing-slash rule, so real directory entries and the
        // synthetic "prefix/" entries count, but an absent path without a slash does not.
        return entry.isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        String name = entry.getName();
        String pathStartName = name;
        if( !pathStartName.endsWith( "/" ) )
        {
            pathStartName += '/';
        }
        // Both "" and "/" arrive here as "/", the archive root.
        if( pathStartName.equals( "/" ) )
        {
            return true; // the root always exists
        }
        // An exact match or any entry below this path means it exists, so an implied directory
        // with no entry of its own still exists.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() )
        {
            String currentEntryPath = entries.nextElement().getName();
            if( currentEntryPath.equals( name ) )
            {
                return true;
            }
            if( currentEntryPath.startsWith( pathStartName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return zipFile.getName() + '/' + entry.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        if( !isDirectory() )
        {
            return null;
        }
        String path = getPath();
        // The root is mapped to an empty prefix, so every entry name in the archive matches it.
        if( path.equals( "/" ) )
        {
            path = "";
        }
        int l = path.length();
        // A HashSet makes the many entries under one subdirectory collapse into a single child
        // through path-based equals and hashCode; the order of the result is not defined.
        HashSet<ResourceFile> list = new HashSet<ResourceFile>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() )
        {
            ZipEntry nextEntry = entries.nextElement();
            String nextPath = nextEntry.getName();
            // Trace for path "a/" (l = 2): "a/x.txt" has no slash after index 3 and is added as
            // its own entry; "a/sub/y.png" has a slash at 5 and is cut to "a/sub/"; "a/" itself is
            // skipped because it is not longer than l.
            if( nextPath.length() > l && nextPath.startsWith( path ) )
            {
                int end = nextPath.indexOf( '/', l + 1 );
                if( end < 0 )
                {
                    list.add( new ZipResourceFile( zipFile, nextEntry ) );
                }
                else
                {
                    // The String constructor runs findEntry, which scans the archive again for
                    // each such entry.
                    list.add( new ZipResourceFile( zipFile, nextPath.substring( 0, end + 1 ) ) );
                }
            }
        }
        return list.toArray( new ResourceFile[list.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // The entry's own bytes are read as a nested archive, streamed from the outer ZipFile.
        return new ZipEntryArchiveFile( zipFile, entry );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return entry.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        // ZipEntry.getTime returns -1 when no time is stored, as with synthetic entries.
        return entry.getTime();
    }

    @Override
    public String toString()
    {
        return getAbsolutePath();
    }

    @Override
    public int hashCode()
    {
        return getPath().hashCode();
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
        return getPath().equals( ( (ZipResourceFile)obj ).getPath() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public URL getURL() throws MalformedURLException
    {
        return new URL( "jar", null, IOFunctions.getFileURL( zipFile.getName() ) + "!/" + entry.getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public InputStream getInputStream() throws FileNotFoundException
    {
        try
        {
            InputStream stream = zipFile.getInputStream( entry );
            // A null stream means the entry is not in the archive, as with synthetic entries.
            if( stream == null )
            {
                throw new FileNotFoundException( getAbsolutePath() );
            }
            return stream;
        }
        catch( IOException e )
        {
            // Every failure in the try, including the FileNotFoundException for a null stream,
            // arrives here and is rethrown as a FileNotFoundException that keeps the original
            // message and cause, matching the interface's throws clause.
            FileNotFoundException fnfe = new FileNotFoundException( e.getMessage() );
            fnfe.initCause( e );
            throw fnfe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        // ZipEntry.getSize returns -1 when the size is unknown, as with synthetic directory
        // entries and entries for absent paths.
        return entry.getSize();
    }

}
