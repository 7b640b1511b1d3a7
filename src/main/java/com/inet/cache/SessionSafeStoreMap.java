/*
 * Combines a shared StoreMap with a per-session HashMap held in a SessionLocal, so each session
 * keeps the values it has written or read. Reads check the session map first and copy base-map
 * hits into it. Writes and removals go to both maps. Size, containsValue and the key, value and
 * entry views report only the base map. Timeout, swap and memory queries are forwarded unchanged
 * to the base map.
 */
package com.inet.cache;

import com.inet.thread.SessionLocal;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A special {@link StoreMap} that split the insert/remove data directly to one
 * base map and one temporary session local map.
 *
 * @param <K> key
 * @param <V> value
 */
public class SessionSafeStoreMap<K, V> extends AbstractMap<K, V> implements StoreMap<K, V>
{

    /**
     * Filled lazily per session by getLocalMap.
     */
    private final SessionLocal<Map<K, V>> threadLocalMap = new SessionLocal<>();

    @Nonnull
    private final StoreMap<K, V> baseMap;

    /**
     * The constructor which use a new MemoryStoreMap as base map.
     */
    public SessionSafeStoreMap()
    {
        this( new MemoryStoreMap<>() );
    }

    /**
     * The constructor which use the given map as base map.
     */
    public SessionSafeStoreMap( StoreMap<K, V> baseMap )
    {
        Objects.requireNonNull( baseMap );
        this.baseMap = baseMap;
    }

    @Nonnull
    public StoreMap<K, V> getBaseMap()
    {
        return baseMap;
    }

    @Override
    public V get( Object key )
    {
        Map<K, V> localMap = getLocalMap();
        // A null value counts as absent, so a key mapped to null in the session map falls through
        // to the base map.
        V localValue = localMap.get( key );
        // A value seen once in this session keeps being served from the session map even after the
        // base map drops it.
        if( localValue != null )
        {
            return localValue;
        }

        V globalValue = baseMap.get( key );
        if( globalValue != null )
        {
            // The unchecked cast assumes the lookup key is of type K. The copy lets later reads in
            // this session skip the base map.
            localMap.put( (K)key, globalValue );
        }
        return globalValue;
    }

    @Nonnull
    private Map<K, V> getLocalMap()
    {
        Map<K, V> localMap = threadLocalMap.get();
        if( localMap == null )
        {
            localMap = new HashMap<>();
            threadLocalMap.set( localMap );
        }
        return localMap;
    }

    @Override
    public V put( K key, V value )
    {
        // Written to the session map first, then to the base map. The returned previous value
        // comes only from the base map.
        getLocalMap().put( key, value );
        return baseMap.put( key, value );
    }

    @Override
    public V remove( Object key )
    {
        // Uses get rather than getLocalMap, so a remove never creates an empty session map.
        Map<K, V> localMap = threadLocalMap.get();
        if( localMap != null )
        {
            localMap.remove( key );
        }
        return baseMap.remove( key );
    }

    @Override
    public int size()
    {
        // Counts only base-map entries, while isEmpty and containsKey also consult the session
        // map.
        return baseMap.size();
    }

    @Override
    public boolean isEmpty()
    {
        return baseMap.isEmpty() && getLocalMap().isEmpty();
    }

    @Override
    public boolean containsKey( Object key )
    {
        // A key found only in this session's map, for example one the base map has since dropped,
        // still counts as contained.
        return baseMap.containsKey( key ) || getLocalMap().containsKey( key );
    }

    @Override
    public boolean containsValue( Object value )
    {
        return baseMap.containsValue( value );
    }

    @Override
    public void clear()
    {
        baseMap.clear();
        // Clearing only the base map would leave copies in other sessions' maps that get would
        // keep returning. clearInAllThreads drops them.
        threadLocalMap.clearInAllThreads();
    }

    @Override
    public Set<K> keySet()
    {
        return baseMap.keySet();
    }

    @Override
    public Collection<V> values()
    {
        return baseMap.values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return baseMap.entrySet();
    }

    // Those methods call the base map.

    @Override
    public void setTimeout( int timeout, boolean restartTimeoutAfterUse )
    {
        baseMap.setTimeout( timeout, restartTimeoutAfterUse );
    }

    @Override
    @Nonnull
    public CacheStrategy getStrategy()
    {
        return baseMap.getStrategy();
    }

    @Override
    @Nullable
    public V getIfInMemeory( K key )
    {
        return baseMap.getIfInMemeory( key );
    }

    @Override
    public long getSwapSize()
    {
        return baseMap.getSwapSize();
    }

    @Override
    public long getSwapSize( K key )
    {
        return baseMap.getSwapSize( key );
    }

    @Override
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener )
    {
        baseMap.addTimeoutListener( listener );
    }

    @Override
    public void resetTimeout( K key )
    {
        baseMap.resetTimeout( key );
    }

    @Override
    public long timeout( K key )
    {
        return baseMap.timeout( key );
    }

    @Override
    public long getMemorySize()
    {
        return baseMap.getMemorySize();
    }

    @Override
    public void swapAll() throws Exception
    {
        baseMap.swapAll();
    }

}
