package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.DataMapEntry;
import com.inet.cache.MemorySize;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An Entry for the ExternalDataMap that holds the value in memory or as
 * externalized data.
 * 
 * @param <K> type of the key
 * @param <V> type of the value
 */
public class ExternalDataMapEntry<K,V> implements DataMapEntry<K,V> {

  /**
   * the given identifier of this data object,
   */
  private final K key;

  /**
   * the value if it is currently in memory
   */
  private V value;

  /**
   * the map this entry belongs to
   */
  @Nonnull
  private final ExternalDataMap<K,V> owner;

  /**
   * the externalized data, if this is null the value is not swapped out
   */
  private ExternalData<K,V> data;

  /**
   * Absolute expiry time in milliseconds. Long.MAX_VALUE means the entry never expires, and every
   * timing method checks for that value first.
   */
  private long expiresAt;

  /**
   * Previous entry in the linked list
   */
  private ExternalDataMapEntry<K,V> prev = this;

  /**
   * current head of the linked list
   */
  private ExternalDataMapEntry<K,V> head = null;

  /**
   * Next entry in the linked list
   */
  private ExternalDataMapEntry<K,V> next = this;

  /**
   * Builds an entry with no key, value, data or owner and no timeout. hashCode and isPermanent
   * dereference the key and owner, so they cannot be used on it.
   */
  ExternalDataMapEntry() {
    this( null, null, null, null, 0 );
  }

  /**
   * Constructs a new entry for the given <tt>key</tt> holding
   * <tt>value</tt>.
   * 
   * @param key key of the entry
   * @param value value of the entry
   * @param map the map this entry belongs to
   * @param timeout timeout in seconds after this entry is marked invalid, if 0
   *          there will be no timeout
   */
  public ExternalDataMapEntry( @Nonnull K key, @Nonnull V value, @Nonnull ExternalDataMap<K,V> map, int timeout ) {
    // The private constructor must run first, so the null checks come after the fields are set. A
    // failed check still keeps the entry from being returned.
    this( key, value, null, map, timeout );
    if( key == null ) {
      throw new NullPointerException( "key is null for value: " + value );
    }
    if( value == null ) {
      throw new NullPointerException( "value is null for key: " + key );
    }
  }

  /**
   * Constructs a new entry for the given <tt>key</tt> holding
   * <tt>value</tt>.
   * 
   * @param key key of the entry
   * @param data externalized data
   * @param map the map this entry belongs to
   * @param timeout timeout in seconds after this entry is marked invalid, if 0
   *          there will be no timeout
   */
  public ExternalDataMapEntry( @Nonnull K key, @Nonnull ExternalData<K,V> data, @Nonnull ExternalDataMap<K,V> map,
                               int timeout ) {
    this( key, null, data, map, timeout );
    if( key == null ) {
      throw new NullPointerException( "key is null" );
    }
    if( data == null ) {
      throw new NullPointerException( "data is null for key: " + key );
    }
  }

  /**
   * * Constructs a new entry for the given <tt>key</tt> holding
   * <tt>value</tt> or <tt>ExternalData</tt>
   * 
   * @param key key of the entry
   * @param value value of the entry
   * @param data externalized data
   * @param map the map this entry belongs to
   * @param timeout timeout in seconds after this entry is marked invalid, if 0
   *          there will be no timeout
   */
  private ExternalDataMapEntry( K key, V value, ExternalData<K,V> data, ExternalDataMap<K,V> map, int timeout ) {
    this.key = key;
    this.value = value;
    this.data = data;
    this.owner = map;
    // A timeout of 0 or less stores Long.MAX_VALUE, which means no expiry. Otherwise the timeout
    // is in seconds: 30 at now = 1,000,000 gives 1,030,000.
    if( timeout <= 0 ) {
      this.expiresAt = Long.MAX_VALUE;
    } else {
      this.expiresAt = System.currentTimeMillis() + timeout * 1000;
    }
  }

  @Override
  public K getKey() {
    return key;
  }

  @Override
  public V getValue() {
    // The unlocked read is the fast path for a value that is already in memory. A null value means
    // the value is either swapped out or released.
    V v = this.value;
    if( v == null ) {
      synchronized( this ) {
        // Only externalized data can be loaded. With no data, the entry is released or empty and
        // null is returned.
        if( data != null ) {
          v = this.value = data.load( this );
          // The reloaded value is registered again, so the observer can swap it out later.
          MemoryObserver.add( this );
        } else {
          return null;
        }
      }
    }
    return v;
  }

  /**
   * Returns the value of the mapping if it is loaded
   * 
   * @return the value or null
   */
  @Nullable
  V peekValue() {
    return this.value;
  }

  /**
   * Gives an estimate in bytes. A String counts 2 bytes per char ("abc" gives 6), a byte[] counts
   * its length, and a value of any other type counts a fixed 10000.
   */
  public long getMemorySize() {
    V v = this.value;
    if( v == null ) {
      return 0;
    }
    if( v instanceof MemorySize ) {
      return ((MemorySize)v).getSizeInMemory();
    } else if( v instanceof byte[] ) {
      return ((byte[])v).length;
    } else if( v instanceof String ) {
      return ((String)v).length() * 2;
    }
    return 10000; // 10kb
  }

