package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

/**
 * Define a field for an {@link UserAccount}.
 *
 * @param <T> the type of the value of this field.
 *
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T>
{
    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param prio the priority of the field within the group
     */
    public SelectUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_select", prio );
    }

    /**
     * @param groupKey the key of the group
     * @param fieldKey the key of the field
     * @param type the UI type of this field
     * @param prio the priority of the field within the group
     */
    public SelectUserFieldDefinition( String groupKey, String fieldKey, String type, int prio )
    {
        super( groupKey, fieldKey, type, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectFieldValue getFieldValue( @Nullable UserAccount account )
    {
        String selectedValue = "";
        String jsonData;
        // getValue may return null or an option without a value; both lead to the empty option
        // below.
        SelectOption selectOption = getValue( account );
        if( selectOption != null && selectOption.getValue() != null )
        {
            jsonData = new Json().toJson( selectOption );
            selectedValue = selectOption.getValue();
        }
        else
        {
            // An empty option is still serialized, so the UI always receives a JSON object.
            jsonData = new Json().toJson( new SelectOption( "", "" ) );
        }
        SelectFieldValue selectFieldValue =
            new SelectFieldValue( getGroupingType(), getGroupKey(), getFieldKey(), jsonData, allowsCustomValue() );
        // Shown in the preview only when the selected option has a non-empty value.
        selectFieldValue.setVisibleInPreview( selectedValue != null && !selectedValue.isEmpty() );
        return selectFieldValue;
    }

    /**
     * Get the value that the UI should select for the given account.
     *
     * @param account on which the value should be selected
     * @return the value the UI should select, may be {@code null}
     */
    @Nullable
    public abstract SelectOption getValue( @Nullable UserAccount account );

    /**
     * Get the current options. The UI can provide an optional filter to optimize the query.
     *
     * @param account the account for which the entries are needed
     * @param filter the entered filter string. Maybe <code>null</code> -&gt; do not apply a filter
     * @param start the start position.
     * @param count the count of entries.
     * @return the options
     */
    @Nullable
    public abstract SelectOptionResult getOptions( @Nullable UserAccount account,
                                                   @Nullable String filter,
                                                   int start,
                                                   int count );

    /**
     * Whether a value that is not part of the options may be entered.
     *
     * @return allows custom values
     */
    public boolean allowsCustomValue()
    {
        // By default only listed options are accepted; subclasses return true to permit free
        // input.
        return false;
    }
}
