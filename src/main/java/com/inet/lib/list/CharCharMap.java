package com.inet.lib.list;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * An Map implementation of char keys and char values.
 */
public class CharCharMap {
  private static final long serialVersionUID = 1444595945391913849L;

  /**
   * special value for NULL values in a char[] map
   */
  public static final char  NULL_VAL       = Character.MAX_VALUE;

  // the removed marker in the values map
  private static final char REMOVED        = Character.MAX_VALUE - 1;

  /**
   * Parallel arrays with linear probing from key % length. A slot's state is kept in values:
   * NULL_VAL is empty and REMOVED is a deleted entry. These two chars therefore cannot serve as
   * stored values.
   */
  char[]             keys;

  char[]             values;

  /**
   * Every stored key lies between lowestKey and highestKey; get and remove use this range as a
   * quick reject.
   */
  int                lowestKey;

  int                highestKey;

  /**
   * the number of entries in the map.
   */
  int                count;

  float              loadFactor;

  /**
   * Creates a new instance with default capacity
   */
  public CharCharMap() {
    this( 15, 0.75F );
  }

  /**
   * Creates a new instance with the given capacity and load factor.
   *
   * @param capacity the initial capacity of the new map
   * @param maxLoad the max fill ratio of the map. It can be between 0.01f and 1.0f
   */
  public CharCharMap( int capacity, float maxLoad ) {
    if( maxLoad < 0.01f || maxLoad > 1f ) {
      throw new IllegalArgumentException( "maxLoad out of range" );
    }

    if( capacity < 1 ) {
      throw new IllegalArgumentException( "initial size out of range" );
    }

    // Sets the low four bits, so the length is at least 15. Example: 15 stays 15, 16 and 20 become
    // 31, 32 becomes 47.
    capacity |= 15;
    this.keys = new char[capacity];
    this.values = new char[capacity];
    // The char default 0 would look like a stored value, so all slots must start as NULL_VAL.
    resetValues();

    this.loadFactor = maxLoad;
  }

  /**
   * reset the values arrays values
   */
  private void resetValues() {
    if( values == null ) {
      return;
    }
    int len = values.length;
    for( int i = 0; i < len; i++ ) {
      values[i] = NULL_VAL;
    }
  }

  /**
   * copy the entries from the given data structures into this map.
   *
   * @param otherKeys array of char type - keys to copy from
   * @param otherValues array of char type  - values to copy from
   */
  private final void putAllEntries( char[] otherKeys, char[] otherValues ) {
    int dataLen = otherKeys.length;

    for( int i = 0; i < dataLen; i++ ) {

      // copy the entry if it exists
      char v = otherValues[i];
      if( v != NULL_VAL && v != REMOVED ) {
        put( otherKeys[i], v );
      }
    }
  }

  /**
   * clears the hash map
   */
  public final void clear() {
    // Keys are left as they are, because the values alone mark every slot as empty.
    Arrays.fill( values, NULL_VAL );
    highestKey = 0;
    lowestKey = 0;
    count = 0;
  }

  /**
   * Returns the value of the mapping with the specified key
   *
   * @param key the key.
   * @return the value of the mapping with the specified key
   */
  public final char get( char key ) {
    if( key < lowestKey || key > highestKey ) {
      return NULL_VAL;
    }
    int start = key % keys.length;
    int offset = 0;
    // offset limits the probe to one full cycle of the table.
    for( int index = start; offset < keys.length; index = ( index + 1 ) % keys.length, offset++ ) {
      char v = values[index];
      // An empty slot ends the probe chain. A REMOVED slot does not, so probing goes on past
      // deleted entries.
      if( v == NULL_VAL ) {
        return NULL_VAL;
      }
      if( keys[index] == key ) {
        return ( v == REMOVED ) ? NULL_VAL : v;
      }
    }
    return NULL_VAL;
  }

  /**
   * get the values as array. Unused values are returned as NULL_VAL
   *
   * @param type the component type of the array
   * @return the array with all values starting from zero and ending at maxKey()
   */
  public final char[] getArray( Class type ) {
    return getArray( type, 0 );
  }

