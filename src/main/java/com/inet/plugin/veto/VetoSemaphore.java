package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

import java.util.concurrent.CompletableFuture;

/**
 * Instance that is used to prevent the system from termination. <br>
 * Usage is:
 * 
 * <code>
 * VetoSemaphore sem = new VetoSemaphore( yourI18nMessage );
 * CompletableFuture.runAsync( ()->{
 *  // do what ever you need and report status with:
 * sem.setStatusMessage( "yourShutdownMessageKey", param1 );
 *  sem.setStatusPercentage( 33 );
 * 
 *  // on finish execute:
 *  sem.complete( null );
 * } );
 *
 * return sem;
 * </code>
 */
@InternalApi
public class VetoSemaphore extends CompletableFuture<Void>
{
    /**
     * The future completes once the vetoing work is done. The status fields describe progress
     * while it is still pending.
     */
    private final I18nMessages messages;

    private String[] statusParams;

    private String statusKey;

    private int statusPercentage;

    private String statusHref;

    /**
     * @param msgInstance instance of I18nMessage to translate message keys
     */
    public VetoSemaphore( I18nMessages msgInstance )
    {
        if( msgInstance == null )
        {
            throw new IllegalArgumentException( "need msg instance" );
        }
        messages = msgInstance;
    }

    /**
     * Get current shutdown message
     * 
     * @return current status message
     * @see #setStatusMessage(String, String...)
     */
    public synchronized String getStatusMessage()
    {
        if( statusKey == null )
        {
            return null;
        }
        // Translated on every call with the params as stored. Without a key, the result is null.
        return messages.getMsg( statusKey, statusParams );
    }

    /**
     * Set the key of the shutdown message <br>
     * 
     * if your msg looks like <br>
     * 
     * "ShutdownList={0}: {1} items"
     * 
     * call <br>
     * 
     * setStatusMessage( "ShutdownList", "myName", "15" )
     * 
     * @param msgKey key of msg
     */
    public synchronized void setStatusMessage( String msgKey, String... params )
    {
        // A key is required; params may be empty.
        if( msgKey == null || msgKey.isEmpty() )
        {
            throw new IllegalArgumentException( "need msgKey instance" );
        }
        statusKey = msgKey;
        // The varargs array is kept as given, not copied, so later changes to it show up in the
        // message.
        statusParams = params;
    }

    /**
     * Get current status 0..100
     * 
     * @return status
     * @see #setStatusPercentage(int)
     */
    public int getStatusPercentage()
    {
        return statusPercentage;
    }

    /**
     * Set progress status 0..100
     * 
     * @param percentage value of progress
     */
    public void setStatusPercentage( int percentage )
    {
        // Clamped to 0..100: 150 becomes 100, -5 becomes 0.
        percentage = Math.max( Math.min( percentage, 100 ), 0 );
        this.statusPercentage = percentage;
    }

    /**
     * @return the statusHref
     */
    public String getStatusHref()
    {
        return statusHref;
    }

    /**
     * @param statusHref the statusHref to set
     */
    public void setStatusHref( String statusHref )
    {
        this.statusHref = statusHref;
    }
}
