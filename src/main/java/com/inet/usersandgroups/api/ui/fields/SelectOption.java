package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * An option of a select field: the value and the label shown for it.
 */
@JsonData
public class SelectOption
{
    private String value;

    private String label;

    /**
     * Constructor for the JSON reader.
     */
    @SuppressWarnings( "unused" )
    private SelectOption()
    {
    }

    /**
     * @param value the value of the option
     * @param label the label shown for the option
     */
    public SelectOption( String value, String label )
    {
        this.value = value;
        this.label = label;
    }

    /**
     * @return the value of the option
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the label shown for the option
     */
    public String getLabel()
    {
        return label;
    }
}
