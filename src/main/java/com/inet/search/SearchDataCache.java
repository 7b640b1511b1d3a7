package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data source of a {@link com.inet.search.index.IndexSearchEngine}. The engine indexes all entries and then
 * listens to the changes.
 *
 * @param <ID> the unique id of the cache entry
 */
@InternalApi
public interface SearchDataCache<ID> extends Iterable<ID>
{
    /**
     * Returns an iterator over the ids of all entries.
     *
     * @return the iterator
     */
    @Override
    public Iterator<ID> iterator();

    /**
     * Returns the values of an entry.
     *
     * @param id the id of the entry
     * @return a map from the tag names to the values, or null if there is no such entry
     */
    @Nullable
    public Map<String, Object> getCacheEntry( @Nonnull ID id );

    /**
     * Adds a listener that is informed about the changes of the entries.
     *
     * @param listener the listener
     */
    public void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener );

    /**
     * Removes a listener that was added with {@link #addChangeListener(SearchDataCacheChangeListener)}.
     *
     * @param listener the listener
     */
    public void removeChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener );
}
