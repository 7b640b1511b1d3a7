package com.inet.usersandgroups.api.ui.fields;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

/**
 * The definition of a field in the users and groups UI. Fields are shown in groups (sections) of a user or group page.
 * Definitions are registered as (dynamic) extension.
 */
public abstract class FieldDefinition
{
    private final String groupKey;

    private final Type   groupingType;

    private final String fieldKey;

    private final String fieldType;

    private final int    priority;

    /**
     * @param groupKey the key of the group (section) the field is shown in
     * @param groupingType whether the field belongs to users or groups
     * @param fieldKey the key of the field
     * @param fieldType the UI type of the field, e.g. "fieldtype_string"
     * @param priority the priority of the field within the group
     */
    public FieldDefinition( String groupKey, Type groupingType, String fieldKey, String fieldType, int priority )
    {
        this.groupKey = groupKey;
        this.groupingType = groupingType;
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.priority = priority;
    }

    /**
     * @return the key of the group (section) the field is shown in
     */
    public String getGroupKey()
    {
        return groupKey;
    }

    /**
     * @return whether the field belongs to users or groups
     */
    public Type getGroupingType()
    {
        return groupingType;
    }

    /**
     * @return the key of the field
     */
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * @return the UI type of the field, e.g. "fieldtype_string"
     */
    public String getFieldType()
    {
        return fieldType;
    }

    /**
     * @return the priority of the field within the group
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * The label of the field. The default is the display name of the field key; null shows no label.
     *
     * @return the label
     */
    public String getLabel()
    {
        return UsersAndGroups.getFieldDisplayName( fieldKey );
    }
}
