/*
 * Coordinates vetoes that hold back server startup. Registered VetoPower extensions are grouped by
 * their VetoType, the types are sorted, and each type is processed in turn: its powers are asked
 * for semaphores, and once all of them complete, listeners are notified and the next type starts.
 * After the last type, both collections are set to null and listeners get a final notification
 * with null. getCurrentVeto reads the shared index and the state of the current type under the
 * manager lock to report overall progress, a message and links.
 */
package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Veto manager API.
 */
@InternalApi
public class VetoManager
{
    /**
     * Bundle for the generic fallback message, used when no running semaphore supplies status
     * text.
     */
    static final I18nMessages languageMessages =
            new I18nMessages( "com.inet.plugin.veto.LanguageResources", VetoManager.class );

    private VetoManager()
    {
        // for singleton
    }

    @Nonnull
    public static VetoManager getInstance()
    {
        // start is called on every access but returns at once after the first real start, so
        // processing begins on the first call made while the plugin manager is in INIT state.
        instance.start();
        return instance;
    }

    public boolean isCurrentlyVetoed()
    {
        // advance sets both collections to null once every veto type has finished, so non-null
        // means vetoes are pending or still running.
        return vetoTypes != null || statesByType != null;
    }

    public VetoStatus getCurrentVeto()
    {
        if( !isCurrentlyVetoed() )
        {
            return null;
        }

        final int progress;
        String message;
        final List<String> hrefs;
        VetoTypeState state = null;

        synchronized( this )
        {
            if( !started )
            {
                // not yet ready
                progress = 0;
            }
            else if( vetoTypes == null || vetoTypes.size() == 0 )
            {
                progress = 100;
            }
            else
            {
                state = currentState();
                int current = this.currentIndex;
                int count = vetoTypes.size();
                if( current >= count )
                {
                    progress = 100;
                }
                else
                {
                    int localProgress = state == null ? 100 : state.getProgress();
                    // Finished types contribute 100/count each, and the current type adds its
                    // share. Example: 4 types, index 1, local progress 50 gives 100*1/4 + 50/4 =
                    // 25 + 12 = 37.
                    progress = 100 * current / count + localProgress / count;
                }
            }

            message = state == null ? null : state.getMessage();
            // getMessage returns null without semaphores and an empty string when none has status
            // text, so both cases fall back here.
            if( message == null || message.trim().isEmpty() )
            {
                // fall back to a generic message
                message = languageMessages.getMsg( "ServerNotReady" );
            }
            hrefs = state == null ? null : state.getHrefs();
        }

        VetoStatus veto = new VetoStatus( message, progress );
        veto.setHrefs( hrefs );

        return veto;
    }

    private static VetoManager instance = new VetoManager();

    private boolean started;

    /**
     * Processing order: sorted in start by the natural ordering of VetoType, and walked by
     * currentIndex.
     */
    private List<VetoType> vetoTypes = new ArrayList<>();

    /**
     * index of the veto type that is currently processed
     */
    private int currentIndex;

    private HashMap<VetoType, VetoTypeState> statesByType = new HashMap<>();

    private void start()
    {
        synchronized( this )
        {
            if( started )
            {
                return;
            }

            ServerPluginManager psm = ServerPluginManager.getInstance();
            if( psm.getState() != ServerPluginManager.ServerPluginManagerState.INIT )
            {
                // started stays false here, so a later getInstance call tries again.
                return;
            }
            started = true;

            for( VetoPower vetoPower : psm.get( VetoPower.class ) )
            {
                VetoType vetoType = vetoPower.getType();
                // Powers reporting the same type share one state and are run together.
                VetoTypeState state = statesByType.get( vetoType );
                if( state == null )
                {
                    state = new VetoTypeState();
                    state.type = vetoType;
                    vetoTypes.add( vetoType );
                    statesByType.put( vetoType, state );
                }
                state.powers.add( vetoPower );
            }

            Collections.sort( vetoTypes );
        }
        // Runs after the lock is released. With no registered powers, this immediately clears the
        // state and sends the final notification.
        advance();
    }

    @Nullable
    private VetoTypeState currentState()
    {
        VetoTypeState state;
        synchronized( this )
        {
            // An index past the last type yields null, which advance treats as all types being
            // finished.
            state = vetoTypes.size() > currentIndex ? statesByType.get( vetoTypes.get( currentIndex ) ) : null;
        }
        return state;
    }

    private void advance()
    {
        VetoTypeState state = currentState();
        if( state != null )
        {
            state.runVetoPowers();
        }
        else
        {
            // all veto types are finished
            vetoTypes = null;
            statesByType = null;
            // From here on isCurrentlyVetoed returns false.
            notifyVetoFinished( null );
        }
    }

