package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Define a field for an {@link UserAccount}.
 *
 * @param <T> the type of the value of this field.
 *
 */
public abstract class UserFieldDefinition<T> extends FieldDefinition
{

    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param type the UI type of this field
     * @param prio the priority of the field within the group
     */
    public UserFieldDefinition( String groupKey, String fieldKey, String type, int prio )
    {
        // Every subclass registers as a user field; subclass constructors pick only the UI type
        // string.
        super( groupKey, Type.user, fieldKey, type, prio );
    }

    /**
     * @param account the account with the current state
     * @return the value stored in the account for this field
     */
    public abstract FieldValue getFieldValue( @Nullable UserAccount account );

    /**
     *
     * @param value the value in a string
     * @return the converted object
     */
    public abstract T convertFromString( String value );

    /**
     * Validate the field value.<br>
     * The default call {@link UserField#validate(Object)} and throws an {@link ClientMessageException} if validation
     * failed. Overwrite this method if additional checks against other plugins should be done. Here you can throw other
     * errors.
     *
     * @param value the value to validation
     * @throws ClientMessageException if validation failed
     */
    public void validate( Object value ) throws ClientMessageException
    {
        UserField field = UserManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        // A field key that the user manager does not know is not validated, so any value passes.
        if( field != null )
        {
            try
            {
                field.validate( value );
            }
            catch( Throwable e )
            {
                // Any Throwable from validation, including runtime errors, becomes a client
                // message prefixed with the field label.
                throw new ClientMessageException( getLabel() + ": " + e.getMessage() );
            }
        }
    }

    /**
     * Save the field at the account.
     *
     * @param account the account that should be saved. Can be null, normally in a special case the {@code userUpdateData}
     * @param userUpdateData the new values for the account and this field
     * @param value the value to save
     */
    public void save( @Nullable UserAccount account, @Nonnull UserUpdateData userUpdateData, @Nonnull Object value )
    {
        // The default stores the raw value under the field key; subclasses that record changes
        // differently override this.
        userUpdateData.addUserData( getFieldKey(), value );
    }

    /**
     * @param account the account for which the field is shown
     * @return whether this field is available
     */
    public boolean isAvailable( UserAccount account )
    {
        // The default makes the field available for every account.
        return true;
    }
}
