package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for file archiving.
 */
abstract class FileArchiver extends StaticInit
{


    /**
     * The file size is checked only every N writes, to avoid a length() call per line.
     */
    private static final int ARCHIVE_CHECK_FREQUENCY = 100;

    /**
     * Starts at the limit, so the first write already checks the size.
     */
    private int archiveCounter = ARCHIVE_CHECK_FREQUENCY;

    /** size of logfile before zipping */
    private static final ConfigValue<Integer> maxSizeConfig = new ConfigValue<>( ConfigKey.LOG_MAXSIZE );

    /** number of zipped logfiles */
    private static final ConfigValue<Integer> maxNumberConfig = new ConfigValue<>( ConfigKey.LOG_MAXNUMBER );

    private boolean archivingDisabled;

    @Nullable
    protected abstract File getFile();

    /**
     * Zips logfiles upon filesize is reached.
     */
    protected void archivIfNeeded()
    {
        // Pre-increment: with 100, rotateFile runs on the first call and then on every 100th.
        if( ++this.archiveCounter < ARCHIVE_CHECK_FREQUENCY )
        {
            return;
        }
        rotateFile();
    }

    /**
     * Writes the new file header to the given stream.
     *
     * @param out the stream
     * @throws IOException if the header could not be written into the stream
     */
    protected void writeNewFileHeader( OutputStream out ) throws IOException
    {
        // we write the UTF-8 byte order mark
        out.write( new byte[]{ (byte)0xEF, (byte)0xBB, (byte)0xBF } );
    }

    private final synchronized void rotateFile()
    {
        // Resetting the counter here restarts the 100-write interval whether or not a zip is made.
        this.archiveCounter = 0;

        // check if the last file exceeds the maxSize
        File lastLogFile = getFile();
        // Without a file there is nothing to archive.
        if( lastLogFile == null )
        {
            return;
        }
        long filesize = lastLogFile.length();
        // Bytes are converted to MB as a float and must be strictly greater: 10.5 MB against a
        // maximum of 10 archives, 10.0 does not. Once clearing has failed, archiving stays off for
        // this instance.
        if( !this.archivingDisabled && (filesize / 1024L / 1024.0F) > maxSizeConfig.get().intValue() )
        {
            // zip current logfile
            String archivePath = lastLogFile.getParent() + File.separator + lastLogFile.getName();
            String archiveFilePath = null;
            try
            {
                File archiveFile = null;
                int count = 1;
                // search for an empty position
                while( archiveFile == null || archiveFile.exists() )
                {
                    // Uses the first free number from 1, e.g. events.csv.1.zip, then
                    // events.csv.2.zip.
                    archiveFilePath = archivePath + "." + count + ".zip";
                    archiveFile = new File( archiveFilePath );
                    count++;
                }
                zipFile( lastLogFile, archiveFile );
                // clear file
                try
                {
                    // create the file output stream (and clear the file)
                    FileOutputStream fos = new FileOutputStream( lastLogFile );
                    // The file is truncated and gets the BOM again, so it looks like a new file.
                    writeNewFileHeader( fos );
                    fos.close();
                }
                catch( IOException e )
                {
                    LogManager.getConfigLogger().error( "unable to clear log file! stopping archiving..." );
                    this.archivingDisabled = true;
                }
                // A maximum of zero or less keeps every archive.
                if( maxNumberConfig.get().intValue() > 0 )
                {
                    deleteOldArchives( lastLogFile );
                }
            }
            catch( IOException e )
            {
                LogManager.getConfigLogger().error( "unable to archive log file to " + archiveFilePath );
            }
        }
    }

    /**
     * Zips the given file in the zipped file.
     *
     * @param sourceFile the file to zip
     * @param destinationFile the zipped file
     * @throws IOException if a file error occurs
     */
    private static void zipFile( File sourceFile, File destinationFile ) throws IOException
    {
        // The archive holds one entry named like the source file.
        FileOutputStream fos = new FileOutputStream( destinationFile );
        ZipOutputStream zos = new ZipOutputStream( fos );
        try
        {
            zos.putNextEntry( new ZipEntry( sourceFile.getName() ) );
            FastBufferedInputStream in = new FastBufferedInputStream( new FileInputStream( sourceFile ), 1024 );
            IOFunctions.copyData( in, zos );
            zos.closeEntry();
            zos.finish();
            zos.flush();
            fos.flush();
            in.close();
        }
        finally
        {
            // close the ZipOutputStream
            zos.close();
            fos.close();
        }
    }

    /**
     * Checks the amount of logfiles and deletes some of them if the maximum number of logfiles is exceeded.
     *
     * @param lastLogFile the last logfile of this log
     */
    private static void deleteOldArchives( @Nonnull final File lastLogFile )
    {
        File dir = lastLogFile.getParentFile();
        // Only this log's numbered archives are matched: names starting with the log file name and
        // ending in .<digits>.zip.
        String[] files = dir.list( new FilenameFilter()
        {
            public boolean accept( File f, String name )
            {
                return name.startsWith( lastLogFile.getName() ) && name.matches( ".*\\.\\d+\\.zip" );
            }
        } );
        // Sorted oldest first by modification time, not by the number in the name, so deletion
        // below removes the oldest archives.
        Arrays.sort( files, new Comparator<String>()
        {
            public int compare( String arg0, String arg1 )
            {
                return Long.compare( new File( dir, arg0 ).lastModified(), new File( dir, arg1 ).lastModified() );
            }
        } );
        int maxLogFiles = maxNumberConfig.get().intValue();
        if( (files.length > maxLogFiles) && (maxLogFiles > 0) )
        {
            // For example, 7 archives with a maximum of 5 deletes the 2 oldest.
            final int updateNumber = files.length - maxLogFiles;
            for( int i = 0; i < updateNumber; i++ )
            {
                if( !new File( dir, files[i] ).delete() )
                {
                    LogManager.getConfigLogger().error( "unable to delete old log file " + files[i] );
                }
            }
        }
    }

}
