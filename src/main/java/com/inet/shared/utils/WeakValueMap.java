package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Map that stores its values using Weak References. Once values are no longer referenced outside the map other than
 * the weak reference the map removes them.
 * 
 * The keys of this map should be Strings or objects that have overwritten the hashCode and equals methods.
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
@InternalApi
public class WeakValueMap<K,V> extends AbstractMap<K,V>
{
    /**
     * Receives each KeyedWeakReference once its value is collected; expungeStaleEntries then
     * removes the matching mappings.
     */
    private final ReferenceQueue<KeyedWeakReference<K,V>> queue = new ReferenceQueue<>();
    private final Map<K, KeyedWeakReference<K,V>> backingMap;
    private Set<Entry<K, V>> entrySetView;

    /**
     * Creates a new instance of the map backed by given map.
     *
     * @param backingMap a empty map to back this wrapper. 
     */
    public WeakValueMap( Map backingMap )
    {
        // Every value in the backing map must be a KeyedWeakReference, which is why an already
        // filled map is rejected.
        this.backingMap = backingMap; 
        if(backingMap.size() > 0)
        {
            throw new IllegalArgumentException("Initial map must be empty");
        }
    }

    /**
     * Creates a new instance of the map backed by a map created by the given
     * supplier.
     *
     * @param map a supplier that provides the kind of map you want to back this
     * wrapper. This map must be empty initially.
     */
    public WeakValueMap( Supplier<Map> map )
    {
        this( map.get() );
    }

    @SuppressWarnings( "unchecked" )
    private void expungeStaleEntries()
    {
        KeyedWeakReference<K,V> stale;
        // Drains the whole queue. Only put, size and the entry set's iterator and size call this;
        // get and remove leave stale entries in place.
        while( ( stale = (KeyedWeakReference)queue.poll() ) != null )
        {
            // check for equality via == here
            // any equality that might be overriden isn't really valid.
            // The key could meanwhile be mapped (via put(), for example) to a new reference we want to keep.
            if( stale == backingMap.get( stale.key ) )
            {
                backingMap.remove( stale.key );
            }
        }
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        Set<Entry<K, V>> entries;
        if(entrySetView == null) 
        {
            // Created on the first call and reused afterwards; it reads and writes the backing map
            // directly.
            entries = new EntrySet<>( backingMap.entrySet() );
            entrySetView = entries;
        } else
        {
            entries = entrySetView;
        }
        return entries;
    }

    @Override
    public V get( Object key )
    {
        // get the backing WeakReference
        // (the value of our backingMap is actually a WeakReference wrapping the value,
        // not the value itself.
        WeakReference<V> x = backingMap.get( key );
        // and deref it.
        return x != null ? x.get() : null;
    }

    /**
     * Get an entry with the specified key, or return null if no such entry exists. This is the same
     * as {@link #get(Object)} but it returns a Map.Entry instead of just the value.
     * 
     * @param key
     * @return the entry or null
     */
    public Map.Entry<K, V> getEntry( K key )
    {
        KeyedWeakReference<K, V> reference = backingMap.get( key );
        if( reference != null )
        {
            /* Capture key and value here. If the value turns out to be null we'll
             * return a null entry rather than an entry whose value is null. */
            K capturedKey = reference.getKey2();
            // Reads the referent once; the entry then holds it strongly, so it cannot be collected
            // while the entry is in use.
            V capturedValue = reference.get();

            if( capturedValue != null )
            {
                return new Map.Entry<K, V>() {

                    @Override
                    public K getKey()
                    {
                        return capturedKey;
                    }

                    @Override
                    public V getValue()
                    {
                        return capturedValue;
                    }

                    @Override
                    public V setValue( V value )
                    {
                        // Writes through to the map and returns the value mapped at that time,
                        // which may differ from capturedValue; getValue keeps returning
                        // capturedValue.
                        return put( capturedKey, value );
                    }
                };
            }
        }
        return null;
    }

    /**
     * A null value stores a null mapping instead of a reference. The result is null also when the
     * old value was already collected.
     */
    @Override
    public V put( K key, V value )
    {
        // clean up stale entries
        expungeStaleEntries();

        // put a new KeyedWeakReference into the backing map. 
        // the key under which we place it is the key passed in, but the value wrapped is the weak ref.
        WeakReference<V> oldVal = backingMap.put( key, value == null ? null : new KeyedWeakReference<>( key, value, queue ) );

        // and deref oldVal
        return oldVal != null ? oldVal.get() : null;
    }

    @Override
    public V remove( Object key )
    {
        // Does not drain the queue; the returned value is null if it was already collected.
        WeakReference<V> oldVal = backingMap.remove( key );
        return oldVal != null ? oldVal.get() : null;
    }

    @Override
    public int size()
    {
        expungeStaleEntries();
        // Can still count keys whose values were collected but whose references are not queued
        // yet.
        return backingMap.size();
    }

    /**
     * Keeps the key so that a queued reference, whose value is gone, still tells which mapping to
     * remove.
     */
    private static class KeyedWeakReference<K,V> extends WeakReference<V>
    {
        private K key;

        private KeyedWeakReference( K key, V referent, ReferenceQueue queue )
        {
            super( referent, queue );
            this.key = key;
        }

        private K getKey2()
        {
            return this.key;
        }
    }

    /**
     * A non-static inner class so it can reach queue and expungeStaleEntries; its K and V shadow
     * those of the map.
     */
    private class EntrySet<K,V> extends AbstractSet<Entry<K, V>>
    {
        private Set<Entry<K, KeyedWeakReference<K,V>>> entries;

        EntrySet( Set<Entry<K, KeyedWeakReference<K,V>>> entries )
        {
            this.entries = entries;
        }

        @Override
        public Iterator<Entry<K, V>> iterator()
        {
            expungeStaleEntries();
            return new Iterator<Map.Entry<K, V>>() {
                private final Iterator<Entry<K, KeyedWeakReference<K,V>>> backing = entries.iterator();

                @Override
                public boolean hasNext()
                {
                    return backing.hasNext();
                }

                @Override
                public Entry<K, V> next()
                {
                    final Entry<K, KeyedWeakReference<K,V>> backingEntry = backing.next();

                    return new Entry<K, V>()
                    {
                        @Override
                        public K getKey()
                        {
                            return backingEntry.getKey();
                        }

                        @Override
                        public V getValue()
                        {
                            WeakReference<V> x = backingEntry.getValue();
                            // Null for a null mapping or a collected value, while the key is still
                            // listed.
                            return x != null ? x.get() : null;
                        }

                        @Override
                        public V setValue( V value )
                        {
                            V old = getValue();
                            // A new reference registered with the queue, so its collection is
                            // expunged like one made by put.
                            backingEntry.setValue( value == null ? null : new KeyedWeakReference<K,V>( backingEntry.getKey(), value, queue ) );
                            return old;
                        }
                    };
                }

                @Override
                public void remove()
                {
                    // Removes from the backing map directly.
                    backing.remove();
                }
            };
        }

        @Override
        public int size()
        {
            expungeStaleEntries();
            return entries.size();
        }

        @Override
        public boolean remove( Object o )
        {
            return entries.remove( o );
        }

        @Override
        public void clear()
        {
            entries.clear();
        }
    }
}
