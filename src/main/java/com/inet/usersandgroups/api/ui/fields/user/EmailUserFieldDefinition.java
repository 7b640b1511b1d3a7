package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.mail.EmailAddressUtils;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementations of this class can be used as user fields. Here all fields can be added to the user.
 */
public abstract class EmailUserFieldDefinition extends StringListUserFieldDefinition
{
    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     */
    public EmailUserFieldDefinition( String userGroupName, String fieldKey, int prio )
    {
        super( userGroupName, fieldKey, "fieldtype_string_list", prio );
    }

    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param fieldDisplay used in field value
     * @param prio the priority field for ordering the fields in the group
     */
    public EmailUserFieldDefinition( String userGroupName, String fieldKey, String fieldDisplay, int prio )
    {
        super( userGroupName, fieldKey, fieldDisplay, prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount userAccout )
    {
        String tagString = "";
        // The addresses are stored as one string and the client receives them as a JSON list.
        UserField stringField = UserManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( userAccout != null )
            tagString = (String)userAccout.getValue( stringField );
        // If nothing is stored, the field's default value is used.
        if( tagString == null )
            tagString = (String)stringField.getDefaultValue();

        final List<String> emailList = new ArrayList<String>();
        // Only addresses recognised as valid are listed, so other stored text does not appear
        // here.
        emailList.addAll( EmailAddressUtils.getValidEmailAddressesFrom( tagString ) );
        FieldValue value = new FieldValue( new Json().toJson( emailList ) );
        value.setVisibleInPreview( emailList.size() > 0 );
        return value;
    }

    @Override
    public void save( UserAccount userAccout, UserUpdateData usd, Object pValue )
    {
        // The client sends a list, but the superclass works on the stored string form, so the list
        // is converted first.
        pValue = toEmailString( pValue );
        super.save( userAccout, usd, pValue );
    }

    @Override
    public void validate( Object pValue ) throws ClientMessageException
    {
        // The list is converted the same way as in save, so validation checks the same string that
        // will be stored.
        pValue = toEmailString( pValue );
        super.validate( pValue );
    }

    @SuppressWarnings( "unchecked" )
    private String toEmailString( Object pValue )
    {
        // pValue must be a List of strings; any other type fails with a ClassCastException.
        List<String> emailList = (List<String>)pValue;
        return EmailAddressUtils.convertEmailAddressesToString( emailList, false );
    }
}
