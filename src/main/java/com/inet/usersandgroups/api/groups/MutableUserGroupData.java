package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The values of the fields of a user group, see {@link UserGroupField}. Used to create and update groups.
 */
@InternalApi
public class MutableUserGroupData
{

    /**
     * A field may be mapped to null. It then counts as contained, although get returns null just
     * as for a missing field.
     */
    private Map<UserGroupField<Object>, Object> values = new HashMap<>();

    /**
     * Create and fill a MutableUserGroupData instance with the given values. The values are validated against the
     * corresponding field, which can modify the effective value. Fields without a given value get their default value
     * (see {@link UserGroupField#getDefaultValue()}).
     *
     * @param groupID the ID of the group the data is prepared for (may be null)
     * @param allGroupFields the fields which should be present in the new instance
     * @param groupFieldValues the values of the fields
     * @return a new filled instance with data fulfilling the validation requirements
     */
    public static MutableUserGroupData createAndFillWithValidValues( @Nullable GUID groupID,
                                                                     List<UserGroupField<Object>> allGroupFields,
                                                                     Map<UserGroupField<Object>, Object> groupFieldValues )
    {
        MutableUserGroupData data = new MutableUserGroupData();
        for( UserGroupField<Object> field : allGroupFields )
        {
            // containsKey rather than a null check: an explicit null is still passed to
            // getValidOrDefaultValue, and only absent fields get the default. Entries of fields
            // not in allGroupFields are dropped.
            Object value = groupFieldValues.containsKey( field )
                            ? field.getValidOrDefaultValue( groupFieldValues.get( field ), groupID )
                            : field.getDefaultValue();
            data.values.put( field, value );
        }
        return data;
    }

    /**
     * Get the value of the given field.
     *
     * @param <VALUE> the type of the value
     * @param field the field
     * @return the value, null if no value is stored for the field
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( UserGroupField<VALUE> field )
    {
        return (VALUE)values.get( field );
    }

    /**
     * Check whether this instance contains a value for the given field.
     *
     * @param field the field
     * @return true if a value is present
     */
    public boolean containsField( UserGroupField<?> field )
    {
        return values.containsKey( field );
    }

    /**
     * Get all fields for which a value is included in this instance.
     *
     * @return a new set of the included fields, never null
     */
    public Set<UserGroupField<Object>> getIncludedFields()
    {
        // Changing the returned set does not change this instance. The field objects themselves
        // are shared.
        return new HashSet<>( values.keySet() );
    }

    /**
     * Check whether this instance contains any value.
     *
     * @return true if this instance is empty
     */
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    /**
     * Create a copy of this instance. The values are copied with {@link UserGroupField#copyValue(Object)}.
     *
     * @return the copy
     */
    public MutableUserGroupData copy()
    {
        // Each value goes through the copyValue of its field, so the field decides how its value
        // is copied.
        MutableUserGroupData copy = new MutableUserGroupData();
        for( Map.Entry<UserGroupField<Object>, Object> entry : values.entrySet() )
        {
            UserGroupField<Object> field = entry.getKey();
            copy.values.put( field, field.copyValue( entry.getValue() ) );
        }
        return copy;
    }

    /**
     * Create a copy of this instance that contains only the given fields.
     *
     * @param fieldsToInclude the fields which should be copied
     * @param insertDefaultValuesForMissingFields whether fields without a value in this instance are included with
     *            their default value
     * @return the copy
     */
    public MutableUserGroupData copyWithSpecifiedFieldsOnly( Collection<UserGroupField<Object>> fieldsToInclude,
                                                             boolean insertDefaultValuesForMissingFields )
    {
        MutableUserGroupData copy = new MutableUserGroupData();
        // Fields not in fieldsToInclude are dropped. If insertDefaultValuesForMissingFields is
        // false, missing fields stay absent rather than being set to null.
        for( UserGroupField<Object> field : fieldsToInclude )
        {
            // containsField, not a null check, so a stored null is copied as null and not replaced
            // by the default.
            if( containsField( field ) )
            {
                copy.values.put( field, field.copyValue( get( field ) ) );
            }
            else if( insertDefaultValuesForMissingFields )
            {
                copy.values.put( field, field.getDefaultValue() );
            }
        }
        return copy;
    }

}
