/*
 * Writes log events as prefixed text lines to a replaceable PrintStream, which is System.out by
 * default. append sends a Throwable message through writeThrowable, which prints the full stack
 * trace only while the TraceCounter allows it. Any other message is written as its String.valueOf
 * text. writeLine builds a prefix from module, level, time and log ID and prints one output line
 * per non-empty line of text. A static ConfigValue converter replaces the shared date format
 * whenever the configured pattern changes. After closeStream the stream is null and events are
 * dropped.
 */
package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

/**
 * Formatted log stream
 *
 */
class FormattedLogStream extends StaticInit implements LoggingAppender
{

    private PrintStream stream = System.out;

    private TraceCounter traceCounter = new TraceCounter();

    private static DateFormat dateFormat = new SimpleDateFormat( "M/d H:mm:ss" );

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Reads the field once so the null check and the later writes use the same stream, even if
        // setStream or closeStream runs in between.
        PrintStream stream = this.stream;
        if( stream == null )
        {
            // After closeStream, every event is silently discarded until setStream supplies a new
            // stream.
            return;
        }
        Object obj = event.getMessage();
        if( obj instanceof Throwable )
        {
            writeThrowable( stream, (Throwable)obj, event );
        }
        else
        {
            // String.valueOf turns a null message into the text "null".
            writeLine( stream, event.getModule(), event.getLevel(), String.valueOf( obj ), event.getLogID() );
        }
    }

    private void writeThrowable( @Nonnull PrintStream stream, @Nonnull Throwable th, LoggingEvent event )
    {
        if( !traceCounter.traceLimitExceeded( event ) )
        {
            StringWriter sw = new StringWriter();
            th.printStackTrace( new PrintWriter( sw ) );
            // add following SQL Exceptions to the Stack Trace
            if( th instanceof SQLException )
            {
                SQLException exc = (SQLException)th;
                // Each chained SQLException is appended as a tab-indented line using its toString,
                // so the whole chain appears after the first trace.
                while( (exc = exc.getNextException()) != null )
                {
                    sw.write( "\n\t" + exc );
                }
            }
            String tracestr = sw.toString();
            // The first trace line is the exception's own toString and is logged at the event's
            // level. For "java.io.IOException: x\n\tat A.b(A.java:1)", the first part goes out at
            // the event level and "\tat A.b(A.java:1)" at TRACE.
            int nl = tracestr.indexOf( "\n" );
            if( nl >= 0 )
            {
                writeLine( stream, event.getModule(), event.getLevel(), tracestr.substring( 0, nl ), event.getLogID() );
                // substring(nl) keeps the leading newline, and writeLine's tokenizer drops it.
                writeLine( stream, event.getModule(), LogLevel.TRACE, tracestr.substring( nl ), event.getLogID() );
                return;
            }
        }
        {
            // Reached when the trace limit is exceeded or the printed trace has no newline, so
            // only the exception's toString is written.
            writeLine( stream, event.getModule(), event.getLevel(), th.toString(), event.getLogID() );
        }
    }

    private static final void writeLine( @Nonnull PrintStream stream,
                                         String module,
                                         LogLevel level,
                                         String text,
                                         String logID )
    {
        StringBuilder buffer = new StringBuilder();
        // The prefix has the form "[module,level,time,logID] " and is repeated on every output
        // line.
        buffer.append( '[' );
        buffer.append( module );
        buffer.append( ',' );
        buffer.append( level );
        buffer.append( ',' );
        buffer.append( dateFormat.format( new Date() ) );
        buffer.append( ',' );
        buffer.append( logID );
        buffer.append( "] " );
        String prefix = buffer.toString();

        // Splitting on both \n and \r means CRLF endings and blank lines produce no empty entries.
        // Empty text prints nothing at all.
        StringTokenizer st = new StringTokenizer( text, "\n\r" );
        while( st.hasMoreTokens() )
        {
            stream.println( prefix + st.nextToken() );
        }
    }

    /**
     * Set the stream.
     *
     * @param stream the new stream
     */
    void setStream( PrintStream stream )
    {
        this.stream = stream;
    }

    /**
     * Get the current stream.
     *
     * @return the actual PrintStream
     */
    PrintStream getStream()
    {
        return this.stream;
    }

    /**
     * Close the {@link #stream}.
     */
    void closeStream()
    {
        if( this.stream != null )
        {
            // System.out and System.err are only detached, never closed, so other users of the
            // console keep working.
            if( this.stream != System.out && this.stream != System.err )
            {
                this.stream.close();
            }
            this.stream = null;
        }
    }

    /**
     * Set a class to filter stack traces.
     *
     * @param traceCounter the new {@link TraceCounter}
     */
    void setTraceCounter( TraceCounter traceCounter )
    {
        this.traceCounter = traceCounter;
    }

    /**
     * The ConfigValue is created without a reference being kept; its only effect is through
     * convert reassigning dateFormat.
     */
    static
    {
        new ConfigValue<DateFormat>( ConfigKey.LOG_DATEFORMAT )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            protected DateFormat convert( @Nonnull String strValue ) throws IllegalArgumentException
            {
                // A blank pattern falls back to the key's default pattern instead of producing an
                // empty format.
                if( strValue.trim().isEmpty() )
                {
                    strValue = ConfigKey.LOG_DATEFORMAT.getDefault();
                }
                // The new format is stored in the shared static field, so later writeLine calls
                // use it. An invalid pattern makes SimpleDateFormat throw
                // IllegalArgumentException.
                return dateFormat = new SimpleDateFormat( strValue );
            }
        };
    }

}
