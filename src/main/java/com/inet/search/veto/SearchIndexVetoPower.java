package com.inet.search.veto;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the server back while a search index is initialized. On the first check it starts the initializer, which
 * creates the owner of the index, in a background thread. The veto lasts until the {@link SearchIndexVeto} reports
 * that the index is finished.
 */
@InternalApi
public class SearchIndexVetoPower implements VetoPower
{
    @Nonnull
    private final SearchIndexVeto veto;

    @Nonnull
    private final Runnable initializer;

    /**
     * Guarded by this, so the initializer thread starts at most once even if checks run
     * concurrently.
     */
    private boolean started;

    /**
     * Creates the veto power.
     * 
     * @param veto the veto that reports the state of the index
     * @param initializer creates the owner of the index, which initializes the index and updates the veto
     */
    public SearchIndexVetoPower( @Nonnull SearchIndexVeto veto, @Nonnull Runnable initializer )
    {
        this.veto = veto;
        this.initializer = initializer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public VetoSemaphore checkForVeto()
    {
        // Read before taking the lock, so a finished index costs no synchronization; while the
        // index is built, every check returns the semaphore.
        VetoSemaphore semaphore = veto.getVetoSemaphore();
        if( semaphore == null )
        {
            // the initialization of the index is finished
            return null;
        }
        synchronized( this )
        {
            if( !started )
            {
                started = true;
                Thread thread = new Thread( "Init search index" )
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            initializer.run();
                        }
                        catch( Throwable th )
                        {
                            // Errors are only logged; started stays true, so the initializer is
                            // never run again and the veto lasts as long as the veto object
                            // reports a semaphore.
                            LogManager.getApplicationLogger().error( th );
                        }
                    }
                };
                // A daemon thread does not keep the JVM alive on shutdown.
                thread.setDaemon( true );
                thread.start();
            }
        }
        return semaphore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public VetoType getType()
    {
        return VetoType.SEARCH_INDEX;
    }
}
