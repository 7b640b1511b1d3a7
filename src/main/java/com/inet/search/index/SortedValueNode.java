package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An in memory node for the search index. It can be a {@link BranchNode} or a
 * {@link SortedArrayIndex}.
 */
abstract class SortedValueNode
{
    /**
     * Max number of elements in a node.
     */
    static final int MAX_ENTRIES = 511;

    /**
     * All the values in the node.
     */
    @Nonnull
    private Object[] values;

    /**
     * Create a new node with the given values.
     * 
     * @param values a sorted array of values
     */
    SortedValueNode( @Nonnull Object[] values )
    {
        // values must be sorted ascending and mutually comparable, since lookups use
        // Arrays.binarySearch.
        this.values = values;
    }

    /**
     * Create a new node and read all values directly from the given stream.
     * The values will be read fitting to elementClass.
     * 
     * @param bon bon instance to use for reading
     * @param inputStream inputStream to read from
     * @param elementClass the class of the values of this node. This is used to
     *            decided which kind of node is deserialized from the stream
     * @throws IOException if stream can not be read
     */
    @SuppressWarnings("unchecked")
    SortedValueNode( Bon bon, InputStream inputStream, Class<?> elementClass ) throws IOException
    {
        // The array's runtime component type is elementClass. insertInto and removeFrom keep that
        // type, so a later value of another class fails with ArrayStoreException.
        values = Objects.requireNonNull( (Object[] )bon.fromBinary( inputStream,
                                                                    Array.newInstance( elementClass, 0 ).getClass(),
                                                                    null,
                                                                    null ) );
    }

    /**
     * Checks if the node has child nodes instead of values. This is true for a {@link BranchNode}.
     * 
     * @return true, if the node has child nodes
     */
    abstract boolean hasChildNodes();

    /**
     * Save the node as binary bon to a stream.
     * 
     * @param bon bon instance to use
     * @param outputStream the output stream.
     * @throws IOException if writing failed
     */
    void save( Bon bon, OutputStream outputStream ) throws IOException
    {
        bon.toBinary( values, outputStream );
    }

    /**
     * Inserts a new value with primary key into this node.
     * 
     * @param key the primary key of the new value
     * @param val the value which should be inserted
     * @return true if this node was changed and must be stored again, otherwise false
     */
    abstract boolean insert( Object key, @Nonnull Comparable<?> val );

    /**
     * Search for value and remove it from this node.
     * 
     * @param key the primary key for the value.
     * @param val value to delete
     * @return true if this node was changed and must be stored again, otherwise false
     */
    abstract boolean remove( Object key, @Nonnull Comparable<?> val );

    /**
     * Check if a range of given values matches a given expression. This a
     * support method for
     * {@link #matches(Object, SearchCondition.SearchTermOperator, SnapshotContainer, String, String)}.
     * 
     * @param startPos first index in values to start from
     * @param endPos exclusive index in values to end
     * @param match the value to match against
     * @param operator the operation to use for matching
     * @param binder a binder to bind process parameters if used
     * @param tableName name of the table to search in
     * @param keyColumn name of the column with the keys to search in
     * @return true, if values match
     */
    abstract boolean matchRange( int startPos,
                                 int endPos,
                                 Object match,
                                 SearchCondition.SearchTermOperator operator,
                                 SnapshotContainer<?, ?> binder,
                                 String tableName,
                                 String keyColumn );

    /**
     * Check if this node and all its sub-nodes match the given container.
     * 
     * @param binder binder to use
     * @param keyColumn name of the primary key column
     * @return true if all match
     */
    abstract boolean matchesIndex( SnapshotContainer<?, ?> binder, String keyColumn );

    /**
     * Gives the size of this node. For a {@link BranchNode} this is the number of child nodes.
     * 
     * @return the size
     */
    abstract int size();

    /**
     * Gives an iterator over all values. By default it will iterate over all
     * primary keys of multi value nodes. If this is not wanted, the parameter
     * {@code leafValue} is set to {@code true}. If a start position is given,
     * the iteration starts there. An empty string as start position is ignored.
     * 
     * @param index is {@code true} to iterate in ascending order, {@code false} to iterate in descending order.
     * @param leafValue is {@code true} if the iterator must iterate over all leaf values instead of the primary keys.
     * @param start the wanted start position.
     * @return the new created iterator
     */
    @Nonnull
    Iterator iterator( boolean index, boolean leafValue, Comparable<?> start )
    {
        return new NodeIterator( this, index, leafValue, start );
    }

