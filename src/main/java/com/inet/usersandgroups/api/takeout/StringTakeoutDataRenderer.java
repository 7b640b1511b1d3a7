/*
 * Renders a plain string field by returning its stored value unchanged, under the fieldtype_string
 * extension name.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Takeout renderer for fieldtype_string
 */
public class StringTakeoutDataRenderer implements TakeoutDataRenderer {
    @Override
    public String getExtensionName() {
        return "fieldtype_string";
    }

    @Override
    public String render(  FieldValue value ) {
        return value.getValue();
    }
}
