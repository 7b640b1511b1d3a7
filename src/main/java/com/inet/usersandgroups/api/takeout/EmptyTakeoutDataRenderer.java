/*
 * Renderer named EmptyTakeoutDataRenderer that ignores the field value and always returns null, so
 * the field produces no takeout text.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Takeout renderer which does not do anything
 */
public class EmptyTakeoutDataRenderer implements TakeoutDataRenderer {
    @Override
    public String getExtensionName() {
        return "EmptyTakeoutDataRenderer";
    }

    @Override
    public String render( FieldValue value ) {
        return null;
    }
}
