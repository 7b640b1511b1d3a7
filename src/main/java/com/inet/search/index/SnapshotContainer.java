package com.inet.search.index;

import com.inet.error.ErrorCode;

import javax.annotation.Nonnull;

/**
 * Implements a basic transaction based container to support copy on write. As long as no access is needed all data is written into
 * pending and the committed data structure is not touched.
 *
 * @param <CONTAINER> The actual container type
 */
abstract class SnapshotContainer<ID, CONTAINER> implements Cloneable
{
    /**
     * The committed result container
     */
    CONTAINER committed;

    /**
     * An optional pending result container with pending changes
     */
    CONTAINER pending;

    /**
     * Result after freeze
     */
    CONTAINER frozen;

    /**
     * Internal counter
     */
    int count;

    /**
     * Tracking flag
     */
    boolean tracking;

    /**
     * Freshly created, nothing was committed yet
     */
    boolean fresh = true;

    {
        // Runs before any subclass field initializer or constructor body, so createContainer must
        // not rely on subclass state. Until the first commit, pending and committed are the same
        // object.
        committed = createContainer();
        pending = committed;
    }

    abstract CONTAINER createContainer();

    /**
     * Called for an id that matches a term.
     * 
     * @return true to add it to the container, false to exclude it
     */
    abstract boolean applyTerm( ID id, boolean matchPositive, String tag, String valueAsString );

    /**
     * Increment or decrement the internal count
     * 
     * @param increment true to increment, false to decrement
     * @return the updated count
     */
    int adjustCount( boolean increment )
    {
        // Pre-increment, so the count after the change is returned, e.g. 0 becomes 1.
        if( increment )
        {
            return ++count;
        }
        return --count;
    }

    /**
     * Copy the data of this container. The new container contains no pending changes.
     * 
     * @return the copy
     */
    @Nonnull
    SnapshotContainer<ID, CONTAINER> copy()
    {
        try
        {
            @SuppressWarnings("unchecked")
            SnapshotContainer<ID, CONTAINER> clone = (SnapshotContainer<ID, CONTAINER>)clone();
            // Object.clone is shallow, so the copy shares the committed container with the
            // original.
            clone.pending = null; // cloned data does not contains pending changes, so we use the committed container
            return clone;
        }
        catch( CloneNotSupportedException ex )
        {
            ErrorCode.throwAny( ex );
            return null; // unreachable code
        }
    }

    /**
     * Update all data from the given container
     * 
     * @param terms the container to merge
     */
    abstract void mergeFrom( @Nonnull SnapshotContainer<ID, CONTAINER> terms );

    /**
     * Turn tracking on or off
     * 
     * @param isTracking true to turn on, false to turn off
     */
    void setTracking( boolean isTracking )
    {
        tracking = isTracking;
    }

    /**
     * Ensure pending state is available
     */
    void ensurePending()
    {
        if( pending == null )
        {
            // A new pending container is created only after a commit or copy has set pending to
            // null.
            pending = createContainer();
        }
    }

    void commitPending()
    {
        if( pending != null )
        {
            // The pending container becomes the committed one. Setting fresh to false switches
            // SetContainer from collecting to intersecting.
            committed = pending;
            pending = null;
            fresh = false;
        }
    }

    /**
     * Commits pending changes and stores the committed container as frozen result.
     * 
     * @throws IllegalStateException when the container is already frozen
     */
    void freeze() throws IllegalStateException
    {
        // A container can be frozen only once.
        if( frozen != null )
        {
            throw new IllegalStateException();
        }
        commitPending(); // if there are pending changes
        frozen = committed;
    }
}
