package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * An action, e.g. a button of a table or of an item list, with the key that is executed and a label.
 */
@JsonData
public class ConfigAction extends LocalizedKey
{
    /**
     * Create new action
     * 
     * @param key the key of the action
     * @param label the label
     */
    public ConfigAction( @Nonnull String key, String label )
    {
        // The key is what gets executed. The label is only the text shown for it.
        super( key, label );
    }
}
