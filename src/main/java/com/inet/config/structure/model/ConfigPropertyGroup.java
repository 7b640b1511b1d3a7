package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group of properties in a {@link ConfigCategory}.
 */
@JsonData
public class ConfigPropertyGroup extends SortID
{
    /**
     * Create new property group without a title
     * 
     * @param sortid id for sort
     * @param key the key
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key )
    {
        // A null label gives a group without a title.
        this( sortid, key, null );
    }

    /**
     * Create new property group
     * 
     * @param sortid id for sort
     * @param key the key
     * @param label the title of the group
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key, @Nullable String label )
    {
        // Equality follows the key only, so two property groups with the same key are equal even
        // when their sort ids or labels differ.
        super( sortid, key, label );
    }
}
