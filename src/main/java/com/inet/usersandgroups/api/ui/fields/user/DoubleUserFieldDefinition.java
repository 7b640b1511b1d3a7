package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Implementations of this class can be used as user fields. Here all fields can be added to the user.
 */
public abstract class DoubleUserFieldDefinition extends UserFieldDefinition<Double>
{

    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     */
    public DoubleUserFieldDefinition( String userGroupName, String fieldKey, int prio )
    {
        super( userGroupName, fieldKey, "fieldtype_double", prio );
    }

    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param fieldDisplay used in field value
     * @param prio the priority field for ordering the fields in the group
     */
    public DoubleUserFieldDefinition( String userGroupName, String fieldKey, String fieldDisplay, int prio )
    {
        super( userGroupName, fieldKey, fieldDisplay, prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccout )
    {
        // Without an account the field shows "0.0"; an account with no stored value shows an empty
        // string.
        Double value = 0.0;
        if( userAccout != null )
            value = userAccout.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        FieldValue fieldValue = new FieldValue( value != null ? value.toString() : "" );
        // The preview test uses the integer part. 0.7 gives 0 and is hidden, 1.5 gives 1 and is
        // shown, and negative values are hidden.
        fieldValue.setVisibleInPreview( value != null && value.intValue() > 0 );
        return fieldValue;
    }

    @Override
    public Double convertFromString( String data )
    {
        try
        {
            // Double.valueOf accepts surrounding blanks and forms such as "1e3".
            return Double.valueOf( data );
        }
        catch( NumberFormatException ex )
        {
            // Text that is not a number is read as 0.0 rather than rejected.
            return 0.0;
        }
    }
}
