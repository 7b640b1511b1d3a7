package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * An in memory node for the index tree whose values separate its child nodes
 * on the lower level. The only action for a {@link BranchNode}
 * is to find the next sub-node and forward all actions to it.
 */
class BranchNode extends SortedValueNode
{

    /**
     * All child ids, one more than the values array.
     */
    private Integer[] childIds;

    /**
     * The search engine the BranchNode belong to.
     */
    private final WeakReference<PersistentSearchIndex<?>> engineRef;

    /**
     * Creates a new BranchNode.
     * 
     * @param engine the {@link PersistentSearchIndex} that holds the BranchNode. This variable can not be null.
     * @param lowerNodeId the node id of the child node with smaller values. This variable can not be null.
     * @param val the value insert into this node
     * @param upperNodeId the node id of the child node with greater values. This variable can not be null.
     */
    BranchNode( PersistentSearchIndex<?> engine, @Nonnull Integer lowerNodeId, @Nonnull Object val, @Nonnull Integer upperNodeId )
    {
        this( engine, new Object[]{ val }, new Integer[]{ lowerNodeId, upperNodeId } );
    }

    /**
     * Creates a new BranchNode.
     * 
     * @param engine the {@link PersistentSearchIndex} that holds the BranchNode. This variable can not be null.
     * @param vals the values insert into this node
     * @param childNodes the node ids of all child nodes. This variables can not be null.
     */
    BranchNode( PersistentSearchIndex<?> engine, @Nonnull Object[] vals, @Nonnull Integer[] childNodes )
    {
        super( vals );
        this.childIds = childNodes;
        this.engineRef = new WeakReference<>( engine );
    }

    /**
     * Create a new BranchNode and read the state from a InputStream.
     * 
     * @param engine the {@link PersistentSearchIndex} that holds the BranchNode. This variable can not be null.
     * @param bon bon reading the binary form
     * @param stream the stream to read from
     * @param valClass the class of the values in this node. This is used to
     *            decided which kind of node is deserialized from the stream
     * @throws IOException if good read fails
     */
    @SuppressWarnings("unchecked")
    BranchNode( PersistentSearchIndex<?> engine, Bon bon, InputStream stream, Class<?> valClass ) throws IOException
    {
        super( bon, stream, valClass );
        this.childIds = bon.fromBinary( stream, Integer[].class );
        this.engineRef = new WeakReference<>( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean hasChildNodes()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void save( Bon bon, OutputStream outputStream ) throws IOException
    {
        super.save( bon, outputStream );
        bon.toBinary( childIds, outputStream );
    }

    /**
     * Get the engine of this BranchNode.
     * 
     * @return the engine, never null
     */
    @Nonnull
    private PersistentSearchIndex<?> engine()
    {
        return engineRef.get();
    }

    /**
     * Gets the sub-node with at position.
     * 
     * @param pos the position of the requested child node.
     * @return the requested child node, never null
     */
    @Nonnull
    SortedValueNode childAt( int pos )
    {
        return engine().getNode( childIds[pos] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean insert( Object val, @Nonnull Comparable<?> key )
    {
        int idx = indexOf( key );
        if( idx >= 0 )
            idx = idx + 1;
        else
            idx = -idx - 1;
        SortedValueNode cn = childAt( idx );
        if( cn.insert( val, key ) )
        {
            if( cn.size() > MAX_ENTRIES )
            {
                // too many entries in node - do split
                PendingUpdate pu = cn.split();
                engine().applyPending( pu );
                insertValue( idx, pu.extra );
                childIds = insertInto( childIds, idx + 1, pu.removedId );
                engine().removeNode( childIds[idx] );
                childIds[idx] = pu.addedId;
                return true;
            }
            engine().storeNode( childIds[idx], cn );
        }
        return false;
    }

    @Override
    boolean remove( Object val, @Nonnull Comparable<?> key )
    {
        int idx = indexOf( key );
        if( idx >= 0 )
            idx = idx + 1;
        else
            idx = -idx - 1;
        SortedValueNode cn = childAt( idx );
        if( cn.remove( val, key ) )
        {
            engine().storeNode( childIds[idx], cn );
        }
        return false;
    }

    @Override
    boolean matchRange( int startPos,
                        int endPos,
                        Object match,
                        SearchCondition.SearchTermOperator operator,
                        SnapshotContainer<?, ?> binder,
                        String tableName,
                        String keyColumn )
    {
        for( int i = startPos; i < endPos; i++ )
        {
            SortedValueNode cn = childAt( i );
            if( !cn.matches( match, operator, binder, tableName, keyColumn ) )
                return false;
        }
        return true;
    }

    @Override
    boolean matchesIndex( SnapshotContainer binder, String keyColumn )
    {
        for( int i = 0; i < childIds.length; i++ )
        {
            SortedValueNode cn = childAt( i );
            if( !cn.matchesIndex( binder, keyColumn ) )
                return false;
        }
        return true;
    }

    @Override
    int size()
    {
        return childIds.length;
    }

    @Override
    PendingUpdate split()
    {
        PendingUpdate result = new PendingUpdate();
        int len = childIds.length / 2;
        result.addedNode = new BranchNode( engine(), copyRange( 0, len - 1 ), Arrays.copyOfRange( childIds, 0, len ) );
        Object[] rightVals = copyRange( len, childIds.length - 1 );
        result.removedNode = new BranchNode( engine(), rightVals, Arrays.copyOfRange( childIds, len, childIds.length ) );
        // the value between both halves becomes the new value of the parent node
        result.extra = get( len - 1 );
        return result;
    }

}
