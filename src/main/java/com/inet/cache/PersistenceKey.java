package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * The key of a value in a {@link PersistenceStoreMap}. It is saved with the value, so that the value can be found
 * again after a restart.
 */
@InternalApi
public class PersistenceKey implements Serializable
{
    /**
     * Keys are stored with their values and read after a restart. Changing this makes stored keys
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    @Nonnull
    private final String key;

    /**
     * Creates a key.
     *
     * @param key the unique name of the value
     */
    public PersistenceKey( @Nonnull String key )
    {
        this.key = key;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Equality and hash depend only on the string, so a key read back after a restart finds
        // the same entry as a new one.
        return obj instanceof PersistenceKey && key.equals( ((PersistenceKey)obj).key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
