package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Defines a field of a user group whose value is a list of strings, stored as JSON.
 */
public abstract class StringListGroupFieldDefinition extends GroupFieldDefinition<List<String>>
{

    /**
     * @param groupKey the key of the group (section) of the field
     * @param fieldKey the key of the field
     * @param prio the priority of the field within the group
     */
    public StringListGroupFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        // The default UI type for string lists; the other constructor allows a different type.
        super( groupKey, fieldKey, "fieldtype_string_list", prio );
    }

    /**
     * @param groupKey the key of the group (section) of the field
     * @param fieldKey the key of the field
     * @param type the UI type of this field
     * @param prio the priority of the field within the group
     */
    public StringListGroupFieldDefinition( String groupKey, String fieldKey, String type, int prio )
    {
        super( groupKey, fieldKey, type, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( @Nullable UserGroupInfo userGroupInfo )
    {
        String jsonData = null;
        if( userGroupInfo != null )
        {
            jsonData = userGroupInfo.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        // A new group, or a group without a stored value, is read as "[]", so the field then holds
        // an empty list.
        List<String> values = convertFromString( jsonData == null ? "[]" : jsonData );
        // The list is written back as JSON, so the client always gets a JSON array.
        FieldValue fieldValue = new FieldValue( new Json().toJson( values ) );
        // Only a list with at least one entry is shown in the preview.
        fieldValue.setVisibleInPreview( values != null && values.size() > 0 );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> convertFromString( String value )
    {
        // The value must be a JSON array of strings; it is read into an ArrayList.
        return new Json().fromJson( value, ArrayList.class, String.class );
    }

}