    /**
     * Split the node into two new sub-nodes.
     * 
     * @return the two sub-nodes and the value that must be added as new value into the parent node
     */
    abstract PendingUpdate split();

    /**
     * Gives the index of an value.
     * 
     * @param val the value we want to find the position for
     * @return if a value is found, the index of the value is returned.
     *         Otherwise the index of the next sorted value with a negative
     *         sign.
     */
    int indexOf( Object val )
    {
        // A hit gives its index. A miss encodes the insertion point: values [b, d] searched for c
        // give -2, meaning insertion point 1.
        return Arrays.binarySearch( values, val );
    }

    /**
     * Insert a value into the index node. The value is there inserted at the given position.
     * 
     * @param pos the position to insert to
     * @param val value to insert
     */
    void insertValue( int pos, @Nonnull Object val )
    {
        values = insertInto( values, pos, val );
    }

    /**
     * Remove a value from the index node.
     * 
     * @param pos the index of the value to remove
     */
    void removeAt( int pos )
    {
        values = removeFrom( values, pos );
    }

    /**
     * Check if one search term matches the child index. This is used to search for equality, inequality, lower and
     * upper bounds - maybe with open intervals - searches for begins with (StartsWith), contains(String) and between.
     * The implementation will binary search for the range that is equal, greater and smaller and then calls
     * {@link #matchRange(int, int, Object, SearchCondition.SearchTermOperator, SnapshotContainer, String, String)} to
     * get the actual match.
     * 
     * @param match the value we search for. A from and until value is combined to one array of two values
     * @param operator the operator we want to verify
     * @param binder a binder to bind process parameters if used
     * @param tableName name of the table to search in
     * @param keyColumn name of the column with the keys to search in
     * @return true, if all values match
     */
    boolean matches( Object match,
                     SearchCondition.SearchTermOperator operator,
                     SnapshotContainer<?, ?> binder,
                     String tableName,
                     String keyColumn )
    {
        int startPos;
        int endPos;
        // Every case computes a half-open range [startPos, endPos) handed to matchRange. In a node
        // with child nodes several bounds are shifted by one.
        switch( operator )
        {
            case GT:
                {
                    // Example: in values [10, 20, 30], match 20 starts at 2, and match 25 (indexOf
                    // -3) also starts at 2.
                    int equalPos = indexOf( match );
                    if( equalPos >= 0 )
                        startPos = equalPos + 1;
                    else
                        startPos = -equalPos - 1;
                    endPos = this.size();
                    break;
                }
            case GE:
                {
                    // Like GT, but an exact hit is included: match 20 in [10, 20, 30] starts at 1.
                    int equalPos = indexOf( match );
                    if( equalPos >= 0 )
                        startPos = equalPos;
                    else
                        startPos = -equalPos - 1;
                    endPos = this.size();
                    break;
                }
            case LT:
                {
                    // Example: match 20 in [10, 20, 30] ends at 1, so only 10 qualifies. Match 25
                    // ends at 2 in a leaf and at 3 in a node with child nodes.
                    int equalPos = indexOf( match );
                    startPos = 0;
                    if( equalPos >= 0 )
                        endPos = equalPos;
                    else
                    {
                        // for exact match in inner nodes we add 1 to have the correct boundary,
                        // in leaf nodes a value is matched, not the leaf nodes!
                        endPos = -equalPos - 1;
                        if( hasChildNodes() )
                            endPos++;
                    }
                    break;
                }
            case LE:
                {
                    // Like LT, but an exact hit is included: match 20 in [10, 20, 30] ends at 2.
                    int equalPos = indexOf( match );
                    startPos = 0;
                    if( equalPos >= 0 )
                        endPos = equalPos + 1;
                    else
                    {
                        // for exact match in inner nodes we add 1 to have the correct boundary,
                        // in leaf nodes a value is matched, not the leaf nodes!
                        endPos = -equalPos - 1;
                        if( hasChildNodes() )
                            endPos++;
                    }
                    break;
                }
            case StartsWith:
                if( match.getClass() == String.class )
                {
                    // The range runs from the first value not below match up to prefixIndex,
                    // covering every value that starts with match. Example: match ab in [aa, ab,
                    // abc, b] gives 1..3.
                    int equalPos = indexOf( match );
                    if( equalPos >= 0 )
                        startPos = equalPos;
                    else
                        startPos = -equalPos - 1;
                    endPos = prefixIndex( (String)match );
                    break;
                }
                // values that are no strings are matched like Equals
            case Equals:
            case KeyEquals:
                {
                    int equalPos = indexOf( match );
                    if( equalPos >= 0 )
                    {
                        // An exact hit selects one position: the value itself in a leaf, the
                        // position after it in a node with child nodes.
                        startPos = hasChildNodes() ? equalPos + 1 : equalPos;
                        endPos = startPos + 1;
                    }
                    else if( hasChildNodes() )
                    {
                        // A miss in a node with child nodes still selects the single position at
                        // the insertion point.
                        startPos = -equalPos - 1;
                        endPos = startPos + 1;
                    }
                    else
                    {
                        // The value is not in this node, check an empty range
                        startPos = 0;
                        endPos = 0;
                    }
                    break;
                }
            case Contains:
                {
                    if( match.getClass() == String.class )
                        return matchContains( (String)match, binder, tableName, keyColumn );

                    // A non-String match for Contains selects an empty range, so no id is applied.
                    startPos = 0;
                    endPos = 0;
                    break;
                }
            case BETWEEN:
                {
                    // match must be an Object[] {min, max}, and both bounds are inclusive.
                    // Example: [15, 30] in [10, 20, 30] gives 1..3.
                    Object[] minmax = (Object[])match;
                    int equalPos = indexOf( minmax[0] );
                    if( equalPos >= 0 )
                        startPos = equalPos;
                    else
                        startPos = -equalPos - 1;
                    equalPos = indexOf( minmax[1] );
                    if( equalPos >= 0 )
                        endPos = equalPos + 1;
                    else
                    {
                        // for exact match in inner nodes we add 1 to have the correct boundary,
                        // in leaf nodes a value is matched, not the leaf nodes!
                        endPos = -equalPos - 1;
                        if( hasChildNodes() )
                            endPos++;
                    }
                    break;
                }
            default:
                {
                    // Operators without a case here are rejected rather than matching nothing.
                    throw new IllegalStateException( "Unknown operator: " + operator );
                }
        }

        return matchRange( startPos, endPos, match, operator, binder, tableName, keyColumn );
    }

