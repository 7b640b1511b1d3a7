package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A group of categories, the top level of the configuration structure.
 */
@JsonData
public class ConfigGroup extends SortID
{
    /**
     * Create new group
     * 
     * @param sortid id for sort
     * @param key the key
     * @param label the label
     */
    public ConfigGroup( int sortid, @Nonnull String key, String label )
    {
        // Sort id, key and label are kept by SortID, so two groups with the same key are equal.
        super( sortid, key, label );
    }
}
