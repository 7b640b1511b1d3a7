package com.inet.usersandgroups.api.user;

import com.inet.annotations.PublicApi;
import com.inet.classloader.I18nMessages;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

/**
 * Enum defining the different types a account can have. Most important is the difference between standard and
 * adminitrator accounts.
 */
@PublicApi
public enum UserAccountType
{
    /**
     * An account with full permissions to add/delete/change permissions of/for other accounts and read/write users data
     */
    Administrator,

    /**
     * A guest account.
     */
    Guest,

    /**
     * A regular account which has limited access. It may have several {@link LoginSettings} attached.
     */
    Standard;

    /**
     * Get a localised description of the account type for use in user interface elements. For the standard account the
     * prefix contains also the product title.
     *
     * @return the localised display name of this account type.
     */
    public String getDisplayName()
    {
        // Message keys are built from the constant name, e.g. "useraccounttype.Guest", so renaming
        // a constant needs matching keys in the bundle. The bundle is loaded on each call.
        String userAccountType = new I18nMessages( "com/inet/usersandgroups/structure/i18n/ConfigStructure", UserAccountType.class )
                                                                                                                       .getMsg( "useraccounttype."
                                                                                                                                + name() );
        // Only Standard is prefixed with the product title, giving "<title> <label>". This needs
        // an ApplicationDescription instance registered with the plugin manager.
        if( this == Standard )
        {
            String title = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class )
                                              .getRemoteGuiInformation().getProductTitle();
            return title + ' ' + userAccountType;
        }
        return userAccountType;
    }

    /**
     * Get a button label for user interface elements which can be used to create the specified type of user accounts.
     *
     * @return the localised button label of this account type.
     */
    public String getCreateLabel()
    {
        // Only Standard has its own ".createlabel" key; the other types reuse their display name.
        return this == Standard
                                ? new I18nMessages( "com/inet/usersandgroups/structure/i18n/ConfigStructure", UserAccountType.class )
                                                                                                                       .getMsg( "useraccounttype."
                                                                                                                                + name()
                                                                                                                                + ".createlabel" )
                                : getDisplayName();
    }

    /**
     * Get a localised description of this accounts which can be used to the user to a short explanation of this type
     * of accounts.
     *
     * @return the localised description of this account type, null for the standard account type.
     */
    public String getDescription()
    {
        // Standard, and any constant added later, gets null. Only Administrator and Guest look up
        // a ".description" key.
        return this != Administrator && this != Guest
                                                      ? null
                                                      : new I18nMessages( "com/inet/usersandgroups/structure/i18n/ConfigStructure",
                                                                          UserAccountType.class )
                                                                                                 .getMsg( "useraccounttype."
                                                                                                          + name()
                                                                                                          + ".description" );
    }

}
