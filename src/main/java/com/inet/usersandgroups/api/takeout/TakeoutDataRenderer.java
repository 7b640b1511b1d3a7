package com.inet.usersandgroups.api.takeout;

import com.inet.plugin.NamedExtension;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * An implementation of TakeoutDataRenderer renders a fields FieldValue into a string which should be shown as takeout data.
 *
 * <p>
 * The return value of {@link #render(FieldValue)} can be null.
 */
public interface TakeoutDataRenderer extends NamedExtension {

    /**
     * Renders the field value in to a String that could be displayed in the takeout page.
     *
     * @param value value for a field
     *    The format depends of the actual field.
     * @return the rendered content, can be null
     */
    public String render( FieldValue value );
}
