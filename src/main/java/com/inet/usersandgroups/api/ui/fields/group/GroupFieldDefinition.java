package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Define a field for a user group.
 *
 * @param <T> the type of the value of this field.
 */
public abstract class GroupFieldDefinition<T> extends FieldDefinition
{

    /**
     * @param groupKey the key of the group (section) of the field
     * @param fieldKey the key of the field
     * @param type the UI type of this field
     * @param prio the priority of the field within the group
     */
    public GroupFieldDefinition( String groupKey, String fieldKey, String type, int prio )
    {
        // The section type is always Type.group, so every subclass is listed among the group
        // fields.
        super( groupKey, Type.group, fieldKey, type, prio );
    }

    /**
     * @param userGroupInfo the group with the current state, may be null for a new group
     * @return the value stored in the group for this field
     */
    public abstract FieldValue getFieldValue( @Nullable UserGroupInfo userGroupInfo );

    /**
     * @param value the value in a string
     * @return the converted object
     */
    public abstract T convertFromString( String value );

    /**
     * Validate the field value. The default calls {@link UserGroupField#validate(Object)} of the group field with the
     * key of this definition and throws an {@link ClientMessageException} if the validation failed.
     *
     * @param value the value to validate
     * @throws ClientMessageException if validation failed
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void validate( Object value ) throws ClientMessageException
    {
        // The field is looked up by the key of this definition; if no group field has that key,
        // nothing is validated and every value passes.
        UserGroupField field = UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( field != null )
        {
            try
            {
                field.validate( value );
            }
            catch( Throwable e )
            {
                // Any Throwable from the field becomes a client message, not only checked
                // exceptions. Only its text is kept, prefixed with the label, e.g. "Name: must not
                // be empty".
                throw new ClientMessageException( getLabel() + ": " + e.getMessage() );
            }
        }
    }

    /**
     * Save the field at the group. The default sets the value of the group field with the key of this definition.
     *
     * @param userGroupInfo the group that should be saved, null for a new group
     * @param userGroupUpdateData the new values for the group
     * @param value the value to save
     */
    public void save( @Nullable UserGroupInfo userGroupInfo, @Nonnull UserGroupUpdateData userGroupUpdateData, @Nonnull Object value )
    {
        // The value is only recorded in the update data under the field key. The group itself is
        // not changed here, and this default does not use userGroupInfo.
        userGroupUpdateData.addGroupData( getFieldKey(), value );
    }

    /**
     * @param userGroupInfo the group for which the field is shown
     * @return whether this field is available
     */
    public boolean isAvailable( UserGroupInfo userGroupInfo )
    {
        // By default the field is offered for every group, including a new one.
        return true;
    }
}
