package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * Defines a field with an {@link UserAccount} with a simple {@link String} value.
 *
 */
public abstract class StringUserFieldDefinition extends UserFieldDefinition<String>
{
    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param prio the priority of the field within the group
     */
    public StringUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_string", prio );
    }

    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param type the UI type of this field
     * @param prio the priority of the field within the group
     */
    public StringUserFieldDefinition( String groupKey, String fieldKey, String type, int prio )
    {
        super( groupKey, fieldKey, type, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( @Nullable UserAccount account )
    {
        // An empty string without an account keeps the field out of the preview.
        String currentSelectedValue = "";
        if( account != null )
        {
            currentSelectedValue =
                account.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        FieldValue fieldValue = new FieldValue( currentSelectedValue );
        // The stored value may be null; both null and empty hide the field in the preview.
        fieldValue.setVisibleInPreview( currentSelectedValue != null && !currentSelectedValue.isEmpty() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String value )
    {
        // The value is already a String, so it is returned unchanged.
        return value;
    }

}
