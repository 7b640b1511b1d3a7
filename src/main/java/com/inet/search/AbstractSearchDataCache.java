package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Base of a {@link SearchDataCache} that keeps the list of its listeners. Subclasses inform the listeners of
 * {@link #getListeners()} about their changes.
 *
 * @param <ID> the unique id of the cache entry
 */
@InternalApi
public abstract class AbstractSearchDataCache<ID> implements SearchDataCache<ID>
{
    /**
     * Iteration works on a snapshot, so listeners may be added or removed while a subclass
     * notifies them. The same listener may be added twice, and remove drops one occurrence.
     */
    private final List<SearchDataCacheChangeListener<ID>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener )
    {
        listeners.add( listener );
    }

    @Override
    public void removeChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener )
    {
        listeners.remove( listener );
    }

    /**
     * Returns the registered listeners. The list may be iterated while listeners are added or removed.
     *
     * @return the listeners
     */
    @Nonnull
    protected List<SearchDataCacheChangeListener<ID>> getListeners()
    {
        // The live list, not a copy. Callers iterate it without locking.
        return listeners;
    }
}
