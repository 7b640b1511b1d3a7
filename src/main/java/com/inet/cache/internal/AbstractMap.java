package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.StoreMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 
 * Most of the methods of this class delegate to backing ExternalDataMap.
 * 
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public abstract class AbstractMap<K,V> implements StoreMap<K,V> {

  /**
   * factory to replace every incoming object
   */
  @Nonnull
  private final ExternalDataWriterFactory<K,V> factory;

  /**
   * actual key to object map
   */
  @Nonnull
  private final ExternalDataMap<K,V> dataMap;

  /**
   * @param factory the factory used to externalize the values
   * @param strategy the cache strategy of this map
   */
  protected AbstractMap( @Nonnull ExternalDataWriterFactory<K,V> factory, @Nonnull CacheStrategy strategy ) {
    this.factory = factory;
    // The map is built before attach, so the factory receives a fully constructed map. Attach is
    // called exactly once per map.
    this.dataMap = new ExternalDataMap<>( factory, strategy );
    // The factory is shared: the map externalizes values through it, and the factory may hold the
    // map after attach.
    factory.attach( dataMap );
  }

  @Override
  public void swapAll() throws Exception {
    dataMap.swapAll();
  }

  @Override
  public void setTimeout( int seconds, boolean startTimerOnAccess ) {
    dataMap.setTimeout( seconds, startTimerOnAccess );
  }

  @Override
  @Nonnull
  public CacheStrategy getStrategy() {
    return dataMap.getStrategy();
  }

  @Override
  public int size() {
    return dataMap.size();
  }

  @Override
  public boolean isEmpty() {
    return dataMap.isEmpty();
  }

  @Override
  public boolean containsKey( Object key ) {
    return dataMap.containsKey( key );
  }

  @Override
  public boolean containsValue( Object value ) {
    return dataMap.containsValue( value );
  }

  @Override
  public V get( Object key ) {
    return dataMap.get( key );
  }

  @Nullable
  @Override
  public V getIfInMemeory( Object key ) {
    // Delegates to peekValue. There is no expiry check and no use mark, so this lookup does not
    // change eviction or timeout state.
    return this.dataMap.getIfInMemeory( key );
  }

  @Override
  public long getSwapSize() {
    return dataMap.getSwapSize();
  }

  @Override
  public long getSwapSize( Object key ) {
    return dataMap.getSwapSize( key );
  }

  @Override
  public V put( K key, V value ) {
    return dataMap.put( key, value );
  }

  /**
   * Stores already externalized data as is. Unlike put, this does not pass the value through the
   * factory and does not register the entry with MemoryObserver.
   */
  public void putExternalData( K key, ExternalData<K,V> external ) {
    dataMap.putExternalData( key, external );
  }

  @Override
  public V remove( Object key ) {
    return dataMap.remove( key );
  }

  @Override
  public void putAll( Map<? extends K,? extends V> m ) {
    dataMap.putAll( m );
  }

  @Override
  public void clear() {
    dataMap.clear();
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void finalize() throws Throwable {
    // on finalize the object has completly died and all internal data should be
    // released
    dataMap.clear();
    // While onFinalize runs, the thread count is raised, so callers of blockOnLowMemory keep
    // waiting until it ends. The finally block lowers the count even if onFinalize throws, so
    // those waiters can resume.
    MemoryObserver.thresholds.incThreadCount();
    try {
      factory.onFinalize();
    } finally {
      MemoryObserver.thresholds.decThreadCount();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<K> keySet() {
    return dataMap.keySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<V> values() {
    return dataMap.values();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Map.Entry<K,V>> entrySet() {
    return dataMap.entrySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addTimeoutListener( CacheTimeoutListener<K,V> listener ) {
    dataMap.addTimeoutListener( listener );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetTimeout( K key ) {
    dataMap.resetTimeout( key );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long timeout( K key ) {
    return dataMap.timeout( key );
  }

  @Override
  public long getMemorySize() {
    return dataMap.getMemorySize();
  }
}