    /**
     * Check if a node contains the substring in each value.
     * 
     * @param match substring to search for
     * @param binder a binder to bind process parameter if used
     * @param tableName name of the table to search in
     * @param keyColumn name of the column with the keys to search in
     * @return true if the whole cache node contain the searched value
     */
    private boolean matchContains( String match, SnapshotContainer<?, ?> binder, String tableName, String keyColumn )
    {
        // A node whose size differs from its value count, such as one with child nodes, cannot be
        // filtered by value, so its whole range is checked.
        if( values.length != size() )
        {
            // the values do not cover all entries of this node - check the whole range
            return matchRange( 0, size(), match, SearchCondition.SearchTermOperator.Contains, binder, tableName,
                               keyColumn );
        }

        for( int i = 0; i < values.length; i++ )
        {
            // Values containing match are checked one position at a time. Values without it are
            // skipped and cannot fail the result.
            Object obj = values[i];
            // if the value is no string, contains does not match
            if( obj.getClass() != String.class )
                continue;

            if( ( (String)obj ).contains( match ) )
            {
                if( !matchRange( i, i + 1, match, SearchCondition.SearchTermOperator.Contains, binder, tableName, keyColumn ) )
                    return false;
            }
        }
        return true;
    }

    /**
     * Search for the end position of all values with the given prefix. The index will point to the next larger value
     * and can be used directly as end index in range searches.
     * 
     * @param match value to search
     * @return the position in values where the search value is found or where the larger value starts.
     */
    private int prefixIndex( String match )
    {
        // Matching the range of the cache for inital part, we use the following approach:
        // Increase the last char in the search string and search for it!

        String endPrefix = match.substring( 0, match.length() - 1 ) + (char)( match.charAt( match.length() - 1 ) + 1 );
        // endPrefix is match with its last char raised by one, so ab becomes ac and every value
        // starting with ab sorts below it. An empty match fails above with
        // StringIndexOutOfBoundsException.
        int posOfPrefix = indexOf( endPrefix );
        if( posOfPrefix >= 0 )
        {
            // In a node with child nodes the bound is one further. For a miss, -posOfPrefix is the
            // insertion point plus 1.
            if( hasChildNodes() )
                return posOfPrefix + 1;
            return posOfPrefix;
        }
        else
        {
            if( hasChildNodes() )
                return -posOfPrefix;
            return -posOfPrefix - 1;
        }
    }

    /**
     * Copy a range of the values into a new array.
     * 
     * @param from inclusive start position
     * @param to exclusive end position
     * @return the copied range
     */
    @Nonnull
    Object[] copyRange( int from, int to )
    {
        return Arrays.copyOfRange( values, from, to );

    }

