package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Map for Object associated with an int key as Key.
 *
 */
public class IntObjectMap<T> implements Externalizable {
    private final static long serialVersionUID=8881288025391913849L;
	/**
	 * One marker shared by all maps for deleted slots, compared by identity. null marks a
	 * never-used slot, which is why put rejects null values.
	 */
	private final static Object removedMarker=new Object(); 
    /** number of entries currently in table */
    int entryCount;
    /**
     * Both bounds start at 0 and put only widens them, so until a removal rescans, the range
     * always contains 0: keys 5 and 9 alone give minKey() 0.
     */
    int upperKey, lowerKey;
    /** keys */
    int []keys;
    /** values */
    Object []values;
    /** load factor of hash table */
    float loadFactor;

    /**
     * Externalizable needs this public no-arg constructor, and readExternal replaces the arrays it
     * makes.
     */
    public IntObjectMap() {this(15,.75f);}
    public IntObjectMap( int initialSize, float loadFactor ) {
        if( loadFactor<.01f || loadFactor>1 ) throw new IllegalArgumentException("maxLoad out of range");
        if( initialSize<1 ) throw new IllegalArgumentException("initial size out of range");
        // The capacity is at least 15 with the low four bits set; 40 becomes 47.
        initialSize=initialSize|15;
        keys = new int[initialSize];
        values = new Object[initialSize];
        this.loadFactor = loadFactor;
    }

    private final void putEntries( int []keys, Object []values ) {
        for( int i=0; i<keys.length; i++ ) {
            int key=keys[i];
            Object val=values[i];
            // Skips empty and deleted slots, and put rehashes each live entry into the current
            // arrays.
            if( val==null || val==removedMarker ) continue;
            put( key, (T)val );
        }
    }

    public final void clear() {
        Arrays.fill( values, null );
        upperKey=lowerKey=entryCount=0;
    }

    /**
     * This method returns the value associated with key<br>
     * The method never returns null or throws an exception for the right key.<br>
     * The NULL value is not allowed.
     * @param key
     * @return Object associated with key
     */
    public final T get( int key ) {
        if( key<lowerKey || key>upperKey ) return null;
        // Masking the sign bit keeps the bucket non-negative for negative keys, so -1 maps to
        // Integer.MAX_VALUE modulo capacity. Probing stops at the first null slot or after one
        // full cycle.
        int bucket = (key & Integer.MAX_VALUE) % keys.length;
        for( int i = 0;i < keys.length;i++ ) {
            T val = (T)values[bucket];
            if( val == null ) return null;
            if( keys[bucket] == key ) {
                return val==removedMarker?null:val;
            }
            bucket = (bucket + 1) % keys.length;
        }
        return null;
    }

    /**
     * return all values with the keys from 0 to the max key as an array of the specified type.
     * The null value is allowed as list value.
     * @param returnClass class like Integer.class
     * @return all values with the keys from 0 to the max key as an array, or null if the map is empty
     */
    public final Object []getArray(Class returnClass) {return getArray(returnClass, 0);}
    /**
     * return all values with the key>=first to the max key as an array of the specified type.
     * The null value is allowed as list value.
     * @param returnClass class like Integer.class
     * @param first where to start
     * @return all values with the key>=first as an array, or null if the map is empty
     */
    public final Object []getArray(Class returnClass, int first) {return getArray(returnClass, first, maxKey());}
    /**
     * return all values with the key>=first and key<=last as an array of the specified type.
     * The null value is allowed as list value.
     * @param returnClass class like Integer.class
     * @param first where to start
     * @param last where to stop
     * @return all values with the key>=first and key<=last as an array, or null if the map is empty
     */
    public final Object [] getArray(Class returnClass, int first, int last) {
        if( first>last ) throw new IllegalArgumentException(first+" > "+last);
        if(isEmpty()) return null;
        // returnClass must be a reference type, since a primitive component type fails the cast to
        // Object[], and a value that is not an instance of it raises ArrayStoreException. first 2
        // and last 4 give 3 elements, with absent keys as null.
        Object []ret=(Object [])Array.newInstance(returnClass, last-first+1);
        int pos=0;
        for( int i=first; i<=last; i++) {
            ret[pos++]=get(i);
        }
        return ret;
    }
    
    public final boolean isEmpty() {
        return entryCount==0;
    }
    
    public final int maxKey() {
        return upperKey;
    }
    
    public final int minKey() {
        return lowerKey;
    }

    /**
     * Associate key with val.
     * @param k
     * @param val
     */
    public final T put( int k, T val ) {
        if( val==null ) throw new IllegalArgumentException("null not allowed, use remove");
        // Grows before probing, even when k is already present.
        if( entryCount >= (int)(loadFactor * keys.length) ) grow();
        int bucket=((k & Integer.MAX_VALUE) % keys.length);
        // The bounds widen before the probe.
        if( k<lowerKey ) lowerKey=k;
        if( k>upperKey ) upperKey=k;
        int free = -1;
        for( int i = 0;i < keys.length;i++ ) {
            Object val1 = values[bucket];
            // The first empty or deleted slot is remembered, but the search goes on past deleted
            // slots, so an existing k is replaced rather than duplicated.
            if( val1 == null || val1 == removedMarker ) {
                // this is an empty spot -- the key can be put here if it is not found later
                if( free < 0 ) free = bucket;
                if( val1 == null ) break;
            } else if( keys[bucket] == k ) {
                // this slot is occupied, found a match, replace the contents and return
                T old = (T)val1;
                values[bucket] = val;
                return old;
            }
            // this loop moves one over
            bucket = (bucket + 1) % keys.length;
        }
        // Reached only when every slot holds another live key.
        if( free < 0 ) throw new IllegalStateException();
        keys[free] = k;
        values[free] = val;
        entryCount++;
        return null;
    }
    
