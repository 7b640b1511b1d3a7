package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

@JsonData
public class FieldValue
{
    /** The value as a string, You can examine the value on the controller for its type */
    protected String value;

    /**
     * Visible and enabled unless changed. The getFieldValue implementations turn the preview off
     * for empty values.
     */
    private boolean visibleInPreview = true;

    private boolean enabled = true;

    /**
     * Create a new value
     *
     * @param value the value as a string, You can examine the value on the controller for its type
     */
    public FieldValue( String value )
    {
        this.value = value;
    }

    /**
     * @param visibleInPreview visible in a group / user preview
     */
    public void setVisibleInPreview( boolean visibleInPreview )
    {
        this.visibleInPreview = visibleInPreview;
    }

    /**
     * @param enabled the field can be changed
     */
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * @return the field can be changed
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * The value of the field
     *
     * @return the string
     */
    @Nullable
    public String getValue()
    {
        return value;
    }
}
