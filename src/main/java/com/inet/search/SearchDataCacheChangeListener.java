package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * Listener for the changes of a {@link SearchDataCache}. The entries are maps from the tag names to the values.
 *
 * @param <ID> the unique id of the cache entry
 */
@InternalApi
public interface SearchDataCacheChangeListener<ID>
{
    /**
     * Called after an entry was added to the cache.
     *
     * @param entryId the id of the entry
     * @param newEntry the values of the entry
     */
    public void entryAdded( ID entryId, Map<String, Object> newEntry );

    /**
     * Called after an entry was removed from the cache.
     *
     * @param entryId the id of the entry
     * @param oldEntry the values of the removed entry
     */
    public void entryRemoved( ID entryId, Map<String, Object> oldEntry );

    /**
     * Called after an entry of the cache was changed.
     *
     * @param entryId the id of the entry
     * @param oldEntry the values before the change
     * @param newEntry the values after the change
     */
    public void entryChanged( ID entryId, Map<String, Object> oldEntry, Map<String, Object> newEntry );
}
