package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map whose values can be swapped out of the memory to an external storage and that can remove its entries after a
 * timeout.
 *
 * @param <K> key
 * @param <V> value
 */
@InternalApi
public interface StoreMap<K, V> extends Map<K, V>
{
    /**
     * Sets the timeout of the entries. An entry that was not used for the given time is removed and the
     * {@link CacheTimeoutListener}s are informed.
     *
     * @param seconds the timeout in seconds, 0 for no timeout
     * @param restartTimeoutAfterUse true, if the timeout starts again on every access of the entry; false, if it
     *            starts on put only
     */
    public void setTimeout( int seconds, boolean restartTimeoutAfterUse );

    /**
     * Returns the strategy of this map.
     *
     * @return the strategy
     */
    @Nonnull
    public CacheStrategy getStrategy();

    /**
     * Returns the value of the key only if it is currently in memory. A swapped out value is not loaded.
     *
     * @param key the key
     * @return the value or null if there is none or it is swapped out
     */
    @Nullable
    public V getIfInMemeory( K key );

    /**
     * Returns the size of all values that are written to the external storage.
     *
     * @return the size in bytes
     */
    public long getSwapSize();

    /**
     * Returns the size of the value of the key in the external storage.
     *
     * @param key the key
     * @return the size in bytes, 0 if the value was not written
     */
    public long getSwapSize( K key );

    /**
     * Adds a listener that is informed when an entry expires.
     *
     * @param listener the listener
     */
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener );

    /**
     * Starts the timeout of the entry again. If it is already expired then it is removed.
     *
     * @param key the key
     */
    public void resetTimeout( K key );

    /**
     * Returns the time at which the entry of the key expires.
     *
     * @param key the key
     * @return the time in milliseconds, {@link Long#MAX_VALUE} if there is no such entry or it has no timeout
     */
    public long timeout( K key );

    /**
     * Returns the estimated memory size of all values that are currently in memory.
     *
     * @return the size in bytes
     */
    public long getMemorySize();

    /**
     * Writes all values to the external storage and releases them from the memory.
     *
     * @throws Exception if writing fails
     */
    public void swapAll() throws Exception;
}
