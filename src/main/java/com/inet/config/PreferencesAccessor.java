package com.inet.config;

import java.util.prefs.BackingStoreException;

import javax.annotation.Nullable;

/**
 * Reads and writes the values of one configuration in its storage.
 */
public interface PreferencesAccessor {

    /**
     * Returns the value of a key.
     *
     * @param key the key
     * @return the value or null if the key has no value
     */
    @Nullable
    String get( String key );

    /**
     * Sets the value of a key.
     *
     * @param key the key
     * @param value the new value, null to remove the key
     */
    void put( String key, @Nullable String value );

    /**
     * Returns all keys that have a value.
     *
     * @return the keys
     * @throws BackingStoreException if the storage can not be read
     */
    String[] keys() throws BackingStoreException;

    /**
     * Removes all keys.
     *
     * @throws BackingStoreException if the storage can not be written
     */
    void clear() throws BackingStoreException;

    /**
     * Writes pending changes to the storage.
     *
     * @throws BackingStoreException if the storage can not be written
     */
    void flush() throws BackingStoreException;

    /**
     * Reloads the values from the storage after writing pending changes, so that changes of other processes
     * become visible.
     *
     * @throws BackingStoreException if the storage can not be accessed
     */
    void sync() throws BackingStoreException;
}
