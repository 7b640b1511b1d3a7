package com.inet.lib.list;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates a map beween an String and an int.
 * 
 */
public final class StringIntMap implements Serializable {

    /**
     * Decl. Variable serialVersionUID: {@value}.
     */
    private static final long serialVersionUID = -4536849052717251741L;

    private Map map;

    /**
     * This sentinel is returned for absent keys. put refuses it, so a stored value is never
     * mistaken for a missing key.
     */
    private final int nullValue;

    /**
     * A map between strings and integer values.
     */
    public StringIntMap() {
        this(-1);
    }

    /**
     * A map between strings and integer values with a given null value.
     * 
     * @param nullValue a value that don't appear in the map as value.
     */
    public StringIntMap(final int nullValue) {
        this.nullValue = nullValue;
        this.map = new HashMap();
    }

    /**
     * Writes a key/value combination into a hashtable.
     */
    public final int put(final String key, final int value) {
        // Storing the sentinel would make the entry look absent to get and remove.
        if (value == this.nullValue) {
            throw new IllegalArgumentException(this.nullValue + " is defined as NULL value");
        }
        Integer ret = (Integer)this.map.put(key, new Integer(value));
        // return the old value if there was one
        if (ret != null) {
            return ret.intValue();
        }
        return this.nullValue;
    }

    /**
     * Writes all key/value combinations from one Stringtable into this Stringtable.
     */
    public final void putAll(final StringIntMap table) {
        // Entries are copied as they are, without the check that put applies.
        this.map.putAll(table.map);
    }

    /**
     * Finds the value in the hashtable.
     */
    public final int get(final String key) {
        Integer result = (Integer)this.map.get(key);
        if (result != null) {
            return result.intValue();
        }
        return this.nullValue;
    }

    /**
     * Removes the entry for the given key. Fails silently if the key does not exist.
     */
    public final int remove(final String key) {
        Integer result = (Integer)this.map.remove(key);
        if (result != null) {
            return result.intValue();
        }
        return this.nullValue;
    }

    /**
     * Return the keys as array in alphabetical sorted order
     */
    public final String[] keyArray() {
        String[] result = (String[])this.map.keySet().toArray(new String[0]);
        // String.compareTo orders by character code, so "B" sorts before "a". A null key makes the
        // sort throw.
        Arrays.sort(result);
        return result;
    }

}
