package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * The mode in which the configuration is shown. A higher mode shows everything of the lower modes.
 */
@InternalApi
public enum ConfigMode
{
    /**
     * Only the normal settings are shown.
     */
    Normal,

    /**
     * The advanced settings are shown too.
     */
    Advanced;

    /**
     * Get the mode of the current user from the view settings of the account.
     *
     * @return the mode, {@link #Normal} if there is no current user or no view settings
     */
    @Nonnull
    public static ConfigMode getCurrent()
    {
        // Without a current user, the mode is Normal.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account != null )
        {
            String viewConfig = account.getValue( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG );
            // JSON is parsed only for a non-empty value. A stored object without "advanced" yields
            // false and so Normal.
            if( viewConfig != null && !viewConfig.isEmpty() && new Json().fromJson( viewConfig, ConfigViewConfig.class ).isAdvanced() )
            {
                return Advanced;
            }
        }
        return Normal;
    }
}