  @Override
  public V setValue( V v ) {
    // Null is rejected because a null value is what marks an entry as swapped out or released.
    if( v == null ) {
      throw new NullPointerException( "value is null for key: " + key );
    }
    V oldValue;
    synchronized( this ) {
      oldValue = this.value;
      this.value = v;
      // The external copy now holds the old value. It is deleted and data is cleared, so getValue
      // cannot reload the old value and swapOut writes the new one.
      if( data != null ) {
        data.delete(); // the stored old value is replaced
      }
      data = null; // no swap
    }
    return oldValue;
  }

  /**
   * Writes an external copy but keeps the value in memory. The check is repeated under the lock so
   * only one copy is written.
   */
  void loadData() throws Exception {
    if( data == null && value != null ) {
      synchronized( this ) {
        if( data == null && value != null ) {
          data = owner.toExternalData( key, value );
        }
      }
    }
  }

  /**
   * Unload the data object, free the memory and write them to the external
   * source
   * 
   * @return the written size
   */
  long swapOut() throws Exception {
    // Swapping out is two steps: make sure an external copy exists, then drop the in-memory value.
    // Returns the number of bytes written, or 0 if nothing was freed.
    if( value == null ) {
      return 0;
    }
    ExternalData<K,V> d = data; //use copy for avoiding lock
    if( d == null ) {
      synchronized( this ) {
        d = data;
        if( d == null && value != null ) {
          data = d = owner.toExternalData( key, value );
        }
      }
    }
    if( d == null ) {
      return 0; // nothing was written
    }
    synchronized( this ) {
      // A setValue between the two steps clears data. The identity check then leaves the new value
      // in memory instead of dropping it.
      if( data != d ) {
        return 0; // the value was replaced in the meantime
      }
      value = null;
    }
    return d.getSize();
  }

  /**
   * the externalized size of the Data
   * 
   * @return the size
   */
  long getSwapSize() {
    ExternalData<K,V> d = data;
    if( d == null ) {
      return 0;
    }
    return d.getSize();
  }

  /**
   * Unregisters from the observer, then clears both value and data. Afterwards isReleased is true.
   * With deleteData false, the external copy is left in place.
   */
  void release( boolean deleteData ) {
    MemoryObserver.remove( this );
    synchronized( this ) {
      if( data != null && deleteData ) {
        this.data.delete();
      }
      data = null;
      value = null;
    }
  }

  boolean isReleased() {
    return data == null && value == null;
  }

  /**
   * @return true if this entry has no timeout and its map uses memory as
   *         storage
   */
  boolean isPermanent() {
    return expiresAt == Long.MAX_VALUE && owner.usesMemoryFactory();
  }

  /**
   * check if this entry is expired at the given time
   * 
   * @param milliSeconds the time in milliseconds
   * @return true if this entry will be expired at the given time
   */
  boolean isExpiredAt( long milliSeconds ) {
    // The comparison is strict: an entry whose expiresAt equals the given time is not yet expired.
    return expiresAt != Long.MAX_VALUE && expiresAt < milliSeconds;
  }

  /**
   * Timer expired?
   * 
   * @return true if expired
   */
  public boolean isExpired() {
    return expiresAt == Long.MAX_VALUE ? false : expiresAt < System.currentTimeMillis();
  }

  /**
   * An entry without a timeout keeps having none. The timeout is in seconds and counts from now.
   */
  public void resetExpired( int timeout ) {
    if( expiresAt == Long.MAX_VALUE ) {
      return;
    }
    expiresAt = System.currentTimeMillis() + timeout * 1000;
  }

  /**
   * Timer expired? Restarts the experation timer!
   * 
   * @return true if expired
   */
  public boolean isExpired( int timeout ) {
    // Sliding expiry: an entry that has not expired gets its deadline moved to now plus timeout,
    // while an expired entry stays expired.
    if( expiresAt == Long.MAX_VALUE ) {
      return false;
    }
    long now = System.currentTimeMillis();
    if( expiresAt < now ) {
      return true;
    }
    expiresAt = now + timeout * 1000;
    return false;
  }

  @Override
  public long timeout() {
    return expiresAt;
  }

  @Nonnull
  CacheStrategy getCacheStrategy() {
    return owner.getStrategy();
  }

  ExternalDataMap<K,V> getMap() {
    return owner;
  }

  // ----------------------------------------------------------------------
  // linked list handling
  // ----------------------------------------------------------------------

  boolean unlink() {
    // An entry that is not in a list points to itself both ways. This is how unlink and addBefore
    // tell whether it is linked.
    if( next == this && prev == this ) {
      return false;
    }
    prev.next = next;
    next.prev = prev;
    next = prev = this;//the unlinked element is a short loop to itself
    // Clearing head makes isHead stop matching the list the entry just left.
    head = null;
    return true;
  }

  boolean isHead( ExternalDataMapEntry<K,V> entry ) {
    return head == entry;
  }

  /**
   * Inserts this entry just before listHead, which is the tail of the circular list. It fails only
   * if the entry is still linked on both sides.
   */
  void addBefore( ExternalDataMapEntry<K,V> listHead ) throws IllegalStateException {
    if( next != this && prev != this ) {
      throw new IllegalStateException( "Duplicate addBefore" );
    }
    head = listHead;
    next = listHead;
    prev = listHead.prev;

    // next and prev must be set before the neighbours are patched, because both patches go through
    // them.
    prev.next = this;
    next.prev = this;
  }

  ExternalDataMapEntry<K,V> getNext() {
    return next;
  }

  /**
   * the hash code depends only on the key
   */
  @Override
  public int hashCode() {
    return key.hashCode();
  }
}
