package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A category of a {@link ConfigGroup}, shown as one page of property groups.
 */
@JsonData
public class ConfigCategory extends SortID
{
    /**
     * This is not checked for null. The core providers pass keys such as "system-mail" or
     * "components-plugins".
     */
    private final String helpKey;

    /**
     * Create new category
     * 
     * @param sortid id for sort
     * @param key the key
     * @param label the label
     * @param helpKey the key of the help page for the category
     */
    public ConfigCategory( int sortid, @Nonnull String key, String label, String helpKey )
    {
        super( sortid, key, label );
        this.helpKey = helpKey;
    }

    /**
     * @return the key of the help page
     */
    public String getHelpKey()
    {
        return helpKey;
    }
}
