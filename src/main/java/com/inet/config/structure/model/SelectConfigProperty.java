package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property whose value is selected from a list of options.
 */
@JsonData
public class SelectConfigProperty extends ConfigProperty
{
    @Nonnull
    private final List<LocalizedKey> options;

    /**
     * Create new property
     * 
     * @param sortid id for sort
     * @param key the key
     * @param type the type of the editor, prefixed with "Select"
     * @param label the label
     * @param value the key of the selected option
     * @param tooltip the tooltip message
     * @param options the options
     */
    public SelectConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, @Nullable Object value,
                                 @Nullable String tooltip, @Nonnull List<LocalizedKey> options )
    {
        // The editor type is prefixed here, so callers pass it without "Select"; e.g. a type "Box"
        // is stored as "SelectBox".
        super( sortid, key, "Select" + type, label, value, tooltip, null );
        // Stored as passed; the getter returns this same list.
        this.options = options;
    }

    /**
     * @return the options
     */
    @Nonnull
    public List<LocalizedKey> getOptions()
    {
        return options;
    }
}