  /**
   * get the values as array. Unused values are returned as NULL_VAL
   *
   * @param type the component type of the array
   * @param startKey the first key
   * @return the array with all values starting from startKey and ending at maxKey()
   */
  public final char[] getArray( Class type, int startKey ) {
    return getArray( type, startKey, maxKey() );
  }

  /**
   * get the values as array. Unused values are returned as NULL_VAL
   *
   * @param type the component type of the array
   * @param startKey the first key
   * @param maxKey the last key
   * @return the array with all values starting from startKey and to the endKey position
   */
  public final char[] getArray( Class type, int startKey, int maxKey ) {
    if( startKey > maxKey ) {
      throw new IllegalArgumentException( startKey + " > " + maxKey );
    }
    // An empty map gives null, even for a valid range.
    if( isEmpty() ) {
      return null;
    }
    // type must be char.class, or the cast fails. Example: keys 3 and 5 with startKey 0 give six
    // slots, and slots 0, 1, 2 and 4 hold NULL_VAL.
    char[] array = (char[])Array.newInstance( type, maxKey - startKey + 1 );
    for( int i = 0, key = startKey; key <= maxKey; key++ ) {
      array[i++] = get( (char)key );
    }
    return array;
  }

  /**
   * Checks if this dictionary contains no mappings
   *
   * @return true if the hash contains no mappings
   */
  public final boolean isEmpty() {
    return count == 0;
  }

  /**
   * get the highest key that exists in this map
   *
   * @return the highest key
   */
  public final int maxKey() {
    return highestKey;
  }

  /**
   * get the lowest key that exists in this map
   *
   * @return the lowest key
   */
  public final int minKey() {
    return lowestKey;
  }

  /**
   * Adds the specified mapping to this dictionary
   *
   * @param key the key of the mapping
   * @param value the value of the mapping
   * @return the previous value associated with the key
   */
  public final int put( char key, char value ) {
    if( value < 0 ) {
      throw new IllegalArgumentException( "negative values are not allowed: " + value );
    }

    // Example: 15 slots at 0.75 give a threshold of 11, so the put that finds 11 entries grows
    // first. This happens even if that put only replaces a value.
    if( count >= (int)( loadFactor * keys.length ) ) {
      grow();
    }

    int start = key % keys.length;
    if( key < lowestKey ) {
      if( key < 0 ) {
        throw new IllegalArgumentException( "negative keys are not allowed: " + key );
      }
      lowestKey = key;
    }
    if( key > highestKey ) {
      highestKey = key;
    }

    int offset = 0;
    // free keeps the first deleted slot for reuse. The probe still runs on to an empty slot or the
    // key itself, so an existing key further along is replaced, not stored twice.
    int free = -1;
    for( int index = start; offset < keys.length; index = ( index + 1 ) % keys.length, offset++ ) {
      char v = values[index];
      if( v == REMOVED ) {
        if( free < 0 ) {
          free = index;
        }
        continue;
      }
      if( v == NULL_VAL ) {
        if( free < 0 ) {
          free = index;
        }
        keys[free] = key;
        values[free] = value;
        count++;
        return NULL_VAL;
      }
      // replace previous value
      if( keys[index] == key ) {
        char prev = v;
        values[index] = value;
        return prev;
      }
    }
    // Reached only when the whole cycle has no empty slot but has a deleted one.
    if( free >= 0 ) {
      keys[free] = key;
      values[free] = value;
      count++;
      return NULL_VAL;
    }
    throw new IllegalStateException( "put " + key + ":" + value + " failed" );
  }

  public void put( CharCharMap map ) {
    putAllEntries( map.keys, map.values );
  }

  private final void updateBounds() {
    if( count == 0 ) {
      highestKey = 0;
      lowestKey = 0;
    } else {
      boolean first = true;
      for( int i = 0; i < keys.length; i++ ) {
        int key = keys[i];
        char v = values[i];
        if( v != NULL_VAL && v != REMOVED ) {
          if( first ) {
            first = false;
            highestKey = key;
            lowestKey = key;
          } else {
            if( key < lowestKey ) {
              lowestKey = key;
            }
            if( key > highestKey ) {
              highestKey = key;
            }
          }
        }
      }
    }
  }

