/*
 * Leaf node of a sorted value index: the inherited sorted value array holds distinct value
 * descriptions, and the parallel elements array holds at the same position either one id or an
 * OpenAddressingSet of ids. insert and remove keep both arrays aligned through indexOf,
 * insertValue or removeAt, and insertInto or removeFrom. matchRange and matchesIndex feed each
 * stored id to a SnapshotContainer's applyTerm, and split halves the node. save writes every
 * element as a set and the reading constructor unwraps single-id sets again.
 */
package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A sorted array with values. The array represents different values stored in the index.
 */
class SortedArrayIndex extends SortedValueNode
{

    /**
     * The elements, either a set of ids or a single id.
     */
    @Nonnull
    private Object[] elements;

    /**
     * Empty node with both arrays of length zero.
     */
    SortedArrayIndex()
    {
        this( new Object[0], new Object[0] );
    }

    SortedArrayIndex( @Nonnull Object[] values, @Nonnull Object[] elements )
    {
        super( values );
        this.elements = elements;
    }

    SortedArrayIndex( Bon bon, InputStream in, Class<?> descriptionType, Class<?> type )
        throws IOException
    {
        // Values are read by the superclass first, then the element list, matching the order save
        // writes them.
        super( bon, in, type );
        @SuppressWarnings( "unchecked" )
        List<OpenAddressingSet<?>> elementList = (List<OpenAddressingSet<?>>)bon.fromBinary( in,
                                                                                            new JsonParameterizedType( List.class,
                                                                                                                       new JsonParameterizedType( OpenAddressingSet.class,
                                                                                                                                                  descriptionType ) ), null,
                                                                                            null );
        elements = new Object[elementList.size()];
        for( int i = 0; i < elements.length; i++ )
        {
            OpenAddressingSet<?> set = elementList.get( i );
            // A one-member set is kept as the bare id, so a read set {42} becomes 42.
            if( set.size() == 1 )
            {
                elements[i] = set.firstValue();
            }
            else
            {
                elements[i] = set;
            }
        }
    }

    @Override
    boolean hasChildNodes()
    {
        return false;
    }

    @Override
    void save( Bon bon, OutputStream out )
        throws IOException
    {
        super.save( bon, out );
        // Bare ids are wrapped into one-member sets so every written element has the list-of-sets
        // shape the reading constructor expects.
        Object[] sets = new Object[elements.length];
        for( int i = 0; i < sets.length; i++ )
        {
            Object e = elements[i];
            // The exact class test means only OpenAddressingSet itself counts as a set; any other
            // object is treated as a single id.
            if( e.getClass() == OpenAddressingSet.class )
            {
                sets[i] = e;
                continue;
            }
            OpenAddressingSet<Object> set = new OpenAddressingSet<>();
            set.add( e );
            sets[i] = set;
        }
        bon.toBinary( sets, out );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    boolean insert( Object value, @Nonnull Comparable<?> valueDescription )
    {
        int index = indexOf( valueDescription );
        if( index < 0 )
        {
            // indexOf encodes a miss as minus the insertion point minus one; -3 means position 2,
            // where both the description and the id are inserted.
            int insertionPoint = -index - 1;
            insertValue( insertionPoint, valueDescription );
            elements = insertInto( elements, insertionPoint, value );
            return true;
        }
        Object index2 = elements[index];
        if( index2.getClass() == OpenAddressingSet.class )
        {
            // Returns whatever the set's add reports for this id.
            return ((OpenAddressingSet<Object>)index2).add( value );
        }
        // A second id under an existing description turns the bare id into a set holding both.
        OpenAddressingSet<Object> newSet = new OpenAddressingSet<>();
        newSet.add( index2 );
        newSet.add( value );
        elements[index] = newSet;
        return true;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    boolean remove( Object value, @Nullable Comparable<?> valueDescription )
    {
        int index = indexOf( valueDescription );
        if( index >= 0 )
        {
            Object index2 = elements[index];
            if( index2.getClass() == OpenAddressingSet.class )
            {
                OpenAddressingSet<Object> set = (OpenAddressingSet<Object>)index2;
                set.remove( value );
                // The description and its slot are removed only when the set becomes empty; a bare
                // id is removed only when it equals the given value.
                if( set.size() > 0 )
                {
                    return true;
                }
                removeAt( index );
                elements = removeFrom( elements, index );
            }
            else
            {
                if( index2.equals( value ) )
                {
                    removeAt( index );
                    elements = removeFrom( elements, index );
                }
            }
            // True whenever the description exists, even if the id was not stored under it.
            return true;
        }
        return false;
    }

    @Override
    boolean matchRange( int start, int end, Object currentDescription, SearchCondition.SearchTermOperator op,
                        SnapshotContainer<?, ?> matchContainer, String key, String operatorNegativName )
    {
        for( int i = start; i < end; i++ )
        {
            Object value = get( i );
            // Whether the stored description equals the current one is passed to applyTerm as its
            // exact-match flag, with key as the field and the operator name as the term.
            boolean equals = Objects.equals( value, currentDescription );
            if( !matchValue( matchContainer, elements[i], equals, key, operatorNegativName ) )
            {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static boolean matchValue( SnapshotContainer matchContainer, Object element, boolean equals, String key, String operatorNegativName )
    {
        if( element != null )
        {
            if( element.getClass() == OpenAddressingSet.class )
            {
                boolean result = true;
                // The slot array contains empty slots, skipped as null; every id is applied even
                // after one returns false, and the results are combined with AND.
                for( Object entry : ((OpenAddressingSet<?>)element).slotArray() )
                {
                    if( entry == null )
                    {
                        continue;
                    }
                    result &= matchContainer.applyTerm( entry, equals, key, operatorNegativName );
                }
                return result;
            }
            else
            {
                return matchContainer.applyTerm( element, equals, key, operatorNegativName );
            }
        }
        // An empty slot counts as a successful match.
        return true;
    }

    @Override
    boolean matchesIndex( SnapshotContainer<?, ?> matchContainer, String key )
    {
        for( int i = 0; i < elements.length; i++ )
        {
            // Every id is applied as an exact match with an empty term, which
            // IndexResultEntry.addMatch records as no term.
            if( !matchValue( matchContainer, elements[i], true, key, "" ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    int size()
    {
        return elements.length;
    }

    @Override
    PendingUpdate split()
    {
        PendingUpdate pendingUpdate = new PendingUpdate();
        // With 5 elements sep is 2: the first node gets indexes 0 to 1, the second 2 to 4, and
        // extra is the second node's first value; an empty node would fail on removedValues[0].
        int sep = elements.length / 2;
        pendingUpdate.addedNode = new SortedArrayIndex( copyRange( 0, sep ), Arrays.copyOfRange( elements, 0, sep ) );
        Object[] removedValues = copyRange( sep, elements.length );
        pendingUpdate.removedNode = new SortedArrayIndex( removedValues, Arrays.copyOfRange( elements, sep, elements.length ) );
        pendingUpdate.extra = removedValues[0];
        return pendingUpdate;
    }

    /**
     * Returns the raw slot, either a single id or an OpenAddressingSet.
     */
    Object getValue( int i )
    {
        return elements[i];
    }
}
