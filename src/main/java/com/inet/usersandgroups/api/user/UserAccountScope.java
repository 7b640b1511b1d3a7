package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;

import java.io.Closeable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Switches the session's account and the current LoginProcessor for the lifetime of the scope and
 * restores both in close(). Scopes nest because each one remembers the values it replaced. Close
 * them in reverse order of creation, typically with try-with-resources.
 */
@InternalApi
public class UserAccountScope implements Closeable
{
    private GUID previousAccountID;

    private LoginProcessor previousLoginProcessor;

    private Boolean previousUserActive;

    public UserAccountScope( GUID accountID, LoginProcessor loginProcessor )
    {
        super();
        UserManager userManager = UserManager.getInstance();
        // The previous state is captured before anything is swapped, so close() must run on the
        // same session to restore the right values.
        previousAccountID = userManager.getCurrentUserAccountID();
        previousLoginProcessor = LoginProcessor.getCurrent();
        // Marking the session active lets getCurrentUserAccount return the account even when it is
        // inactive. It also skips the logout notification if the account no longer exists.
        previousUserActive = userManager.swapSessionAccount( accountID, true );
        LoginProcessor.setCurrent( loginProcessor );
    }

    /**
     * Create a new UserAccountScope for the provided accountID
     *
     * @param accountID the account for which the scope should be opened
     * @return a new UserAccountScope instance which has to be closed after it has been used!
     */
    @Nonnull
    public static UserAccountScope create( GUID accountID )
    {
        // The login processor is looked up before the scope swaps the session account.
        return new UserAccountScope( accountID,
                                     UserManager.getInstance().getNonSessionLoginProcessor( accountID ) );
    }

    /**
     * Create a new UserAccountScope using the {@link LoginProcessor} of the privileged account
     *
     * @return a new UserAccountScope instance which has to be closed after it has been used!
     */
    @Nonnull
    public static UserAccountScope createPrivileged()
    {
        PrivilegedLoginProcessor privilegedLogin = new PrivilegedLoginProcessor();
        return new UserAccountScope( privilegedLogin.getUserAccountID(), privilegedLogin );
    }

    /**
     * Create a new UserAccountScope using a {@link LoginProcessor} for the user with the provided login ID
     *
     * @param loginID the login ID of the user
     * @return a new UserAccountScope instance which has to be closed after it has been used!
     */
    @Nonnull
    public static UserAccountScope createUser( @Nonnull String loginID )
    {
        UserLoginProcessor userLogin = new UserLoginProcessor( loginID );
        // The account ID is resolved once, when the scope opens, through getOrCreateUserAccount
        // for this login ID.
        return new UserAccountScope( userLogin.getUserAccountID(), userLogin );
    }

    @Override
    public void close()
    {
        // Restores both the account ID and the active flag captured when the scope opened.
        UserManager.getInstance().swapSessionAccount( previousAccountID, previousUserActive );
        LoginProcessor.setCurrent( previousLoginProcessor );
    }

    private static class PrivilegedLoginProcessor extends LoginProcessor
    {

        private PrivilegedLoginProcessor()
        {
            super( null );
        }

        @Override
        public boolean isWebUserInRole( String role )
        {
            // Grants every web role.
            return true;
        }

        @Override
        @Nullable
        public String getLoginID()
        {
            return "privileged";
        }

        @Override
        @Nonnull
        public String getLoginSource()
        {
            return "privileged";
        }

        @Override
        public UserAccountType getUserAccountType()
        {
            return UserAccountType.Administrator;
        }

        @Override
        @Nullable
        public GUID getUserAccountID()
        {
            return UserManager.PRIVILEGED_ACCOUNT_ID;
        }

    }

    private static class UserLoginProcessor extends LoginProcessor
    {

        private String loginID;

        UserLoginProcessor( String loginID )
        {
            super( null );
            this.loginID = loginID;
        }

        @Override
        @Nonnull
        public String getLoginSource()
        {
            return "system";
        }

        @Override
        public boolean isWebUserInRole( String role )
        {
            // Denies every web role.
            return false;
        }

        @Override
        @Nullable
        public String getLoginID()
        {
            return loginID;
        }

        @Override
        public UserAccountType getUserAccountType()
        {
            return UserAccountType.Standard;
        }

        @Override
        @Nullable
        public GUID getUserAccountID()
        {
            return getOrCreateUserAccount( getLoginID() ).getID();
        }

    }

}
