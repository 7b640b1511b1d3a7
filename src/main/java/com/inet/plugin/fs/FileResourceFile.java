/*
 * Adapts a java.io.File to the ResourceFile interface by passing name, path, existence, directory,
 * timestamp and length queries straight to the wrapped File. Children and listed entries are new
 * FileResourceFile objects over child File instances, so the whole tree stays backed by the file
 * system. Archive access goes through the file's URL into UrlArchiveFile, which opens that URL
 * again each time it has to restart its zip stream.
 */
package com.inet.plugin.fs;

import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * A wrapper for files.
 */
public class FileResourceFile implements ResourceFile {

    /**
     * Set once in the constructor and never replaced; the file-system queries below read the disk
     * at the moment they are called.
     */
    private final File file;

    /**
     * Create a FileResourceFile
     * @param pathname pathname of a file.
     */
    public FileResourceFile( String pathname )
    {
        this( new File( pathname ) );
    }

    /**
     * Create a FileResourceFile
     * @param file to wrap
     */
    public FileResourceFile( File file )
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FileResourceFile createChild( String child )
    {
        // The child is resolved by File's parent/child constructor, not by
        // createNormalizeChildPath, so segments such as ".." stay in the path as given.
        return new FileResourceFile( new File( file, child ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return file.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return file.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        // File.listFiles returns null when the file is not a directory or cannot be read; that
        // null is handed on, as the interface documents for non-directories.
        File[] files = file.listFiles();
        if( files == null )
        {
            return null;
        }
        ResourceFile[] newFiles = new ResourceFile[files.length];
        for( int i = 0; i < newFiles.length; i++ )
        {
            newFiles[i] = new FileResourceFile( files[i] );
        }
        return newFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // The archive is read as a stream from the file URL by UrlArchiveFile, not opened through
        // java.util.zip.ZipFile.
        return new UrlArchiveFile( getURL() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return file.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        return file.lastModified();
    }

    @Override
    public String toString()
    {
        return file.toString();
    }

    /**
     * Get the URL
     * @return the URL to the file
     * @throws MalformedURLException if URL can not be created
     */
    @Override
    public URL getURL() throws MalformedURLException
    {
        return IOFunctions.getFileURL( file );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public InputStream getInputStream() throws FileNotFoundException
    {
        // Each call opens a new stream that the caller must close; a missing file raises
        // FileNotFoundException from the FileInputStream constructor.
        return new FileInputStream( file );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        return file.length();
    }

}
