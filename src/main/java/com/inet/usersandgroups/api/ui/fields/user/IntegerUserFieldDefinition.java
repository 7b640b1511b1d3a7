package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Implementations of this class can be used as user fields. Here all fields can be added to the user.
 */
public abstract class IntegerUserFieldDefinition extends UserFieldDefinition<Integer>
{

    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     */
    public IntegerUserFieldDefinition( String userGroupName, String fieldKey, int prio )
    {
        super( userGroupName, fieldKey, "fieldtype_integer", prio );
    }

    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param fieldDisplay used in field value
     * @param prio the priority field for ordering the fields in the group
     */
    public IntegerUserFieldDefinition( String userGroupName, String fieldKey, String fieldDisplay, int prio )
    {
        super( userGroupName, fieldKey, fieldDisplay, prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccout )
    {
        // A null account is shown as 0, while a missing stored value is passed on as null.
        Integer value = 0;
        if( userAccout != null )
            value = userAccout.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        FieldValue fieldValue = new FieldValue( value != null ? value.toString() : null );
        // Only positive values are shown in the preview; null, zero and negative values are
        // hidden.
        fieldValue.setVisibleInPreview( value != null && value > 0 );
        return fieldValue;
    }
}