    /**
     * Get value at position.
     * 
     * @param pos the position to get from
     * @return value
     */
    @Nonnull
    Object get( int pos )
    {
        return values[pos];
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    static <T> T[] insertInto( @Nonnull T[] array, int idx, T val )
    {
        // Always allocates a new array of the same component type and never changes the input.
        // Example: [a, c] with b at 1 gives [a, b, c]. idx must lie within 0..length.
        Object[] newArray = (Object[])Array.newInstance( array.getClass().getComponentType(), array.length + 1 );
        System.arraycopy( array, 0, newArray, 0, idx );
        System.arraycopy( array, idx, newArray, idx + 1, array.length - idx );
        newArray[idx] = val;
        return (T[])newArray;
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    static <T> T[] removeFrom( @Nonnull T[] array, int pos )
    {
        // Returns a new array one shorter. pos must lie within 0..length-1, e.g. [a, b, c] without
        // 1 gives [a, c].
        Object[] newArray = (Object[])Array.newInstance( array.getClass().getComponentType(), array.length - 1 );
        System.arraycopy( array, 0, newArray, 0, pos );
        System.arraycopy( array, pos + 1, newArray, pos, newArray.length - pos );
        return (T[])newArray;
    }

    /**
     * A iterator for a node. A node can be a {@link BranchNode} or a {@link SortedArrayIndex}.
     */
    private static class NodeIterator implements Iterator
    {

        /**
         * One cursor per level of the node path being walked; the top is the deepest node.
         */
        private final ArrayDeque<NodeCursor> stack = new ArrayDeque<>();

        /**
         * the start value of the iteration. If this is null, the iteration covers all values.
         */
        private Comparable<?> start;

        /**
         * <code>true</code> to iterate in ascending order, <code>false</code> to iterate in descending order.
         */
        private final boolean index;

        /**
         * <code>true</code> if leaf values should be returned. If this is <code>true</code>, the primary key sets at a
         * leaf value are not returned, only the leaf values.
         */
        private final boolean leafValue;

        /**
         * the next value to return, fetched by {@link #hasNext()}.
         */
        private Object nextval;

        /**
         * While multi values are processed, this the array of the multi value.
         */
        private Object[] mvalues;

        /**
         * the actually processed index in {@link #mvalues}
         */
        private int mindex;

        /**
         * Create a iterator on a SortedValueNode.
         * 
         * @param node the node to create the iterator on
         * 
         * @param index is {@code true} to iterate in ascending order, {@code false} to iterate in descending order.
         * @param leafValue is {@code true} if the iterator must iterate over all leaf values instead of primary keys.
         *            If leafValue is <code>true</code>, the multi value (OpenAddressingSet) is treated like a ordinary
         *            value.
         * 
         * @param startposition the wanted start position.
         */
        NodeIterator( SortedValueNode node, boolean index, boolean leafValue, Comparable<?> startposition )
        {
            this.index = index;
            this.leafValue = leafValue;
            // Null and an empty String both mean no start, so the whole node is iterated.
            if( startposition == null || startposition.getClass() == String.class && ( (String)startposition ).isEmpty() )
                startposition = null;
            start = startposition;
            stack.push( pushNode( node ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext()
        {
            // we poll the next val in next() method - if there is already a defined nextval, we can
            // return true!
            if( nextval != null )
                return true;

            // not yet all values applied from multi value in current pushed index - get the next
            // value from mvalues
            if( mvalues != null )
            {
                nextval();
                if( nextval != null )
                    return true;
            }

            // search for the next value in the stack
            for( ;; )
            {
                // Positions past a node's end, which start-derived bounds can produce, throw
                // below. The cursor has already moved, so the loop just advances it again until
                // its bound.
                try
                {
                    for( ;; )
                    {
                        NodeCursor entry = stack.peek();
                        if( entry == null )
                            return false; // if stack is empty, we are finished

                        SortedValueNode sva = entry.node;
                        int pos = entry.advance( this.index );
                        if( pos < 0 )
                        {// SortedValueNode is finished
                            stack.pop();
                        }
                        else
                        {
                            if( sva.hasChildNodes() )
                            {
                                // a branch node: continue with the child node at this position
                                stack.push( pushNode( ( (BranchNode)sva ).childAt( pos ) ) );
                            }
                            else if( this.leafValue )
                            {// iterating over the leaf values of leafs. The primary keys should not be returned
                                nextval = sva.get( pos );
                                return true;
                            }
                            else
                            {
                                // Without leafValue the ids at the position are returned. A single
                                // id is returned directly, and a set yields one id per call via
                                // mvalues. An empty set yields nothing and the loop moves on.
                                nextval = ( (SortedArrayIndex)sva ).getValue( pos );
                                if( nextval.getClass() == OpenAddressingSet.class )
                                {
                                    // do we have a multivalues?
                                    mvalues = ( (OpenAddressingSet)nextval ).slotArray();
                                    mindex = 0;
                                    nextval();
                                    if( nextval != null )
                                    {
                                        return true;
                                    }
                                }
                                else
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
                catch( ArrayIndexOutOfBoundsException ex )
                {
                    // continue with the next entry of the stack
                }
            }
        }

        /**
         * Create a {@link NodeCursor} for a {@link SortedValueNode}, starting at the start position if one is set.
         * 
         * @param node SortedValueNode to push
         * @return the new {@link NodeCursor}
         */
        @Nullable
        private NodeCursor pushNode( @Nonnull SortedValueNode node )
        {
            if( start == null )
            {
                return new NodeCursor( node, index );
            }
            int insPos = node.indexOf( start );
            if( insPos < 0 )
                // non-exactly match, use the insertion position
                insPos = -insPos - 1;
            // For a String start the bound is the end of its prefix range, so only values starting
            // with start are visited. Any other start visits one position. Example: start ab in
            // [aa, ab, abc, b] gives insPos 1 and bound 3, visiting ab and abc.
            int toNextSection = this.start.getClass() == String.class ? node.prefixIndex( (String)start ) : insPos + 1;
            // Descending walks the same range backwards. The cursor gets pos bound+1 and bound
            // insPos-1, yielding abc and then ab in the example.
            if( index )
                return new NodeCursor( node, insPos, toNextSection );
            // descending: walk the same range from its upper bound down to insPos
            return new NodeCursor( node, toNextSection + 1, insPos - 1 );
        }

        /**
         * Move to the next element of the multi value set.
         */
        private void nextval()
        {
            // move to first/next element of the multi value set
            nextval = null;
            // Skips the null slots of the set's table. After the last id, mvalues is cleared so
            // hasNext returns to the stack.
            while( mindex < mvalues.length )
            {
                nextval = mvalues[mindex++];
                if( nextval != null )
                    break;
            }
            if( nextval == null )
                mvalues = null; // rest is empty - set to null
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object next()
        {
            // hasNext leaves the fetched value in nextval. Clearing it here lets the next hasNext
            // fetch again.
            if( nextval != null || hasNext() )
            {
                Object val = nextval;
                nextval = null;
                return val;
            }
            throw new NoSuchElementException();
        }
    }

    /**
     * Helper class to iterate over SortedValueNode entries.
     */
    private static class NodeCursor
    {
        private SortedValueNode node;

        private int pos;

        /**
         * the bound at which the iteration over this node ends
         */
        private int inc;

        /**
         * Create a new entry for the node stack.
         * 
         * @param node the processed SortedValueNode to setup
         * @param index if <code>true</code> the position is set before the first element, otherwise after the last
         *            element.
         */
        NodeCursor( SortedValueNode node, boolean index )
        {
            this.node = node;
            if( index )
            {
                // Positions start one outside the range because advance moves before returning.
                // Ascending yields 0..size-1, and descending yields size-1..0.
                pos = -1;
                this.inc = node.size();
            }
            else
            {
                pos = node.size();
                this.inc = -1; // we never accept an entry at -1
            }
        }

        /**
         * Create a new entry for the node stack. <code>pos</code> is decreased by one and <code>inc</code> to
         * <code>toNextSection</code>
         *
         * @param node the processed SortedValueNode to setup
         * @param pos initial setup for current postion.
         * @param toNextSection the initial setup for final position.
         */
        NodeCursor( SortedValueNode node, int pos, int toNextSection )
        {
            this.node = node;
            // Stored one lower for the same reason, so ascending yields pos..toNextSection-1.
            this.pos = pos - 1;
            this.inc = toNextSection;
        }

        /**
         * Gives the next position of this stack element.
         * 
         * @param index determine in what direction to iterate.
         * @return the next position or -1 if the bound is reached
         */
        int advance( boolean index )
        {
            if( index )
            {
                // Both bounds are exclusive.
                if( ++pos >= inc )
                    return -1;
            }
            else
            {
                if( --pos <= inc )
                    return -1;
            }
            return pos;
        }
    }
}
