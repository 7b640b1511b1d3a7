package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;

import java.util.List;

/**
 * Defines a permission field value
 *
 */
@JsonData
public class PermissionFieldValue extends FieldValue
{
    private PermissionDescription[] permissions;

    /**
     * Create a new value
     *
     * @param value the value as a list of permission names. You can examine the value on the controller for its type
     * @param permissions the list of all permissions
     */
    public PermissionFieldValue( List<String> value, PermissionDescription[] permissions )
    {
        // value holds only the selected permission names as a JSON array, while permissions
        // describes all permissions offered for display.
        super( new Json().toJson( value ) );
        this.permissions = permissions;
    }

}