    private static void notifyVetoFinished( @Nullable VetoType type )
    {
        LogManager.getConfigLogger().info( "Finished '" + (type == null ? "all" : type) + "' vetoes." );
        // A throwing listener is only logged, so the remaining listeners are still notified.
        for( ServerPluginManagerListener l : ServerPluginManager.getInstance().get( ServerPluginManagerListener.class ) )
        {
            try
            {
                l.vetoFinished( type );
            }
            catch( Throwable t )
            {
                LogManager.getConfigLogger().error( t );
            }
        }
    }

    /**
     * Contains the current state of one veto type
     */
    private class VetoTypeState
    {
        private VetoType type;

        private List<VetoPower> powers;

        private List<VetoSemaphore> semaphores;

        /**
         * number of semaphores started for this veto type
         */
        private int pendingCount;

        /**
         * true while the veto powers of this veto type are still registering their semaphores
         */
        private boolean registering = true;

        VetoTypeState()
        {
            powers = new ArrayList<>();
            semaphores = new ArrayList<>();
        }

        void runVetoPowers()
        {
            for( VetoPower vetoPower : powers )
            {
                VetoSemaphore semaphore = vetoPower.checkForVeto();
                if( semaphore != null )
                {
                    synchronized( semaphores )
                    {
                        semaphores.add( semaphore );
                        // pendingCount is never reduced, so completed semaphores can be told apart
                        // from running ones in getProgress.
                        pendingCount++;
                    }
                    semaphore.whenCompleteAsync( new BiConsumer<Void, Throwable>()
                    {
                        @Override
                        public void accept( Void v, Throwable e )
                        {
                            boolean last;
                            synchronized( semaphores )
                            {
                                semaphores.remove( semaphore );
                                // The registering flag keeps a semaphore that completes early from
                                // finishing the type while later powers still have to be asked.
                                last = semaphores.size() == 0 && !registering;
                            }
                            if( last )
                            {
                                finish();
                            }
                        }
                    } );
                }
            }

            boolean last;
            synchronized( semaphores )
            {
                // Both this check and the callback test under the same lock, so finish runs
                // exactly once: here if nothing is pending, otherwise from the callback of the
                // last semaphore to complete.
                registering = false;
                last = semaphores.size() == 0;
            }
            if( last )
            {
                // no one wants to veto, or all vetoes are already completed
                finish();
            }
        }

        private void finish()
        {
            // Listeners hear about this type before the index moves on. advance then starts the
            // next type on the current thread.
            VetoManager.notifyVetoFinished( type );
            synchronized( VetoManager.this )
            {
                currentIndex++;
            }
            advance();
        }

        /**
         * Get progress of this VetoType as number between 0..100
         */
        int getProgress()
        {
            int count;
            List<VetoSemaphore> sl;
            synchronized( semaphores )
            {
                if( semaphores.size() == 0 )
                {
                    // With no semaphores still running, the type counts as complete.
                    return 100;
                }
                count = pendingCount;
                sl = new ArrayList<>( semaphores );
            }

            int progressAccumulator = 0;
            for( VetoSemaphore semaphore : sl )
            {
                int pct = semaphore.getStatusPercentage();
                // Clamped again here because the value is summed over all semaphores.
                progressAccumulator += Math.max( 0, Math.min( 100, pct ) );
            }
            // Completed semaphores have left the list and count as 100 each. Example: 3
            // registered, one running at 40 gives (40 + 2*100) / 3 = 80.
            progressAccumulator += (count - sl.size()) * 100;
            int localProgress = progressAccumulator / count;
            return localProgress;
        }

        @Nullable
        String getMessage()
        {
            List<VetoSemaphore> sl;
            synchronized( semaphores )
            {
                if( semaphores.size() == 0 )
                {
                    return null;
                }
                sl = new ArrayList<>( semaphores );
            }

            StringBuilder b = new StringBuilder();
            for( VetoSemaphore semaphore : sl )
            {
                String statusMessage = semaphore.getStatusMessage();
                if( statusMessage != null && !statusMessage.isEmpty() )
                {
                    // Each non-empty status message ends with a newline, so several semaphores
                    // show one message per line.
                    b.append( statusMessage ).append( '\n' );
                }
            }
            return b.toString();
        }

        @Nullable
        List<String> getHrefs()
        {
            List<String> hrefs = null;
            List<VetoSemaphore> sl;
            synchronized( semaphores )
            {
                if( semaphores.size() == 0 )
                {
                    return null;
                }

                sl = new ArrayList<>( semaphores );
            }

            for( VetoSemaphore semaphore : sl )
            {
                String statusHref = semaphore.getStatusHref();
                if( statusHref != null && !statusHref.isEmpty() )
                {
                    if( hrefs == null )
                    {
                        // The list is created lazily, so the result is null when no running
                        // semaphore supplies a link.
                        hrefs = new ArrayList<>();
                    }
                    hrefs.add( statusHref );
                }
            }
            return hrefs;
        }
    }
}
