package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.config.ConfigKey;
import com.inet.config.RecoveryConfigValue;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.RecoveryEnabledPersistence;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A log for events. The syntax of the lines written to a log file:
 * <code>{timestamp},"{userID}","{userName}","{eventname}","{message}","{data}"{,"{extraColumn1}","{extraColumn2}",...}</code>
 *
 * @param <EVENT> the type for the event name
 */
@InternalApi
public class EventLog<EVENT extends Enum<?>> extends FileArchiver
{

    /**
     * A concurrent set whose membership is decided by equals/hashCode, which compare only logName.
     */
    private static final Set<EventLog<?>> registry = ConcurrentHashMap.newKeySet();

    /**
     * This is the configured folder; when it is empty, getPath falls back to the default folder.
     */
    private static final RecoveryConfigValue<String> pathConfig = new RecoveryConfigValue<String>( ConfigKey.EVENT_LOG_PATH )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Dropping the writers makes the next write reopen through getFile and so pick up the
            // new path.
            closeWriters();
        }
    };

    static
    {
        // On shutdown the open log files are flushed and closed. Later writes get only the
        // discarding writer from openWriter.
        ShutdownManager.add( new ShutdownFinalizer()
        {
            @Override
            public void onShutdown()
            {
                closeWriters();
            }

            @Override
            public int order()
            {
                return 100;
            }
        } );

        // Maintenance shutdown closes the writers too. openWriter then hands out an in-memory
        // writer until the state drops below SHUTDOWN.
        MaintenanceMode.addListener( new MaintenanceModeListener()
        {
            @Override
            public void shutdown()
            {
                closeWriters();
            }

            @Override
            public int order()
            {
                return 100;
            }
        } );
    }

    /**
     * Register a new {@link EventLog}. This series of event names is used for the first column in the log files.
     *
     * @param <EVENT> the type of the event name
     * @param logName name of the log, used as file name template
     * @return the new {@link EventLog}
     */
    @Nonnull
    public static <EVENT extends Enum<?>> EventLog<EVENT> register( @Nonnull String logName )
    {
        // The instance is built only to test membership. Because equality is by name, a second
        // register call with the same name throws.
        EventLog<EVENT> log = new EventLog<>( logName );
        if( registry.contains( log ) )
        {
            throw new IllegalStateException( "Duplicate event log: " + logName );
        }
        registry.add( log );
        return log;
    }

    @Nonnull
    private final String logName;

    /**
     * The log registers itself as the only listener, so every dispatched event reaches writeEvent
     * of this instance.
     */
    private final EventDispatcher<EventLog<?>> dispatcher = new EventDispatcher<>(false);

    /**
     * Null until the first write and again after closeWriters; openWriter recreates it on demand.
     */
    private UTF8StreamWriter writer;

    /**
     * Reused for every line; writeEvent clears it first.
     */
    private final StringBuilder lineBuffer = new StringBuilder();

    /**
     * Close all {@link #writer}. After the close of the {@link #writer} it is not used anymore.
     */
    private static void closeWriters()
    {
        for(EventLog<?> log : registry)
        {
            // The field is cleared before close, so a later write opens a fresh stream instead of
            // using a closed one. A failing close is logged and the loop goes on with the other
            // logs.
            UTF8StreamWriter e = log.writer;
            log.writer = null;
            try
            {
                if( e != null )
                {
                    e.close();
                }
            }
            catch( IOException e1 )
            {
                LogManager.getConfigLogger().error( e1 );
            }
        }
    }

    /**
     * Returns the default folder for the log files.
     * The default is the sub-folder "eventlog" of the persistence folder.
     *
     * @return the path
     * @throws IllegalStateException Is thrown if this method is called before the persistence is initialized
     * @see #getPath()
     */
    @Nonnull
    public static String getDefaultFolder() throws IllegalStateException
    {
        return RecoveryEnabledPersistence.getInstance().getPersistenceFolder().resolve( "eventlog" ).toString();
    }

    /**
     * Create an {@link EventLog} with the given log name as template for the file name.
     *
     * @param logName the name of the log. This will be used as part of the file name
     */
    private EventLog( @Nonnull String logName )
    {
        // Fails fast, because hashCode and equals dereference logName.
        Objects.requireNonNull( logName );

        this.logName = logName;

        this.dispatcher.registerListener( this );
    }

    /**
     * Log an event. <b>Attention:</b> The {@link UserAccount} of the current thread will be used for the logging. If
     * you cannot assure that the user is valid use
     * {@link #log(Enum, UserAccount, String, String, Object...)} instead.
     *
     * @param eventName the name of the event
     * @param message a message with more information about the event
     * @param data optional additional data
     * @param extraColumns other columns that may contain additional data
     */
    public void log( @Nonnull EVENT eventName, @Nullable String message, @Nullable String data, Object... extraColumns )
    {
        UserAccount account;
        try
        {
            account = UserManager.getInstance().getCurrentUserAccount();
            if( account != null && account.getID() == UserManager.PRIVILEGED_ACCOUNT_ID )
            {
                // the built-in privileged account is logged without user information
                account = null;
            }
        }
        catch( Throwable th )
        {
            // ignore any error from UserManager in this case
            account = null;
        }
        // Any failure in UserManager results in a line with empty user columns, not in an
        // exception for the caller.
        log( eventName, account, message, data, extraColumns );
    }

    /**
     * Log an event.
     *
     * @param eventName the name of the event
     * @param user the user belonging to this event. If null, no user information will be part of the log
     * @param message a message with more information about the event
     * @param data optional additional data
     * @param extraColumns others columns that contain additional data
     */
    public void log( @Nonnull EVENT eventName,
                     @Nullable UserAccount user,
                     @Nullable String message,
                     @Nullable String data,
                     Object... extraColumns )
    {
        EventData eventData = new EventData();
        // The time is taken when log() is called, not when the dispatcher writes the line.
        eventData.timestamp = System.currentTimeMillis();
        eventData.account = user;
        eventData.eventName = eventName.name();
        eventData.message = message;
        eventData.data = data;
        eventData.extraColumns = extraColumns;
        // Only this snapshot is handed to the dispatcher, and the line is built later in
        // writeEvent.
        this.dispatcher.dispatchEvent( e -> ( (EventLog<?>)e ).writeEvent( eventData ) );
    }

    private void writeEvent( @Nonnull EventData event )
    {
        try
        {
            // line:
            //   {timestamp},"{userID}","{userName}","{eventname}","{message}","{data}"{,"{extraColumn1}","{extraColumn2}",...}
            UserAccount userAccount = event.account;
            this.lineBuffer.setLength( 0 );
            // The timestamp is written unquoted as an ISO-8601 instant in UTC.
            DateTimeFormatter.ISO_INSTANT.formatTo( Instant.ofEpochMilli( event.timestamp ), this.lineBuffer );
            this.lineBuffer.append( ',' );
            // There is no user, so a single comma gives two empty fields (ID and name) and keeps
            // the later columns aligned.
            if( userAccount == null )
            {
                this.lineBuffer.append( ',' );
            }
            else
            {
                appendQuoted( userAccount.getID().toString() );
                this.lineBuffer.append( ',' );
                appendQuoted( userAccount.getDisplayName() );
            }
            this.lineBuffer.append( ',' );
            appendQuoted( event.eventName );
            this.lineBuffer.append( ',' );
            appendQuoted( event.message );
            this.lineBuffer.append( ',' );
            appendQuoted( event.data );
            // Null when a caller passes an explicit null array instead of varargs.
            if( event.extraColumns != null )
            {
                for( Object object : event.extraColumns )
                {
                    this.lineBuffer.append( ',' );
                    // A null column stays an empty field, a Number is written unquoted, and
                    // anything else is quoted through toString().
                    if( object != null )
                    {
                        if( object instanceof Number )
                        {
                            this.lineBuffer.append( object );
                        }
                        else
                        {
                            appendQuoted( object.toString() );
                        }
                    }
                }
            }
            this.lineBuffer.append( '\n' );

            // Each line is flushed at once so the file size seen by archivIfNeeded is current.
            UTF8StreamWriter writer = openWriter();
            writer.append( this.lineBuffer );
            writer.flush();
            // The size check itself only runs on every 100th write.
            archivIfNeeded();
        }
        catch( Throwable e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Return the current path for the log files. Resolved with the configured path {@link ConfigKey#EVENT_LOG_PATH} or
     * using the {@link #getDefaultFolder()}.
     *
     * @return the path to the log files
     */
    @Nonnull
    public static String getPath()
    {
        String path = pathConfig.get();
        if( StringFunctions.isEmpty( path ) )
        {
            // The persistence may not be initialized yet, so the default folder is retried up to
            // 1000 times with 1 ms sleeps (at least about one second) before the
            // IllegalStateException is rethrown.
            int tries = 0;
            while( true )
            {
                try
                {
                    return getDefaultFolder();
                }
                catch( IllegalStateException e )
                {
                    if( tries++ < 1000 )
                    {
                        try
                        {
                            Thread.sleep( 1L );
                        }
                        catch( InterruptedException e1 )
                        {
                            // An interrupt is wrapped unchecked, and writeEvent's catch logs it.
                            throw new RuntimeException( e1 );
                        }
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected File getFile()
    {
        File folder = new File( getPath() );
        // The result of mkdirs is ignored. If the folder is missing, opening the FileOutputStream
        // fails instead.
        folder.mkdirs();
        return new File( folder, this.logName + ".csv" );
    }

    /**
     * Open or create a {@link #writer} for the log file. If the log file is empty the UTF-8 header will be written
     * first.
     *
     * @return the {@link #writer}
     * @throws IOException if the file cannot be created or send the UTF-8 header fails
     */
    private UTF8StreamWriter openWriter() throws IOException
    {
        if( this.writer == null )
        {
            // From SHUTDOWN on, lines go to a throwaway in-memory stream. It is not stored in
            // writer, so no file is reopened after closeWriters.
            if( MaintenanceMode.getState().ordinal() >= MaintenanceMode.SHUTDOWN.ordinal() )
            {
                return new UTF8StreamWriter( new FastByteArrayOutputStream() );
            }
            File file = getFile();
            // The file is opened in append mode. The BOM is written only into an empty file, so
            // reopening an existing log never puts one mid-file.
            FileOutputStream fos = new FileOutputStream( file, true );
            if( file.length() == 0 )
            {
                writeNewFileHeader( fos );
            }
            this.writer = new UTF8StreamWriter( new FastBufferedOutputStream( fos ) );
        }
        return this.writer;
    }

    /**
     * Null writes nothing, not even quotes, which leaves an empty field. Embedded quotes are
     * doubled CSV-style: ab"c becomes "ab""c".
     */
    private void appendQuoted( @Nullable String chars )
    {
        if( chars == null )
        {
            return;
        }
        this.lineBuffer.append( '"' );
        for( int i = 0; i < chars.length(); i++ )
        {
            char ch = chars.charAt( i );
            if( ch == '"' )
            {
                this.lineBuffer.append( '"' );
            }
            this.lineBuffer.append( ch );
        }
        this.lineBuffer.append( '"' );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Identity is the log name alone, as the duplicate check in register requires.
        return this.logName.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null || getClass() != obj.getClass() )
            return false;
        EventLog<?> other = (EventLog<?>)obj;
        return this.logName.equals( other.logName );
    }

    /**
     * Immutable after log() fills it, because it is read later on the dispatch path.
     */
    private static class EventData
    {
        private long timestamp;

        private UserAccount account;

        private String eventName;

        private String message;

        private String data;

        private Object[] extraColumns;
    }

}
