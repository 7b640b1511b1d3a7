package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * An interface for resource files. Can be a child of a
 * {@code ResourceFile} or an archive. Can be a servlet resource or a resource
 * inside of a plugin.
 */
@InternalApi
public interface ResourceFile
{
    /**
     * Create a child file.
     *
     * @param child path to the child file
     * @return the instance of a ResourceFile
     */
    public ResourceFile createChild( @Nonnull String child );

    /**
     * Get the name
     * 
     * @return the name
     */
    public String getName();

    /**
     * @return true, if this resourceFile is a directory.
     */
    public boolean isDirectory();

    /**
     * @return true, if this resourceFile exists
     */
    public boolean exists();

    /**
     * Get the absolute path
     * 
     * @return the absolute path
     */
    public String getAbsolutePath();

    /**
     * Lists children of a directory.
     * 
     * @return a new array of files, or null if this file is not a directory.
     */
    public ResourceFile[] listFiles();

    /**
     * Create a ArchiveFile object if this is a archive file.
     * 
     * @return The new ArchiveFile object
     * @throws ZipException in case the file is not recognized as archive file
     * @throws IOException in case of IO problems
     */
    public ArchiveFile createArchiveFile() throws ZipException, IOException;

    /**
     * Get the path of the ResourceFile
     *
     * @return the path of the ResourceFile
     */
    public String getPath();

    /**
     * Get the last modified timestamp
     * 
     * @return the last modified timestamp
     */
    public long lastModified();

    /**
     * Get the URL of the file.
     * 
     * @return the URL
     * @throws MalformedURLException if the URL is not supported
     */
    @Nonnull
    public URL getURL() throws MalformedURLException;

    /**
     * Create an input stream to read the file.
     * 
     * @return a new InputStream
     * @throws FileNotFoundException if the file is not found
     */
    @Nonnull
    public InputStream getInputStream() throws FileNotFoundException;

    /**
     * Get the length of the resource file.
     * 
     * @return the length of the resource file
     */
    public long length();

    /**
     * Normalize a path.
     *
     * @param name of an directory
     * @param child name
     * @return the normalized path
     */
    static @Nonnull String createNormalizeChildPath( @Nonnull String name, @Nonnull String child )
    {
        // An empty name gets no slash, so the result is just the child.
        if( !name.endsWith( "/" ) && name.length() > 0 )
        {
            name += '/';
        }
        name = name + child;
        while( true )
        {
            // Example: "a/b" plus "../c" gives "a/b/../c". "/../" is found at index 3 and the
            // previous slash at 1, so the result is "a/" + "c" = "a/c".
            int doubleDotIndex = name.indexOf( "/../" );
            // A "/../" at index 0 cannot climb any further. It stops the loop and is left as is,
            // together with any later "/../" segments. Single "." segments are never resolved.
            if( doubleDotIndex <= 0 )
            {
                break;
            }
            int prevSlash = name.lastIndexOf( '/', doubleDotIndex - 1 );
            name = name.substring( 0, prevSlash + 1 ) + name.substring( doubleDotIndex + 4, name.length() );
        }
        // A trailing ".." removes the last segment and keeps the slash: "a/b/.." gives "a/";
        // "a/.." gives "".
        if( name.endsWith( "/.." ) )
        {
            name = name.substring( 0, name.lastIndexOf( '/', name.length() - 3 - 1 ) + 1 );
        }
        return name;
    }
}
