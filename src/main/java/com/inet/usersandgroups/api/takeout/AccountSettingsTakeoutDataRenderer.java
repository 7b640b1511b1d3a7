/*
 * Takeout renderer that outputs the field value's stored string unchanged, under the
 * fieldtype_accountsettings extension name.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Takeout renderer for fieldtype_accountsettings
 */
public class AccountSettingsTakeoutDataRenderer implements TakeoutDataRenderer {

    @Override
    public String getExtensionName() {
        return "fieldtype_accountsettings";
    }

    @Override
    public String render( FieldValue value ) {
        // No parsing or formatting is applied.
        return value.getValue();
    }
}
