package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * LogID management for a thread.
 */
public class LogID
{

    /**
     * The current log id
     */
    private static final ThreadLocal<Data> current = new ThreadLocal<Data>();

    /**
     * Last created log id
     */
    private static transient int counter;

    /**
     * Enough zeros to pad an ID of length 6, the length a single-character prefix plus a number
     * needs.
     */
    private static final char[] zeroPadding = { '0', '0', '0', '0', '0', '0' };

    /**
     * Get the current set log id
     *
     * @return the log id
     */
    public static String getID()
    {
        // A thread without an ID gets the next counter value. createData stores it, so later calls
        // return the same ID until reset.
        Data data = current.get();
        if( data == null )
        {
            data = createData( "#", ++counter );
            return data.id;
        }
        return data.id;
    }

    /**
     * Set the ID to a combined prefix and number.
     *
     * @param prefix the prefix
     * @param number the number
     */
    public static void setID( String prefix, int number )
    {
        createData( prefix, number );
    }

    private static Data createData( String prefix, int number )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( prefix );
        sb.append( number );
        // The result is always 6 characters including the prefix. "#" with 42 gives "#00042". "#"
        // with 1234567 gives zeros = -2, so "12" is cut, giving "#34567".
        int zeros = 6 - sb.length();
        if( zeros >= 0 )
        {
            sb.insert( prefix.length(), zeroPadding, 0, zeros );
        }
        else
        {
            sb.delete( prefix.length(), prefix.length() - zeros );
        }
        String id = sb.toString();
        Data data = new Data( id );
        current.set( data );
        return data;
    }

    /**
     * Set the ID. This can be used to add more information to the loggerID like "#000001.Books"
     *
     * @param logID the ID
     */
    public static void setID( @Nonnull String logID )
    {
        // This form is used as given, without padding or truncation.
        current.set( new Data( logID ) );
    }

    /**
     * Reset the log id of the current thread, unless the next reset should be ignored.
     */
    public static void reset()
    {
        Data data = current.get();
        if( data != null )
        {
            // A pending ignore swallows exactly one reset, and the next reset clears the ID.
            if( data.ignoreReset )
            {
                data.ignoreReset = false;
                return;
            }
            current.set( null );
        }
    }

    /**
     * Ignore the next call of {@link #reset()} for the current thread. Creates a log id if none is set.
     */
    public static void ignoreNextReset()
    {
        Data data = current.get();
        if( data == null )
        {
            // An ID is created first so the flag has a Data object to live on.
            data = createData( "#", ++counter );
        }
        data.ignoreReset = true;
    }

    private static class Data
    {

        private final String id;

        private boolean ignoreReset;

        /**
         * Create a new data object
         *
         * @param id the log id
         */
        public Data( String id )
        {
            // getID returns data.id unchecked, so a null ID is rejected here.
            if( id == null )
            {
                throw new NullPointerException( "LogID is null" );
            }
            this.id = id;
        }

    }

}
