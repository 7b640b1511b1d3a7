package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.StoreMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Map implementation that can swap its values to an external storage. The
 * external data map manages the swap-in and swap-out.
 * 
 * @param <K> the key type
 * @param <V> the type of the stored values
 */

public class ExternalDataMap<K,V> implements StoreMap<K,V> {

  /**
   * if externalising is required then this factory is used
   */
  @Nonnull
  private final ExternalDataWriterFactory<K,V> factory;

  /**
   * timeout in seconds for cache entries, 0 is no timeout
   */
  private int timeoutSeconds;

  /**
   * Only true when the timeout is greater than 0; see setTimeout.
   */
  private boolean restartTimeoutAfterUse;

  @Nonnull
  private final CacheStrategy strategy;

  /**
   * List of all Entries in this Map
   */
  private Map<K,ExternalDataMapEntry<K,V>> entries = new ConcurrentHashMap<>();

  /**
   * Created lazily on the first listener. Null means no listener is registered.
   */
  private Set<CacheTimeoutListener<K,V>> timeoutListeners;

  /**
   * Cached keyset view.
   */
  private Set<K> keySetView;

  /**
   * Cached entryset view.
   */
  private Set<Map.Entry<K,V>> entrySetView;

  /**
   * 
   * @param factory the factory used to externalize the values
   * @param strategy the cache strategy of this map
   */
  ExternalDataMap( @Nonnull ExternalDataWriterFactory<K,V> factory, @Nonnull CacheStrategy strategy ) {
    this.factory = factory;
    this.strategy = strategy;
  }

  /**
   * @see com.inet.cache.StoreMap#swapAll()
   */
  @Override
  public void swapAll() throws Exception {
    // Walks the live ConcurrentHashMap key set, so entries added or removed meanwhile may or may
    // not be visited. swap removes expired entries instead of swapping them.
    for( K key : entries.keySet() ) {
      swap( key );
    }
  }

  /**
   * Set this cache timeout in seconds
   * 
   * @param seconds after timeout the entry will removed the internal timer is
   *          started on put, on get if start timer
   */
  @Override
  public void setTimeout( int seconds, boolean startTimerOnAccess ) {
    this.timeoutSeconds = seconds;
    // A timer restarted on access makes no sense without a timeout. For example, setTimeout(0,
    // true) leaves the flag false.
    this.restartTimeoutAfterUse = startTimerOnAccess && seconds > 0;
  }

  @Override
  @Nonnull
  public CacheStrategy getStrategy() {
    return strategy;
  }

  /**
   * Check if this is a simple map that uses memory as storage
   * 
   * @return true if the factory is a MemoryExternalDataWriterFactory
   */
  boolean usesMemoryFactory() {
    // Exact class comparison: a subclass of MemoryExternalDataWriterFactory returns false.
    return factory.getClass() == MemoryExternalDataWriterFactory.class;
  }

  /**
   * Gets the external data of an objects
   * 
   * @param key identifier of the object
   * @param value real value of the object
   * @return a save externalData instance
   */
  @Nullable
  ExternalData<K,V> toExternalData( K key, V value ) throws Exception {
    return factory.toExternalData( key, value );
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public boolean containsKey( Object key ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      return false;
    }
    // With restart on use, expiry is checked against the current timeoutSeconds. Otherwise the
    // entry's own check decides. An expired entry is removed and listeners are notified, so this
    // lookup has side effects.
    boolean expired = this.restartTimeoutAfterUse ? e.isExpired( this.timeoutSeconds ) : e.isExpired();
    if( expired ) {
      expireEntry( e );
      return false;
    }
    return true;
  }

  @Override
  public boolean containsValue( Object value ) {
    // Null values are never reported as contained.
    if( value == null ) {
      return false;
    }
    // Reads the value of every entry, so the cost grows linearly with the map size.
    Iterator<Map.Entry<K,V>> iterator = entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry<K,V> entry = iterator.next();
      if( value.equals( entry.getValue() ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  @SuppressWarnings({ "unchecked" })
  public V get( Object key ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      return null;
    }
    boolean expired = this.restartTimeoutAfterUse ? e.isExpired( this.timeoutSeconds ) : e.isExpired();
    if( expired ) {
      expireEntry( e );
      return null;
    }
    V v = e.getValue();

    // Records the access after the value was read successfully; a lookup of a missing or expired
    // key is not recorded.
    MemoryObserver.markUse( e );
    return v;
  }

  @Override
  public V getIfInMemeory( Object key ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      return null;
    }
    return e.peekValue();
  }

  @Override
  @SuppressWarnings("unchecked")
  public V put( K key, V value ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      e = new ExternalDataMapEntry<K,V>( key, value, this, timeoutSeconds );
      entries.put( key, e );
      MemoryObserver.add( e );
      return null;
    }
    // An existing entry is passed to MemoryObserver again on every overwrite.
    MemoryObserver.add( e );
    // For a new key, put returns null; otherwise it returns whatever setValue gives back.
    return e.setValue( value );
  }