    /**
     * Copies the live entries of t, and keys already present take t's values.
     */
    public void put(IntObjectMap t) {
    	putEntries(t.keys, t.values);
    }

    private final void recomputeKeyRange() {
        if( entryCount==0 ) {
            lowerKey=upperKey=0;
            return;
        }
        boolean isfirst=true;
        for( int i=0; i<keys.length; i++) {
            int key=keys[i];
            Object val=values[i];
            if( val==null || val==removedMarker ) continue;
            if( isfirst ) {
                isfirst=false;
                lowerKey=upperKey=key;
            } else {
                // else-if is enough, since lowerKey never exceeds upperKey and a key below
                // lowerKey cannot also be above upperKey.
                if(key<lowerKey) lowerKey=key;
                else if(key>upperKey) upperKey=key;
            }
        }
    }

    private final void grow() {
        int []old=keys;
        Object []oldv=values;
        // * binds tighter than |, so 15 becomes 31 and 31 becomes 63.
        int size=keys.length*2|15;
        // entryCount restarts at 0 because put recounts the copied entries, and deleted markers
        // are not copied.
        entryCount=0;
        keys = new int[size];
        values = new Object[size];
        putEntries( old, oldv );
    }

    /**
     * This method tries to remove the key from the map.<br>
     * It returns the Object associated with key or NULL if nothing was removed.<br>
     * The NULL value is not allowed.
     * @param key
     * @return associated Object or NULL 
     */
    public final T remove( int key ) {
        if( key<lowerKey || key>upperKey ) return null;
        for( int bucket = (key & Integer.MAX_VALUE) % keys.length,i = 0;i < keys.length;i++ ) {
            Object val = values[bucket];
            if( val == null ) return null;
            if( keys[bucket] == key && val != removedMarker ) {
                Object ret=values[bucket];
                int next=(bucket + 1) % keys.length;
                // The slot is emptied only when the next slot is empty. Otherwise it becomes the
                // marker so probe chains through it stay intact.
                values[bucket] = values[next]==null?null:removedMarker;
                entryCount--;
                // entryCount is already decremented, so removing the last entry resets both bounds
                // to 0.
                if( key==lowerKey || key==upperKey ) {
                    recomputeKeyRange();
                }
                return ret==removedMarker?null:(T)ret;
            }
            bucket = (bucket + 1) % keys.length;
        }
        return null;
    }
    
    @Override
    public final String toString() {
        StringBuffer buffer=new StringBuffer();
        buffer.append("[");
        boolean isFirst=true;
        for( int i=0; i<keys.length; i++) {
            Object val=values[i];
            if( val==null || val==removedMarker ) continue;
            if( isFirst ) {
                isFirst=false;
            } else {
                buffer.append(",\n");
            }
            buffer.append(keys[i]).append('=').append(val);
        }
        buffer.append("]");
        return buffer.toString();
    }
    
    @Override
    public final void writeExternal( ObjectOutput out ) throws java.io.IOException {
        // Layout is the load factor, the entry count, then an int key and a serialized value per
        // live entry.
        out.writeFloat( loadFactor );
        out.writeInt( entryCount );
        for( int i=0; i<keys.length; i++) {
            int key=keys[i];
            Object val=values[i];
            if( val==null || val==removedMarker ) continue;
            out.writeInt(key);
            out.writeObject(val);
        }
    }
    
    @Override
    public final void readExternal( ObjectInput in ) throws java.io.IOException, ClassNotFoundException {
        loadFactor=in.readFloat();
        int count=in.readInt();
        // The table is sized from the stored count: 10 entries at 0.75 give 13, raised to 15.
        int size=((int)(count/loadFactor))|15;
        keys = new int[size];
        values = new Object[size];
        for( int i=0; i<count; i++) {
            put(in.readInt(), (T)in.readObject());
        }
    }

    public final int size() {
        return entryCount;
    }
    
    public final int[] getKeys() {
        // Returns the internal array, not a copy; a slot's key counts only while its value is
        // neither null nor the marker.
        return keys;
    }

	public boolean containsKey(int key) {
		// Same range test and probe as get, so a deleted slot with this key gives false.
		if( key<lowerKey || key>upperKey ) return false;
        for( int bucket = (key & Integer.MAX_VALUE) % keys.length,i = 0;i < keys.length;i++ ) {
            Object val = values[bucket];
            if( val == null ) return false;
            if( keys[bucket] == key && val != removedMarker ) {
                return true;
            }
            bucket = (bucket + 1) % keys.length;
        }
        return false;
	}
}
