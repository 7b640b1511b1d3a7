/*
 * Collects search matches per entry id in hash maps held in the inherited snapshot containers,
 * turning each matched term into an IndexResultEntry. applyTerm looks an id up in the committed
 * map, creates or extends its entry, and copies it into the pending map, while an entry cap can
 * stop collection early. mergeFrom copies another store's committed map into this store's pending
 * map, and getResults returns the values of the frozen map.
 */
package com.inet.search.index;

import java.util.Collection;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class HashIndexStore<ID> extends SnapshotContainer
{

    private final IndexSearchEngine<ID> searchEngine;

    /**
     * Cap on the pending map size checked in applyTerm; a value of 0 also makes applyTerm return
     * false and getResults return nothing.
     */
    private int                         maxEntries = 500_000;

    private boolean                     limitReached;

    /**
     * After freeze2, existing entries no longer gain new matches, yet they are still copied to
     * pending and new ids can still be created while fresh is set.
     */
    private boolean                     frozen2;

    /**
     * The engine may be null; it is handed to every created IndexResultEntry, which then skips the
     * display value lookup.
     */
    HashIndexStore( @Nullable IndexSearchEngine<ID> searchEngine )
    {
        this.searchEngine = searchEngine;
    }

    HashMap<ID, IndexResultEntry<ID>> createEntryMap()
    {
        return new HashMap<>();
    }

    @Override
    void mergeFrom( @Nonnull SnapshotContainer source )
    {
        ((HashMap)pending).putAll( (HashMap)((HashIndexStore)source).committed );
    }

    @Override
    boolean applyTerm( Object entryId, boolean exactMatch, String matchedField, String fieldValue )
    {
        IndexResultEntry<ID> entry = ((HashMap<ID, IndexResultEntry<ID>>)committed).get( entryId );
        if( entry == null )
        {
            // An id missing from committed gets a new entry only when the inherited fresh flag is
            // set; otherwise it is dropped and nothing is stored.
            if( fresh )
            {
                entry = new IndexResultEntry<>( (ID)entryId, exactMatch, matchedField, fieldValue, searchEngine );
            }
        }
        else if( !frozen2 )
        {
            entry.addMatch( exactMatch, matchedField, fieldValue );
        }
        if( entry != null )
        {
            // The cap applies only while tracking is set and count is at least 2; with maxEntries
            // 500000 and 500000 pending entries the call sets limitReached and returns false
            // without storing, even if the id is already pending.
            if( tracking && count >= 2 && ((HashMap<ID, IndexResultEntry<ID>>)pending).size() >= maxEntries )
            {
                // stop, we run into the limit
                limitReached = true;
                return false;
            }
            ((HashMap<ID, IndexResultEntry<ID>>)pending).put( (ID)entryId, entry );
        }
        // A cap of 0 or less yields false, which SortedArrayIndex.matchRange and matchesIndex pass
        // on to end their loops.
        return maxEntries > 0;
    }

    boolean isEmpty2()
    {
        return ((HashMap<ID, IndexResultEntry<ID>>)committed).isEmpty();
    }

    void incrementMatchCounts()
    {
        HashMap<ID, IndexResultEntry<ID>> entries = (HashMap<ID, IndexResultEntry<ID>>)committed;
        // Raises the count on every committed entry; compareResults uses this count as its first
        // sort key.
        for( IndexResultEntry<ID> e : entries.values() )
        {
            e.incrementMatchCount();
        }
    }

    @Nonnull
    Collection<IndexResultEntry<ID>> getResults()
    {
        // With a cap of 0 the frozen map is emptied before its values are returned, so the caller
        // gets an empty view.
        if( maxEntries == 0 )
        {
            ((HashMap<ID, IndexResultEntry<ID>>)frozen).clear();
        }
        return ((HashMap<ID, IndexResultEntry<ID>>)frozen).values();
    }

    void setLimit( int maxEntries )
    {
        this.maxEntries = maxEntries;
    }

    boolean isLimitReached()
    {
        return limitReached;
    }

    void freeze2()
    {
        frozen2 = true;
    }

    @Override
    Object createContainer()
    {
        return createEntryMap();
    }
}
