package com.inet.search.index;

import com.inet.search.SearchDataCacheChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link SearchDataCacheChangeListener} that queues all changes until they are passed on to another listener.
 * 
 * @param <ID>
 *            the unique id of the cache entry
 */
public class QueuedSearchDataCacheChangeListener<ID> implements SearchDataCacheChangeListener<ID>
{

    /**
     * One single queued change.
     */
    private static class PendingChange<ID>
    {
        private ID cacheId;

        private Map<String, Object> oldEntry;

        private Map<String, Object> newEntry;
    }

    /**
     * Iterating a synchronized list needs the caller to hold its lock, which replayTo does. Single
     * add calls lock on their own.
     */
    private List<PendingChange<ID>> pendingChanges = Collections.synchronizedList( new ArrayList<>() );

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryAdded( ID cacheId, Map<String, Object> newEntry )
    {
        entryChanged( cacheId, null, newEntry );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryRemoved( ID cacheId, Map<String, Object> oldEntry )
    {
        entryChanged( cacheId, oldEntry, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryChanged( ID cacheId, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        PendingChange<ID> change = new PendingChange<ID>();
        change.cacheId = cacheId;
        // Each entry is copied so later changes to the caller's map do not alter the queued
        // change. A null stays null, and replayTo uses that null to choose the callback.
        change.oldEntry = copyEntry( oldEntry );
        change.newEntry = copyEntry( newEntry );
        pendingChanges.add( change );
    }

    /**
     * Pass all queued changes to the given listener.
     * 
     * @param listener listener that will receive all queued changes.
     */
    void replayTo( SearchDataCacheChangeListener<ID> listener )
    {
        // Holding the list lock blocks concurrent entryChanged calls until the replay is complete.
        // The queue is not emptied here.
        synchronized( pendingChanges )
        {
            for( PendingChange<ID> change : pendingChanges )
            {
                // A missing old entry means an add. A change with both entries null is also
                // replayed as entryAdded, with a null entry.
                if( change.oldEntry == null )
                {
                    listener.entryAdded( change.cacheId, change.newEntry );
                }
                else if( change.newEntry == null )
                {
                    listener.entryRemoved( change.cacheId, change.oldEntry );
                }
                else
                {
                    listener.entryChanged( change.cacheId, change.oldEntry, change.newEntry );
                }
            }
        }
    }

    private static Map<String, Object> copyEntry( Map<String, Object> map )
    {
        return map == null ? null : new HashMap<>( map );
    }
}
