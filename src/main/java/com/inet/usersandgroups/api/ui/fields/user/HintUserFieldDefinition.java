package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Implementations of this class can be used as user fields. Here all fields can be added to the user.
 */
public abstract class HintUserFieldDefinition extends UserFieldDefinition<String>
{
    /**
     * Hint a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param prio the priority field for ordering the fields in the group
     */
    public HintUserFieldDefinition( String userGroupName, int prio )
    {
        // A hint has no field key; it only displays text and stores nothing.
        super( userGroupName, null, "fieldtype_hint", prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccout )
    {
        String value = getHint();
        FieldValue fieldValue = new FieldValue( value );
        // Hints are never shown in the preview.
        fieldValue.setVisibleInPreview( false );
        return fieldValue;
    }

    /**
     * Get the hint.
     *
     * @return the hint for the user
     */
    public abstract String getHint();

    @Override
    public String convertFromString( String data )
    {
        return data;
    }

    @Override
    public String getLabel()
    {
        // Hints are shown without a label.
        return null;
    }
}
