package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Defines a field with an {@link UserAccount}.<br>
 * If the field value was saved with {@link FieldValue#getValue()} this class help to easy convert to a useable Object.
 *
 */
public abstract class StringListUserFieldDefinition extends UserFieldDefinition<List<String>>
{

    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param prio the priority of the field within the group
     */
    public StringListUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_string_list", prio );
    }

    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param type the UI type of this field
     * @param prio the priority of the field within the group
     */
    public StringListUserFieldDefinition( String groupKey, String fieldKey, String type, int prio )
    {
        super( groupKey, fieldKey, type, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( @Nullable UserAccount account )
    {
        // Without an account the field starts as an empty JSON array.
        String jsonData = "[]";
        if( account != null )
        {
            // The stored value is expected to be a JSON array of strings.
            jsonData = account.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        List<String> values = convertFromString( jsonData );
        // Parsing and serializing again sends the UI JSON produced from the parsed list rather
        // than the stored text.
        jsonData = new Json().toJson( values );
        FieldValue fieldValue = new FieldValue( jsonData );
        // Hidden in the preview when the list is null or empty.
        fieldValue.setVisibleInPreview( values != null && values.size() > 0 );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> convertFromString( String value )
    {
        // The element type is passed separately because ArrayList.class carries no type argument.
        return new Json().fromJson( value, ArrayList.class, String.class );
    }

}
