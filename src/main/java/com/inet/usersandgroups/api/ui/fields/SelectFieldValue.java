package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The value of a select field. Besides the selected {@link SelectOption} as JSON it holds what the UI needs to request
 * the options of the field.
 */
@JsonData
public class SelectFieldValue extends FieldValue
{
    private Type    groupingType;

    private String  groupKey;

    private String  fieldKey;

    private boolean allowsCustomValue;

    /**
     * @param groupingType whether the field belongs to users or groups
     * @param groupKey the key of the group (section) of the field
     * @param fieldKey the key of the field
     * @param value the selected option as JSON
     * @param allowsCustomValue whether a value that is not one of the options may be entered
     */
    public SelectFieldValue( Type groupingType, String groupKey, String fieldKey, String value, boolean allowsCustomValue )
    {
        super( value );
        this.groupingType = groupingType;
        this.groupKey = groupKey;
        this.fieldKey = fieldKey;
        this.allowsCustomValue = allowsCustomValue;
    }
}
