/*
 * HashSet-backed SnapshotContainer: while fresh, every matched id is collected; after a commit
 * only ids already committed are carried into pending, so successive terms intersect, while
 * mergeFrom adds another container's committed ids.
 */
package com.inet.search.index;

import java.util.HashSet;

/**
 * Set based container
 *
 */
class SetContainer<ID> extends SnapshotContainer<ID, HashSet<ID>>
{
    HashSet<ID> createSet()
    {
        return new HashSet<>();
    }

    /**
     * After a commit pending must exist again, e.g. through ensurePending, before terms are
     * applied.
     */
    @SuppressWarnings("unchecked")
    @Override
    boolean applyTerm( Object id, boolean matchPositive, String tag, String valueAsString )
    {
        if( fresh )
        {
            pending.add( (ID)id );
        }
        else if( committed.contains( id ) )
        {
            pending.add( (ID)id );
        }
        return true; // we return always true, ids not added here are dropped on commit
    }

    @SuppressWarnings("unchecked")
    @Override
    void mergeFrom( SnapshotContainer ss )
    {
        pending.addAll( ((SetContainer<ID>)ss).committed );
    }

    @Override
    HashSet<ID> createContainer()
    {
        return createSet();
    }
}
