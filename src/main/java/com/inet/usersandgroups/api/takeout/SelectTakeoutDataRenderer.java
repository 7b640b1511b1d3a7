/*
 * Renders a select field by parsing its JSON value into a SelectOption and returning that option's
 * label.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Takeout renderer for fieldtype_select
 */
public class SelectTakeoutDataRenderer implements TakeoutDataRenderer {
    @Override
    public String getExtensionName() {
        return "fieldtype_select";
    }

    @Override
    public String render( FieldValue value ) {
        // Parsing errors are not caught here, so malformed JSON surfaces to the caller.
        SelectOption option = new Json().fromJson( value.getValue(), SelectOption.class );
        return option.getLabel();
    }
}
