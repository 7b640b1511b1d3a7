package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;

/**
 * Implementations of this class can be used as group fields. Here all fields can be added to the group.
 *
 * @param <T> the data type of the filed. Will be transferred via json.
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T>
{
    /**
     * Create a select definition.
     *
     * @param groupKey the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     */
    public SelectGroupFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        // Without an explicit display the field is rendered with the "fieldtype_select" type.
        super( groupKey, fieldKey, "fieldtype_select", prio );
    }

    /**
     * Create a select definition.
     *
     * @param groupKey the field will be added to this group key
     * @param fieldKey unique field key
     * @param fieldDisplay used in field value
     * @param prio the priority field for ordering the fields in the group
     */
    public SelectGroupFieldDefinition( String groupKey, String fieldKey, String fieldDisplay, int prio )
    {
        super( groupKey, fieldKey, fieldDisplay, prio );
    }

    @Override
    public SelectFieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        String plain = "";
        SelectOption option = getValue( userGroupInfo );
        String json;
        // When there is no option or no value, an empty option is serialized so the client always
        // receives a valid object. The preview then stays hidden.
        if( option == null || option.getValue() == null )
        {
            json = new Json().toJson( new SelectOption( "", "" ) );
        }
        else
        {
            json = new Json().toJson( option );
            plain = option.getValue();
        }
        // allowsCustomValue is passed on so the client knows whether free input is accepted
        // besides the listed options.
        SelectFieldValue value = new SelectFieldValue( getGroupingType(), getGroupKey(), getFieldKey(), json, allowsCustomValue() );
        value.setVisibleInPreview( plain != null && !plain.isEmpty() );
        return value;
    }

    /**
     * Get a SelectOption implementation to read the current field value.
     *
     * @param userGroupInfo the current user group
     * @return the setted value or null if not set.
     */
    public abstract SelectOption getValue( UserGroupInfo userGroupInfo );

    /**
     * Get all possible values for the user.
     *
     * @param query the current user group
     * @param search only elements that contains the search
     * @param start first required item
     * @param length number of the items
     * @return the possible values
     */
    public abstract SelectOptionResult getOptions( UserGroupInfo query, String search, int start, int length );

    /**
     * Check if custom values are allowed for that select field.
     *
     * @return true, if custom values are allowed, otherwise false
     */
    public boolean allowsCustomValue()
    {
        // By default only listed options may be chosen.
        return false;
    }
}
