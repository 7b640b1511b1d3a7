package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base of the elements of the configuration structure: a key, a label and a sort id that orders the elements.
 * Elements with the same key are equal.
 */
@JsonData
public class SortID implements Comparable<SortID>
{
    private final int sortID;

    @Nonnull
    private final String key;

    @Nullable
    private final String label;

    /**
     * Create a new element
     * 
     * @param sortID id for sort, lower values come first
     * @param key the key
     * @param label the label
     */
    public SortID( int sortID, @Nonnull String key, @Nullable String label )
    {
        this.sortID = sortID;
        this.key = key;
        this.label = label;
    }

    /**
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the label
     */
    @Nullable
    public String getLabel()
    {
        return label;
    }

    /**
     * Orders by sort id, then by key.
     */
    @Override
    public int compareTo( SortID other )
    {
        // Lower sort ids come first.
        int diff = Integer.compare( sortID, other.sortID );
        // Equal sort ids fall back to the key, so elements with the same sort id still have a
        // fixed order.
        return diff != 0 ? diff : key.compareTo( other.key );
    }

    @Override
    public boolean equals( Object obj )
    {
        // Only the key and the exact class count, not the sort id or label. A subclass instance
        // never equals a plain SortID with the same key. compareTo can be non-zero for equal
        // elements whose sort ids differ.
        return obj != null && obj.getClass() == getClass() && key.equals( ( (SortID)obj ).key );
    }

    @Override
    public int hashCode()
    {
        // Must stay in step with equals, which compares the key only.
        return key.hashCode();
    }
}
