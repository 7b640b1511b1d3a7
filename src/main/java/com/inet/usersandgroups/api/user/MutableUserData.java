package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Holds the values of user fields, keyed by the field; a key may map to null.
 */
@InternalApi
public class MutableUserData
{

    /**
     * A key present with a null value differs from an absent key, see containsField.
     */
    private Map<UserField<Object>, Object> values = new HashMap<>();

    /**
     * Create and fill a MutableUserData instance with the given userFieldValues. The userFieldValues are validated
     * against the corresponding UserField, which can modify the effective value. All fields of this instance are tried
     * to be filled with data from the given userFieldValues and if no data is available the default value of the field
     * is used (see {@link UserField#getDefaultValue()}).
     *
     * @param accountID the accountID of the UserAccount data is being prepared for (may be null)
     * @param allUserFields the data fields which should be present in the MutableUserData, only these fields will be
     *            populated, normally at maximum these fields are present
     * @param userFieldValues the data values matching to the from a {@link UserField} to the actual data and needs to
     *            include values only for the existing UserFields
     * @return a new filled MutableUserData instance with data fulfilling the validation requirements.
     */
    public static MutableUserData createAndFillWithValidValues( @Nullable GUID accountID,
                                                                List<UserField<Object>> allUserFields,
                                                                Map<UserField<Object>, Object> userFieldValues )
    {
        MutableUserData mutableUserData = new MutableUserData();
        // Every field of allUserFields gets an entry; values in userFieldValues for other fields
        // are ignored.
        for( UserField<Object> field : allUserFields )
        {
            // containsKey is used rather than a null check. A given null still goes through
            // getValidOrDefaultValue, while an absent field takes the default directly.
            Object value = userFieldValues.containsKey( field )
                                                                ? field.getValidOrDefaultValue( userFieldValues.get( field ),
                                                                                                accountID )
                                                                : field.getDefaultValue();
            mutableUserData.values.put( field, value );
        }
        return mutableUserData;
    }

    /**
     * Put data for a UserField in this instance. If the provided data does not fulfill the validation of the
     * UserField, an IllegalArgumentException is thrown and the data is not stored.
     *
     * @param field the field for which data should be stored
     * @param fieldValue the data which should be stored for the provided field, may be null.
     */
    public <VALUE> void put( UserField<VALUE> field, VALUE fieldValue )
    {
        // Validation comes first, so a rejected value leaves the previous value in place.
        field.validate( fieldValue );
        // The raw cast lets fields of any value type share one map.
        values.put( (UserField)field, fieldValue );
    }

    /**
     * Get the data for the specified field from this instance or null if no data is available.
     *
     * @param field the field for which data should be retrieved.
     * @return the data for the provided field, null if there was no data stored for it within this instance.
     */
    public <VALUE> VALUE get( UserField<VALUE> field )
    {
        // Unchecked cast; the value has the field's type when it was stored through put.
        return (VALUE)values.get( field );
    }

    /**
     * Remove the stored data for the provided field from this instance.
     *
     * @param field the field for which data should be removed.
     */
    public void remove( UserField<?> field )
    {
        values.remove( field );
    }

    /**
     * Check whether this instance contains data for the provided field.
     *
     * @param field the field which should be checked
     * @return true if data for the provided field is present, false otherwise
     */
    public boolean containsField( UserField<?> field )
    {
        return values.containsKey( field );
    }

    /**
     * Get all fields for which data is included in this instance.
     *
     * @return this instances set of included fields, may be empty, never null.
     */
    public Set<UserField<Object>> getIncludedFields()
    {
        // A copy, so changing the returned set does not change this instance.
        return new HashSet<>( values.keySet() );
    }

    /**
     * Check whether this instance contains any data.
     *
     * @return true it this instance is empty, returns false if this instance contains at least one piece of data.
     */
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    /**
     * Create a copy of this instance. The data fields are copied (if they are immutable the same data instance is used.
     *
     * @return a new filled MutableUserData instance with the same data fields as this instance.
     */
    public MutableUserData copy()
    {
        MutableUserData copy = new MutableUserData();
        for( Map.Entry<UserField<Object>, Object> entry : values.entrySet() )
        {
            UserField<Object> field = entry.getKey();
            Object value = entry.getValue();
            // copyValue of each field decides whether its value is duplicated or shared.
            copy.values.put( field, field.copyValue( value ) );
        }
        return copy;
    }

    /**
     * Create a copy of this instance. The data fields are copied (if they are immutable the same data instance is
     * used).
     *
     * @param fieldsToInclude the fields which should be copied only
     * @param insertDefaultValuesForMissingFields include fields for which within this instance no data is available
     *            with their default value
     * @return a new filled MutableUserData instance with the same data as this instance.
     */
    public MutableUserData copyWithSpecifiedFieldsOnly( Collection<UserField<Object>> fieldsToInclude,
                                                        boolean insertDefaultValuesForMissingFields )
    {
        MutableUserData copy = new MutableUserData();
        for( UserField<Object> field : fieldsToInclude )
        {
            // Fields of this instance that are not in fieldsToInclude are left out of the copy.
            if( containsField( field ) )
            {
                Object value = get( field );
                copy.values.put( field, field.copyValue( value ) );
            }
            else if( insertDefaultValuesForMissingFields )
            {
                // Without the flag a missing field stays missing in the copy; with it, the field
                // gets its default value.
                copy.values.put( field, field.getDefaultValue() );
            }
        }
        return copy;
    }

}
