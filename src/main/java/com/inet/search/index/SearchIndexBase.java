/*
 * Turns raw values of one tag into index keys and passes them to the subclass's insert and remove.
 * String, ID and StringMap values are split by the tag's tokenizer, empty tokens are skipped, ID
 * and StringMap tokens are used unchanged and String tokens are cut to 100 characters and
 * lowercased. Other types go in as one Comparable. After each add, update or remove that gets past
 * the null and equality checks, every listener registered through addListener is marked dirty. It
 * also builds and caches a lowercase token index over a tag's map data for subclass searches.
 */
package com.inet.search.index;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * The base implementation that provides the core functions for the index sub classes.
 *
 */
abstract class SearchIndexBase<ID>
{
    /**
     * Cache of token indexes built from the map data of the tags.
     */
    private static final Map<Map<? extends Object, String>, SortedArrayIndex> indexCache = new WeakHashMap<>();

    private final SearchTag tag;

    /**
     * Created lazily on the first addListener call; null means nobody listens.
     */
    private CopyOnWriteArrayList<SearchResultListener<ID>> resultListeners;

    SearchIndexBase(SearchTag tag)
    {
        this.tag = tag;
    }

    abstract boolean needsRebuild();

    String getTag()
    {
        return this.tag.getTag();
    }

    @Nonnull
    SearchDataType getDataType()
    {
        return tag.getDataType();
    }

    /**
     * Builds, or reuses from the static cache, a leaf index mapping each normalized token of a map
     * value to that entry's key. The cache is keyed by the map in a WeakHashMap, so equal maps
     * share one index and an entry goes away once its map is no longer referenced. All tokens are
     * normalized here whatever the tag's data type.
     */
    SortedValueNode buildTokenIndex()
    {
        synchronized( indexCache )
        {
            Map<? extends Object, String> mapData = tag.getMapData();
            SortedArrayIndex node = indexCache.get( mapData );
            if( node == null )
            {
                SearchTokenizer tokenizer = new TextSearchTokenizer();
                node = new SortedArrayIndex();
                for( Map.Entry<? extends Object, String> entry : mapData.entrySet() )
                {
                    Comparable<?> globalId = (Comparable<?>)entry.getKey();
                    for( String token : tokenizer.tokens( entry.getValue(), 3 ) )
                    {
                        if( token.length() > 0 )
                        {
                            node.insert( globalId, normalizeKey( token ) );
                        }
                    }
                }
                indexCache.put( mapData, node );
            }
            return node;
        }
    }

    /**
     * Converts a token into an index key. For IDs and string maps the token is used unchanged, else it is normalized.
     * 
     * @param token the token
     * @return the key
     */
    @Nonnull
    private Comparable<?> toToken( String token )
    {
        switch( tag.getDataType() )
        {
        case ID:
        case StringMap:
            return token;
        default:
            return normalizeKey( token );
        }
    }

    /**
     * Truncates the token to 100 characters and converts it to lowercase.
     */
    @Nonnull
    private Comparable<?> normalizeKey( String token )
    {
        // A 150-character token keeps its first 100 characters and is then lowercased.
        final int limit = 100;
        if( token.length() > limit )
        {
            token = token.substring( 0, limit );
        }
        return token.toLowerCase();
    }

    /**
     * A null value is ignored and does not notify listeners.
     */
    void addValue( ID id, Object value )
    {
        if( value == null )
        {
            return;
        }

        switch( tag.getDataType() )
        {
        case StringMap:
        case ID:
        case String:
            for( String token : tag.getTokenizer().tokens( value, 3 ) )
            {
                if( token.length() > 0 )
                {
                    insert( id, toToken( token ) );
                }
            }
            break;
        default:
            insert( id, (Comparable<?>)value );
        }
        notifyListeners();
    }

    /**
     * Equal values are skipped and a null on either side becomes a plain add or remove. For token
     * types only the difference is applied: old tokens {a, b} and new tokens {b, c} remove a and
     * insert c while b stays. Other types remove the old value and insert the new one.
     */
    void updateValue( ID id, Object oldValue, Object newValue )
    {
        if( Objects.equals( oldValue, newValue ) )
        {
            return;
        }
        if( oldValue == null )
        {
            addValue( id, newValue );
            return;
        }
        if( newValue == null )
        {
            removeValue( id, oldValue );
            return;
        }
        switch( tag.getDataType() )
        {
        case ID:
        case StringMap:
        case String:
            Set<String> oldset = tag.getTokenizer().tokens( oldValue, 3 );
            Set<String> newset = newValue == null ? Collections.emptySet() : tag.getTokenizer().tokens( newValue, 3 );

            for( String token : oldset )
            {
                if( !newset.contains( token ) )
                {
                    remove( id, toToken( token ) ); // remove tokens not contained in new value
                }
            }
            for( String token : newset )
            {
                if( !oldset.contains( token ) )
                {
                    insert( id, toToken( token ) ); // add new tokens not contained in old value
                }
            }
            break;
        default:
            remove( id, (Comparable<?>)oldValue );
            insert( id, (Comparable<?>)newValue );
        }
        notifyListeners();
    }

    abstract void insert( ID id, @Nonnull Comparable<?> value );

    abstract void remove( ID id, @Nonnull Comparable<?> value );

    abstract void search( @Nonnull Object data, SearchCondition.SearchTermOperator op, SnapshotContainer<ID, ?> container );

    abstract void applyContainer( SnapshotContainer<ID, ?> container );

    void removeValue( ID id, Object value )
    {
        if( value == null )
        {
            return;
        }
        switch( tag.getDataType() )
        {
        case StringMap:
        case ID:
        case String:
            for( String token : tag.getTokenizer().tokens( value, 3 ) )
            {
                if( token.length() > 0 )
                {
                    remove( id, toToken( token ) );
                }
            }
            break;
        default:
            remove( id, (Comparable<?>)value );
        }
        notifyListeners();
    }

    abstract void saveMetadata();

    abstract Object first();

    abstract Object last();

    @Nonnull
    abstract Iterator<Object> iterate( boolean asc, boolean forward, Comparable<?> start );

    /**
     * true adds and false removes the listener; adding the same listener twice puts it in the list
     * twice.
     */
    void addListener( SearchResultListener<ID> listener, boolean listen )
    {
        synchronized( this )
        {
            if( resultListeners == null )
            {
                resultListeners = new CopyOnWriteArrayList<>();
            }
            if( listen )
            {
                resultListeners.add( listener );
            }
            else
            {
                resultListeners.remove( listener );
            }
        }
    }

    /**
     * Runs after each value change, so these listeners hear about any change to the tag, not just
     * to particular values.
     */
    private void notifyListeners()
    {
        if( resultListeners != null )
        {
            for( SearchResultListener<ID> l : resultListeners )
            {
                l.markDirty();
            }
        }
    }

    abstract void updateListener( Object key, SearchCondition.SearchTermOperator op, SearchResultListener<ID> listener, boolean add );
}
