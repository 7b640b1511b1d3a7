/*
 * Parses a login settings JSON value and renders each login as "display name: login display name",
 * joined by commas.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.user.LoginDescription;
import com.inet.usersandgroups.api.ui.fields.user.LoginSettingsDescription;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Takeout renderer for fieldtype_logins
 */
public class LoginTakeoutDataRenderer implements TakeoutDataRenderer {

    @Override
    public String getExtensionName() {
        return "fieldtype_logins";
    }

    @Override
    public String render( FieldValue value ) {
        // Parsing errors are not caught in this method.
        LoginSettingsDescription loginSettings = new Json().fromJson( value.getValue(), LoginSettingsDescription.class );
        StringBuilder builder = new StringBuilder();
        // first suppresses the separator before the first entry, e.g. two logins give "A: a, B:
        // b"; no logins give an empty string.
        boolean first = true;
        for( LoginDescription login : loginSettings.getLogins() ) {
            if( !first ) {
                builder.append( ", " );
            }
            builder.append( login.getDisplayName() + ": " + login.getLoginDisplayName() );
            first = false;
        }
        return builder.toString();
    }
}
