package com.inet.search.index;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A hash set with open addressing and linear probing.
 * <p>
 * <code>null</code> elements are not permitted. This implementation is not
 * synchronized. The iterator returned by the {@code iterator} method works on a
 * copy of the elements, so later modifications are not reflected by it.
 */
class OpenAddressingSet<E> extends AbstractCollection<E>
{

    private static final float LOAD_FACTOR = 0.75f;

    private static final float RESIZE_FACTOR = 1.5f;

    private int count;

    private Object[] slots;

    /**
     * Constructs a new, empty set
     */
    OpenAddressingSet()
    {
        slots = new Object[3];
        count = 0;
    }

    /**
     * Adds the specified element to this set if it is not already present. If
     * this set already contains the element, the call leaves the set
     * unchanged.
     *
     * @param val element to be added to this set
     * @return <code>true</code> if this set did not already contain the
     *         specified element
     */
    @Override
    public boolean add( Object val )
    {
        // probe returns either the slot already holding an equal element or the first empty slot
        // of its chain, so a non-null slot here means a duplicate.
        int removedIndex = probe( val );

        if( slots[removedIndex] != null )
        {
            // Value was already in set.
            return false;
        }
        // Growing before the table fills keeps at least one empty slot, which probe needs to stop.
        // With 3 slots, the third add grows the table, so at most 2 are ever filled.
        if( count + 1 >= LOAD_FACTOR * (float)slots.length )
        {
            grow();
            // Indices change after a resize, so the slot must be found again.
            removedIndex = probe( val );
        }

        slots[removedIndex] = val;
        count++;
        return true;
    }

    /**
     * Removes the specified element from this set if it is present. It
     * takes constant time on average. This set will not contain the element
     * once the call returns.
     *
     * @param val object to be removed from this set, if present
     * @return <code>true</code> if this set contained the specified
     *         element
     */
    @Override
    public boolean remove( Object val )
    {
        int removedIndex = probe( val );

        if( slots[removedIndex] == null )
        {
            // Value was not in set.
            return false;
        }
        slots[removedIndex] = null;

        // Take care of elements immediate after removedIndex, which might
        // still be part of the element chain that we've just broken.
        shiftAfterRemove( removedIndex );
        count--;
        return true;
    }

    @Override
    public int size()
    {
        return count;
    }

    /**
     * Returns the live backing array, not a copy. grow replaces it, so a reference held across an
     * add can go stale.
     */
    Object[] slotArray()
    {
        return slots;
    }

    /** Move the contiguous chain of entries after a gap that was
     * introduced by a removal */
    private void shiftAfterRemove( int removedIndex )
    {
        int currentIndex = nextSlot( removedIndex );
        // The chain ends at the first empty slot, so only that run can have been cut off from its
        // home slot.
        while( slots[currentIndex] != null )
        {
            // This is either the element's own slot or an earlier gap in its chain, and never a
            // later one.
            int rightFullIndex = probe( slots[currentIndex] );
            if( rightFullIndex != currentIndex )
            {
                // We got a gap before the element, move it in the gap
                slots[rightFullIndex] = slots[currentIndex];
                slots[currentIndex] = null;
            }
            currentIndex = nextSlot( currentIndex );
        }
    }

    private void grow()
    {
        Object[] oldSlots = slots;
        int oldLength = slots.length;
        // With 3 slots the new size is max(4, 4) = 4, then 6, then 9. The +1 guarantees growth
        // even when truncation would not.
        int newSize = Math.max( (int)( (float)oldLength * RESIZE_FACTOR ), oldLength + 1 );
        slots = new Object[newSize];
        // add counts each element again as it is reinserted.
        count = 0;
        for( int i = 0; i < oldSlots.length; i++ )
        {
            if( oldSlots[i] != null )
            {
                add( oldSlots[i] );
            }
        }
    }

    /**
     * Find the array index where this value will live. If it's currently in
     * the Set, probe() will return that index; if it isn't in the Set, probe()
     * will return an index into which it could be inserted without further
     * movement. Find collisions using linear probing.
     */
    private int probe( Object searchVal )
    {
        int index = Math.abs( searchVal.hashCode() ) % slots.length;
        while( slots[index] != null && !slots[index].equals( searchVal ) )
        {
            index = nextSlot( index );
        }
        return index;
    }

    private int nextSlot( int index )
    {
        // Wraps around so that probing continues from slot 0.
        return ( index + 1 ) % slots.length;
    }

    @Override
    public Iterator<E> iterator()
    {
        // iterate over a copy of the elements
        ArrayList<Object> newList = new ArrayList<>( count );
        for( Object obj : slots )
        {
            if( obj != null )
                newList.add( obj );
        }
        return (Iterator<E>)newList.iterator();
    }

    /**
     * get the first not null value.
     *
     * @return the first value in the set or null.
     */
    Object firstValue()
    {
        for( Object obj : slots )
        {
            if( obj != null )
                return obj;
        }
        return null;
    }
}