  public void putExternalData( K key, ExternalData<K,V> external ) {
    // Replaces any existing mapping for the key directly.
    ExternalDataMapEntry<K,V> e = new ExternalDataMapEntry<K,V>( key, external, this, timeoutSeconds );
    entries.put( key, e );
  }

  /**
   * Swap the value of the given key out to the external storage.
   * 
   * @param key datakey
   * @return size of the swapped data, 0 if nothing was swapped out
   * @exception Exception only if the swap failed
   */
  public long swap( K key ) throws Exception {

    ExternalDataMapEntry<K,V> entry = entries.get( key );
    if( entry == null ) {
      return 0;
    }
    // Uses the entry's own expiry check, whatever restartTimeoutAfterUse is set to.
    if( entry.isExpired() ) {
      expireEntry( entry );
      return 0;
    }
    return entry.swapOut();
  }

  @Override
  public long getSwapSize() {

    long sizeCount = 0;
    for( Entry<K,ExternalDataMapEntry<K,V>> next : entries.entrySet() ) {
      sizeCount += next.getValue().getSwapSize();
    }
    return sizeCount;
  }

  @Override
  public long getSwapSize( Object key ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      return 0;
    }
    return e.getSwapSize();
  }

  @Override
  public V remove( Object key ) {
    ExternalDataMapEntry<K,V> removedEntry = entries.remove( key );
    if( removedEntry != null ) {
      // Release with true is done only for an entry that was actually mapped. The method returns
      // null in both cases.
      removedEntry.release( true );
    }
    return null;
  }

  /**
   * Copy all of the mappings from the specified map to this map.
   */
  @Override
  public void putAll( Map<? extends K,? extends V> m ) {
    Iterator<? extends Map.Entry<? extends K,? extends V>> iterator = m.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry<? extends K,? extends V> entry = iterator.next();
      put( entry.getKey(), entry.getValue() );
    }
  }

  @Override
  public void clear() {
    clearEntries( true );
  }

  void clearEntries( boolean release ) {
    // First every entry is taken out of MemoryObserver, then each is unmapped and released. This
    // way the observer no longer acts on entries that are being released.
    for( Entry<K,ExternalDataMapEntry<K,V>> next : entries.entrySet() ) {
      MemoryObserver.remove( next.getValue() );
    }
    Iterator<Entry<K,ExternalDataMapEntry<K,V>>> iterator = entries.entrySet().iterator();
    while( iterator.hasNext() ) {
      Entry<K,ExternalDataMapEntry<K,V>> next = iterator.next();
      iterator.remove();
      next.getValue().release( release );
    }
    // Also drops mappings added while the loop ran; those are not released.
    entries.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<K> keySet() {
    Set<K> ks;
    // The view is created on the first call and then reused. It holds no state of its own.
    return (ks = keySetView) == null ? (keySetView = new KeySetView()) : ks;
  }

  @Override
  public Collection<V> values() {
    // Values are reached only through entrySet.
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Map.Entry<K,V>> entrySet() {
    Set<Map.Entry<K,V>> es;
    return (es = entrySetView) == null ? (entrySetView = new EntrySetView()) : es;
  }

  @Override
  public void addTimeoutListener( CacheTimeoutListener<K,V> listener ) {
    if( listener == null ) {
      throw new NullPointerException( "listener is null" );
    }
    if( this.timeoutListeners == null ) {
      // A concurrent set, so expireEntry can iterate over listeners while others are being added.
      this.timeoutListeners = ConcurrentHashMap.newKeySet();
    }
    this.timeoutListeners.add( listener );
  }

  void expireEntry( ExternalDataMapEntry<K,V> e ) {
    //remove and call listeners
    K eKey;
    V v;
    boolean released;
    // Key, value and released flag are read and the entry removed under the entry's lock. If
    // another thread already released the entry, the listeners are skipped, so a timeout is
    // reported once at most.
    synchronized( e ) {
      eKey = e.getKey();
      v = e.peekValue();
      released = e.isReleased();
      remove( eKey );
    }
    if( this.timeoutListeners != null && !released ) {
      // Listeners run outside the entry lock.
      for( CacheTimeoutListener<K,V> t : this.timeoutListeners ) {
        try {
          t.timeout( eKey, v );
        } catch( Throwable e2 ) {
          MemoryObserver.logger.error( e2 );
        }
      }
    }
  }

  @Override
  public void resetTimeout( K key ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      return;
    }
    // Always checks against timeoutSeconds, even when restartTimeoutAfterUse is false.
    if( e.isExpired( this.timeoutSeconds ) ) {
      expireEntry( e );
    } else {
      MemoryObserver.markUse( e );
    }
  }

  @Override
  public long timeout( K key ) {
    ExternalDataMapEntry<K,V> e = entries.get( key );
    if( e == null ) {
      // An absent key reports Long.MAX_VALUE.
      return Long.MAX_VALUE;
    }
    return e.timeout();
  }

  @Override
  public long getMemorySize() {

    long sizeCount = 0;
    for( Entry<K,ExternalDataMapEntry<K,V>> next : entries.entrySet() ) {
      sizeCount += next.getValue().getMemorySize();
    }
    return sizeCount;
  }

  /**
   * Key set view backed by this map.
   */
  private class KeySetView extends AbstractSet<K> {
    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<K> iterator() {
      return new KeySetIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clear() {
      ExternalDataMap.this.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains( Object o ) {
      return containsKey( o );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean remove( Object o ) {
      // Checked first so that an expired key counts as absent; the check also expires it.
      boolean contains = ExternalDataMap.this.containsKey( o );
      ExternalDataMap.this.remove( o );
      return contains;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
      return ExternalDataMap.this.size();
    }

    /**
     * Local iterator to avoid exceptions from the backing map.
     */
    private class KeySetIterator implements Iterator<K> {

      private final Iterator<K> backing;

      /**
       * Last value the iterator served up, used for removals from within the
       * base map.
       */

      private K lastServedValue;

      {
        // Iterates a snapshot of the keys, so changes to the map during iteration have no effect
        // on it. remove works through lastServedValue.
        backing = new HashSet<K>( entries.keySet() ).iterator();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean hasNext() {
        return backing.hasNext();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public K next() {
        lastServedValue = backing.next();
        return lastServedValue;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void remove() {
        ExternalDataMap.this.remove( lastServedValue );
        backing.remove();
      }
    }
  };

  /**
   * Entry set view backed by this map.
   * 
   * we are based on an underlying ConcurrentHashMap so this class has a special
   * local implement of an iterator.
   */
  private class EntrySetView extends AbstractSet<Map.Entry<K,V>> {
    @Override
    public Iterator<Map.Entry<K,V>> iterator() {
      return new EntrySetIterator();
    }

    @Override
    public void clear() {
      ExternalDataMap.this.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains( Object o ) {
      // Matches against the stored ExternalDataMapEntry objects, not against keys or values.
      return entries.values().contains( o );
    }

    @Override
    public int size() {
      return ExternalDataMap.this.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove( Object o ) {
      // Only entry objects can be removed. The entry is released even if its key is no longer
      // mapped; true is returned only when a mapping was removed.
      if( o instanceof ExternalDataMapEntry ) {
        ExternalDataMapEntry<K,V> mapEntry = (ExternalDataMapEntry<K,V>)o;
        mapEntry.release( true );
        return ExternalDataMap.this.entries.remove( mapEntry.getKey() ) != null;
      }
      return false;
    }

    /**
     * Local iterator to avoid exceptions from the backing map.
     */
    private class EntrySetIterator implements Iterator<Map.Entry<K,V>> {

      private final Iterator<ExternalDataMapEntry<K,V>> backing;

      /**
       * Last entry the iterator served up, used for removals from within the
       * base map.
       */
      private ExternalDataMapEntry<K,V> lastServedValue;

      {
        // iterate over a copy of the entries
        Set<ExternalDataMapEntry<K,V>> copy = new HashSet<>();
        // The snapshot holds the live entry objects, so entries served by next are the stored
        // entries, not copies.
        Iterator<Entry<K,ExternalDataMapEntry<K,V>>> iterator = ExternalDataMap.this.entries.entrySet().iterator();
        while( iterator.hasNext() ) {
          copy.add( iterator.next().getValue() );
        }
        this.backing = copy.iterator();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean hasNext() {
        return backing.hasNext();
      }

      public Map.Entry<K,V> nextEntry() {
        lastServedValue = backing.next();
        return lastServedValue;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void remove() {
        ExternalDataMap.this.remove( lastServedValue.getKey() );
        backing.remove();
      }

      @Override
      public Map.Entry<K,V> next() {
        return nextEntry();
      }
    }
  };

}
