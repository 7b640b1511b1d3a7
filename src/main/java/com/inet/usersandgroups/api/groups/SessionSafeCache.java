package com.inet.usersandgroups.api.groups;

import com.inet.thread.SessionLocal;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Cache with a global map and a session local map. Values read from the global map are also kept in the session local
 * map, so a session keeps seeing them even if they are removed from the global map by another session.
 *
 * @param <K> the key
 * @param <V> the value
 */
public class SessionSafeCache<K, V>
{

  private final SessionLocal<Map<K, V>> sessionLocal = new SessionLocal<>();

  private final Map<K, V> globalMap = new HashMap<K, V>();

  private int modificationCount;

  /**
   * A session-local hit wins over the global map. A value found only in the global map is copied
   * into the session map, so this session keeps seeing it after another session removes it. Stored
   * null values count as absent.
   */
  public V get( Object key )
  {
    Map<K, V> sessionMap = getSessionMap();
    V value = sessionMap.get( key );
    if( value != null )
    {
      return value;
    }
    value = globalMap.get( key );
    if( value != null )
    {
      sessionMap.put( (K)key, value );
    }
    return value;
  }

  public V getFromGlobalMap( Object key )
  {
    return globalMap.get( key );
  }

  @Nonnull
  private Map<K, V> getSessionMap()
  {
    // The session map is created on first use and kept for later calls in the same session.
    Map<K, V> map = sessionLocal.get();
    if( map == null )
    {
      map = new HashMap<K, V>();
      sessionLocal.set( map );
    }
    return map;
  }

  public V put( K key, V value )
  {
    // Counts calls, not changes: a put of an equal value or a remove of a missing key still
    // increments it. clear does not increment it.
    modificationCount++;
    getSessionMap().put( key, value );
    return globalMap.put( key, value );
  }

  public V remove( Object key )
  {
    modificationCount++;
    // Reads the session map without creating one. Other sessions' maps keep their copy of the
    // value.
    Map<K, V> sessionMap = sessionLocal.get();
    if( sessionMap != null )
    {
      sessionMap.remove( key );
    }
    return globalMap.remove( key );
  }

  public Set<K> keySetFromGlobalMap()
  {
    // A read-only live view, so it reflects later puts and removes on the global map.
    return Collections.unmodifiableSet( globalMap.keySet() );
  }

  public Collection<V> valuesFromGlobalMap()
  {
    return Collections.unmodifiableCollection( globalMap.values() );
  }

  public Set<Map.Entry<K, V>> entrySetFromGlobalMap()
  {
    return Collections.unmodifiableSet( globalMap.entrySet() );
  }

  /**
   * @return the number of modification calls since creation
   */
  public int getModificationCount()
  {
    return modificationCount;
  }

  /**
   * Clear cache for all threads
   */
  public void clear()
  {
    globalMap.clear();
    sessionLocal.clearInAllThreads();
  }

}
