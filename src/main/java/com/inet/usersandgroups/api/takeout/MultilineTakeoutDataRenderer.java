/*
 * Renders a multiline field by returning its stored string unchanged, line breaks included;
 * registered as fieldtype_multiline.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Takeout renderer for fieldtype_multiline
 */
public class MultilineTakeoutDataRenderer implements TakeoutDataRenderer {
    @Override
    public String getExtensionName() {
        return "fieldtype_multiline";
    }


    @Override
    public String render( FieldValue value ) {
        return value.getValue();
    }
}
