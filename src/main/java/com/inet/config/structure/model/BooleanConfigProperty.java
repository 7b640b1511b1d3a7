package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property shown as checkbox with a text after the checkbox.
 */
@JsonData
public class BooleanConfigProperty extends ConfigProperty
{
    @Nullable
    private final String postText;

    /**
     * Create new property
     * 
     * @param sortid id for sort
     * @param key the key
     * @param type the type of the property
     * @param tooltip the tooltip message
     * @param postText the text after the checkbox
     * @param label the label before the checkbox, mostly null
     * @param value the value
     */
    public BooleanConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, @Nullable String tooltip,
                                  @Nullable String postText, @Nullable String label, @Nullable Object value )
    {
        // The super constructor takes label before value and tooltip after it, unlike this
        // constructor. The swapped order here must stay.
        super( sortid, key, type, label, value, tooltip, null );
        this.postText = postText;
    }

    /**
     * @return the text after the checkbox
     */
    @Nullable
    public String getPostText()
    {
        return postText;
    }
}
