/*
 * Keeps per-tag search indexes in step with cache changes and then tells registered result
 * listeners. Each add, remove or change callback takes the shared lock, passes every index the
 * value stored under that index's tag, releases the lock, and only afterwards dispatches
 * refreshIfDirty, so listener work runs outside the lock. The dispatcher is created on the first
 * addListener; until then changes update the indexes without notifying anyone.
 */
package com.inet.search.index;

import com.inet.logging.LogManager;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.thread.EventDispatcher;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;

class IndexCacheListener<ID> implements SearchDataCacheChangeListener<ID>
{
    /**
     * Maps each tag to the index that holds values stored under that tag's key in cache entries.
     */
    private final Map<SearchTag, SearchIndexBase<ID>> tagIndexes;

    /**
     * Lock shared with the creator; held only while the indexes are being changed.
     */
    private final Lock                                lock;

    /**
     * Null until the first listener registers; notifyChanged and removeListener do nothing while
     * it is null.
     */
    private EventDispatcher<SearchResultListener<ID>> dispatcher;

    IndexCacheListener( Map<SearchTag, SearchIndexBase<ID>> tagIndexes, Lock lock )
    {
        this.tagIndexes = tagIndexes;
        this.lock = lock;
    }

    @Override
    public void entryAdded( ID entryId, Map<String, Object> cacheEntry )
    {
        lock.lock();
        try
        {
            for( Entry<SearchTag, SearchIndexBase<ID>> entry : tagIndexes.entrySet() )
            {
                // A tag absent from the cache entry yields null, which is still passed to
                // addValue.
                Object value = cacheEntry.get( entry.getKey().getTag() );
                entry.getValue().addValue( entryId, value );
            }
        }
        finally
        {
            lock.unlock();
        }
        notifyChanged();
    }

    @Override
    public void entryRemoved( ID entryId, Map<String, Object> oldCacheEntry )
    {
        lock.lock();
        try
        {
            for( Entry<SearchTag, SearchIndexBase<ID>> entry : tagIndexes.entrySet() )
            {
                // Uses the removed entry's old values, so each index can find what it stored for
                // this id.
                Object value = oldCacheEntry.get( entry.getKey().getTag() );
                entry.getValue().removeValue( entryId, value );
            }
        }
        finally
        {
            lock.unlock();
        }
        notifyChanged();
    }

    @Override
    public void entryChanged( ID entryId, Map<String, Object> oldCacheEntry, Map<String, Object> newCacheEntry )
    {
        lock.lock();
        try
        {
            for( Entry<SearchTag, SearchIndexBase<ID>> entry : tagIndexes.entrySet() )
            {
                String tag = entry.getKey().getTag();
                Object oldValue = oldCacheEntry.get( tag );
                Object newValue = newCacheEntry.get( tag );
                // Both values are passed to updateValue even when they are equal or both null.
                entry.getValue().updateValue( entryId, oldValue, newValue );
            }
        }
        finally
        {
            lock.unlock();
        }
        notifyChanged();
    }

    private void notifyChanged()
    {
        if( dispatcher != null )
        {
            // An exception from a listener's refresh is caught and logged here rather than thrown
            // into the dispatcher.
            dispatcher.dispatchEvent( listener -> {
                try
                {
                    listener.refreshIfDirty();
                }
                catch( Exception e )
                {
                    LogManager.getApplicationLogger().error( e );
                }
            } );
        }
    }

    void addListener( SearchResultListener<ID> resultListener )
    {
        if( dispatcher == null )
        {
            // Checked again under the monitor so two concurrent first registrations end up sharing
            // one dispatcher.
            synchronized( this )
            {
                if( dispatcher == null )
                {
                    dispatcher = new EventDispatcher<>( false );
                }
            }
        }
        dispatcher.registerListener( resultListener );
        // Dispatches a refresh right away, which reaches the new listener together with any
        // earlier ones.
        notifyChanged();
    }

    void removeListener( SearchResultListener<ID> resultListener )
    {
        if( dispatcher == null )
        {
            return;
        }
        dispatcher.unregisterListener( resultListener );
    }

}