  /**
   * grow the keys and values arrays in order to accomodate more entries. This method is called when putting
   * a new entry causes the number of entries to pass the specified threshold.
   */
  private final void grow() {
    char[] oldKeys = keys;
    char[] oldValues = values;

    // double size for the new arrays
    int newCapacity = keys.length * 2;
    newCapacity |= 15;

    // Reset because putAllEntries re-inserts every live entry through put, which counts it again;
    // deleted slots are dropped. Example: 15 slots grow to 31, and 31 grow to 63.
    count = 0;
    keys = new char[newCapacity];
    values = new char[newCapacity];
    resetValues();
    // copy the old data into the new arrays.
    putAllEntries( oldKeys, oldValues );
  }

  /**
   * removes the mapping from this dictionary with the given key
   *
   * @param key the key of the mapping
   * @return the value of the mapping with the specified key
   */
  public final int remove( int key ) {
    if( key < lowestKey || key > highestKey ) {
      return NULL_VAL;
    }

    int start = key % keys.length;
    int offset = 0;

    for( int index = start; offset < keys.length; index = ( index + 1 ) % keys.length, offset++ ) {
      char v = values[index];
      if( v == NULL_VAL ) {
        return NULL_VAL;
      }

      if( keys[index] == key ) {
        if( v == REMOVED ) {
          return NULL_VAL;
        }
        int nextIndex = ( index + 1 ) % keys.length;
        // The slot becomes empty only when the next slot is empty, so no probe chain runs through
        // it. Otherwise it becomes REMOVED, to keep later entries reachable.
        values[index] = values[nextIndex] == NULL_VAL ? NULL_VAL : REMOVED;
        count--;
        // Bounds are recomputed by a full scan only when a bound key goes away.
        if( key == lowestKey || key == highestKey ) {
          updateBounds();
        }
        return ( v == REMOVED ) ? NULL_VAL : v;
      }
    }
    return NULL_VAL;
  }

  /**
   * show values
   */
  @Override
  public final String toString() {
    StringBuffer b = new StringBuffer();
    b.append( "[" );
    boolean first = true;
    for( int i = 0; i < keys.length; i++ ) {
      char v = values[i];
      if( v == NULL_VAL || v == REMOVED ) {
        continue;
      }
      if( first ) {
        first = false;
      } else {
        b.append( ",\n" );
      }
      b.append( keys[i] ).append( '=' ).append( (int)v );
    }
    b.append( "]" );
    return b.toString();
  }

  public final void writeExternal( ObjectOutput out ) throws IOException {
    // Format: the load factor, the count, then count pairs of key and value, each written as an
    // int.
    out.writeFloat( this.loadFactor );
    out.writeInt( count );
    char v;
    for( int i = 0; i < keys.length; i++ ) {
      char k = keys[i];
      v = values[i];
      if( v != NULL_VAL && v != REMOVED ) {
        out.writeInt( k );
        out.writeInt( v );
      }
    }
  }

  public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
    float maxLoad = in.readFloat();
    // The negated form also rejects NaN.
    if( !( maxLoad >= 0.01f && maxLoad <= 1f ) ) {
      throw new InvalidObjectException( "maxLoad out of range" );
    }
    int mapValuesCount = in.readInt();
    // A char key has at most Character.MAX_VALUE + 1 distinct values.
    if( mapValuesCount < 0 || mapValuesCount > Character.MAX_VALUE + 1 ) {
      throw new InvalidObjectException( "size out of range: " + mapValuesCount );
    }
    this.loadFactor = maxLoad;
    // Example: 100 entries at 0.75 give 133 | 15 = 143 slots, with a threshold of 107, so reading
    // does not grow.
    int capacity = (int)( mapValuesCount / loadFactor ) | 15;
    this.keys = new char[capacity];
    this.values = new char[capacity];
    resetValues();
    for( int i = 0; i < mapValuesCount; i++ ) {
      // keys and values are written with writeInt
      put( (char)in.readInt(), (char)in.readInt() );
    }
  }

  public final int size() {
    return count;
  }

  /**
   * Get the key array
   *
   * @return the array
   */
  public final char[] getKeys() {
    // The array itself is returned, including empty and deleted slots. A key only counts where the
    // value at the same index is live.
    return keys;
  }

  public final boolean contains( char key ) {
    // A key counts as present only when get finds a value other than NULL_VAL.
    return get( key ) != NULL_VAL;
  }
}
