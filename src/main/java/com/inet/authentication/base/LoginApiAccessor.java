package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.RecoveryConfigValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class allows login modules to create user accounts over the UserManager.
 */
@InternalApi
public class LoginApiAccessor
{

    /**
     * I18n of this module
     */
    public final static I18nMessages I18N = new I18nMessages( "com.inet.authentication.i18n.Authentication",
                                                              LoginApiAccessor.class );

    /**
     * Not final, so setInstance can replace it within the package.
     */
    @Nonnull
    private static LoginApiAccessor instance = new LoginApiAccessor();

    /**
     * get() is called on every account creation rather than once at class load.
     */
    private static final RecoveryConfigValue<Boolean> ALLOW_NEW_USER = new RecoveryConfigValue<>( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER );

    /**
     * Package private; use {@link #getInstance()}.
     */
    LoginApiAccessor()
    {
        // nothing to do
    }

    /**
     * Get the instance of this api.
     *
     * @return the instance, never null
     */
    @Nonnull
    public static LoginApiAccessor getInstance()
    {
        return instance;
    }

    static void setInstance( @Nonnull LoginApiAccessor instance )
    {
        // Rejecting null keeps getInstance from ever returning null.
        Objects.requireNonNull( instance );
        LoginApiAccessor.instance = instance;
    }

    /**
     * Create a user account with empty user data. The {@link LoginSettings} object links the user account with an
     * authentication provider. Standard accounts are only created if {@link ConfigKey#AUTHENTICATION_ALLOW_NEW_USER}
     * allows new users.
     *
     * @param type the account type to create
     * @param loginSettings the login settings to link the user account with an authentication provider
     * @return the created user account or null
     * @throws IllegalArgumentException if the account can not be created with the given parameters
     */
    @Nullable
    public UserAccount createUserAccount( @Nonnull UserAccountType type, @Nonnull LoginSettings loginSettings )
        throws IllegalArgumentException
    {
        // Only Standard accounts depend on this setting. Other account types always go to the user
        // manager.
        if( type == UserAccountType.Standard && !ALLOW_NEW_USER.get().booleanValue() )
        {
            // only the users that already have an account can log in
            return null;
        }
        // The account starts with empty user data; only the login settings link it to the login.
        return UserManager.getInstance().createUserAccount( type, new MutableUserData(), loginSettings );
    }

    /**
     * Check if a login provider can be configured to fetch unknown users from its external user source and add them
     * as user accounts.
     *
     * @return true if the add sign up mode is active
     */
    public boolean isAddSignUpMode()
    {
        // Always false in this implementation.
        return false;
    }

}
