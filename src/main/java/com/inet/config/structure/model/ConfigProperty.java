package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One single line of a key value pair. The {@link #getValue()} and {@link #getType()} define the controller for the single line
 */
@JsonData
public class ConfigProperty extends SortID
{

    /**
     * Type names for the controller of a line. Subclasses build their types by adding a prefix,
     * such as "Table" or "ItemList".
     */
    @Nonnull
    public static final String HIDDEN = "Hidden";

    @Nonnull
    public static final String LINK = "Link";

    @Nonnull
    public static final String LABEL = "Label";

    @Nonnull
    public static final String KEY_LABEL = "KeyLabel";

    @Nonnull
    public static final String SIMPLE_TEXT = "SimpleText";

    @Nonnull
    public static final String MULTILINE_TEXT = "MultiLineText";

    @Nonnull
    public static final String PASSWORD = "Password";

    @Nonnull
    public static final String DIRECTORY = "Directory";

    @Nonnull
    public static final String FILE = "File";

    @Nonnull
    public static final String FIX_NUMBER = "FixNumber";

    @Nonnull
    public static final String FLOAT_NUMBER = "FloatNumber";

    @Nonnull
    public static final String BOOLEAN = "Boolean";

    @Nonnull
    public static final String BUTTON = "Button";

    @Nonnull
    public static final String COLOR = "Color";

    @Nonnull
    public static final String SELECT_EDIT = "SelectEdit";

    @Nonnull
    public static final String SIMPLE_SLIDER = "SimpleSlider";

    @Nonnull
    public static final String NOTIFICATION_TIME = "NotificationTime";

    @Nonnull
    private final String type;

    /**
     * Value is the only field that can change after construction. Type, tooltip and placeholder
     * are final.
     */
    private Object value;

    private final String tooltip;

    @Nullable
    private final String placeholder;

    /**
     * Create new property
     * 
     * @param sortid id for sort
     * @param key the key
     * @param type the type of the property
     * @param label the label
     * @param value the value
     * @param tooltip the tooltip message
     * @param placeholder the placeholder for an empty value
     */
    public ConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label, @Nullable Object value,
                           @Nullable String tooltip, @Nullable String placeholder )
    {
        // Sort id, key and label are held by SortID.
        super( sortid, key, label );
        this.type = type;
        this.value = value;
        this.tooltip = tooltip;
        this.placeholder = placeholder;
    }

    /**
     * @return the type
     */
    @Nonnull
    public String getType()
    {
        return type;
    }

    /**
     * @return the value
     */
    @Nullable
    public Object getValue()
    {
        return value;
    }

    /**
     * Update the value
     * 
     * @param value the new value to set
     */
    public void setValue( Object value )
    {
        // No check against the type, so the caller must pass a value that fits the controller.
        this.value = value;
    }

    /**
     * @return tooltip message
     */
    @Nullable
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * @return the placeholder
     */
    @Nullable
    public String getPlaceholder()
    {
        return placeholder;
    }
}
