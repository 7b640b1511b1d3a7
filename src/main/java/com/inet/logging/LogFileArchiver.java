/*
 * Directs the engine log, and optionally the JDBC DriverManager log, to one shared file chosen by
 * configuration, and archives that file once it grows past the size limit. Three ConfigValues
 * (driver switch, engine switch, log file) each call updateLogStreams after storing a new value.
 * That method reopens the file in append mode and writes a UTF-8 byte order mark if the file is
 * empty. It then hands the stream to DriverManager and LogManager and closes the previous file
 * stream. As an appender this class only drives the inherited size check, and getFile supplies the
 * configured file for it.
 */
package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logger implementation that prints all log entries from DriverManager, LogManager and the application.
 *
 */
public class LogFileArchiver extends FileArchiver implements LoggingAppender
{


    private static final ConfigValue<Boolean> driverConfig = new ConfigValue<Boolean>( ConfigKey.LOG_DRIVER )
    {

        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            updateLogStreams();
        }

    };

    private static PrintStream logPrintStream;

    private static FileOutputStream logFileStream;

    private static final ConfigValue<Boolean> engineConfig = new ConfigValue<Boolean>( ConfigKey.LOG_ENGINE )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            updateLogStreams();
        }

    };

    private static ConfigValue<File> fileConfig = new ConfigValue<File>( ConfigKey.LOG_FILE )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected File convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            // An empty value converts to null, meaning no log file, so output goes to System.out.
            // The parent folders are created during conversion, and the absolute path guarantees a
            // parent exists.
            if( strValue.length() > 0 )
            {
                File file = new File( strValue ).getAbsoluteFile();
                file.getParentFile().mkdirs();
                return file;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // If setValue runs while the field initializer is still constructing this object,
            // fileConfig is still null. Assigning it here lets updateLogStreams proceed instead of
            // returning at its null check.
            LogFileArchiver.fileConfig = this;
            updateLogStreams();
        }

    };

    /** size of logfile before zipping */
    private static final ConfigValue<Integer> maxSizeConfig2 = new ConfigValue<>( ConfigKey.LOG_MAXSIZE );

    /** number of zipped logfiles */
    private static final ConfigValue<Integer> maxNumberConfig2 = new ConfigValue<>( ConfigKey.LOG_MAXNUMBER );


    static void updateLogStreams()
    {
        // Early setValue calls from the driver or engine value can arrive before the file value
        // exists; they are ignored until the file value is set.
        if( fileConfig == null )
        {
            // file config value is not yet initialized
            return;
        }
        // check if we should use the file appender
        File logPath = fileConfig.get();
        boolean doDriver = driverConfig.get().booleanValue();
        boolean doEngine = engineConfig.get().booleanValue();
        // Driver logging is stopped only if DriverManager still uses the stream set here. A stream
        // installed elsewhere is left alone, and logPrintStream is then kept.
        if( !doDriver && (logPrintStream != null) )
        {
            // stop driver log
            if( java.sql.DriverManager.getLogStream() == logPrintStream )
            {
                java.sql.DriverManager.setLogStream( null );
                logPrintStream = null;
            }
        }

        // The old file stream is closed only after the new stream has been handed to DriverManager
        // and LogManager, so neither is left writing to a closed stream meanwhile.
        FileOutputStream oldStream = logFileStream;
        PrintStream ps;
        Exception ex = null;
        // With no file configured, or with both switches off, output falls back to System.out.
        if( logPath == null || !(doDriver || doEngine) )
        {
            ps = System.out;
        }
        else
        {
            try
            {
                logFileStream = new FileOutputStream( logPath, true );
                if( logPath.length() == 0 )
                {
                    // we write the UTF-8 byte order mark
                    logFileStream.write( new byte[]{ (byte)0xEF, (byte)0xBB, (byte)0xBF } );
                }
                // The PrintStream is not auto-flushing and encodes as UTF-8, which matches the
                // byte order mark written above.
                ps = new PrintStream( logFileStream, false, "UTF8" );
            }
            catch( Exception e )
            {
                // Any failure, including the mark write, is remembered and output falls back to
                // System.out.
                ex = e;
                ps = System.out;
            }
        }
        // Log of JDBC can be redirected to the global log stream
        if( doDriver )
        {
            logPrintStream = ps;
            java.sql.DriverManager.setLogStream( logPrintStream );
        }
        // Log of the Engine will be set to ps if doEngine
        LogManager.setLogStream( doEngine ? ps : null );

        if( oldStream != null )
        {
            try
            {
                oldStream.close();
            }
            catch( IOException e )
            {
                ex = e;
            }
        }

        // The error is reported only after the streams are switched, so it goes to whichever
        // stream is now active.
        if( ex != null )
        {
            Logger configLogger = LogManager.getConfigLogger();
            configLogger.error( "Could not create log stream to file: " + logPath );
            configLogger.error( ex );
        }
    }

    /**
     * Archives the log file now if it exceeds the maximum size.
     */
    static void rotateFile()
    {
        // A new instance starts its counter at the check frequency, 100, so the increment in
        // archivIfNeeded makes it 101. The size check therefore runs at once rather than after 100
        // calls.
        new LogFileArchiver().archivIfNeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Each event only advances the counter, so the file size is checked once every 100
        // appended events.
        archivIfNeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    protected File getFile()
    {
        // Returns null when no log file is configured, in which case the inherited size check
        // returns without archiving.
        return LogFileArchiver.fileConfig.get();
    }

}
