package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.SecurityEventLog;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login state of a session. A login processor knows the login ID of the user, its login source and its roles.
 * The user account of the login is searched or created on the first access of {@link #getUserAccountID()}.
 */
@InternalApi
public abstract class LoginProcessor
{

    /**
     * The logger for the authentication.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Authentication" );

    /**
     * One login per session.
     */
    private static final SessionLocal<LoginProcessor> CURRENT = new SessionLocal<>();

    /**
     * Static, so setCurrentForAllThreads affects every session and thread. While it is set it
     * hides the session logins.
     */
    private static LoginProcessor allThreadsProcessor;

    @Nullable
    private final AuthenticationDescription description;

    private String accountLoginID;

    private GUID userAccountID;

    /**
     * Create a new instance.
     *
     * @param description the login method that has created this processor, null if not created by a provider
     */
    protected LoginProcessor( @Nullable AuthenticationDescription description )
    {
        this.description = description;
    }

    /**
     * Get the login of the current session. If a login was set for all threads, this one is returned.
     *
     * @return the current login or null
     */
    @Nullable
    public static LoginProcessor getCurrent()
    {
        // A login for all threads takes precedence over the session login.
        return allThreadsProcessor != null ? allThreadsProcessor : CURRENT.get();
    }

    /**
     * Set the login of the current session.
     *
     * @param loginProcessor the login, may be null
     */
    public static void setCurrent( @Nullable LoginProcessor loginProcessor )
    {
        CURRENT.set( loginProcessor );
    }

    /**
     * Set the login which is returned by {@link #getCurrent()} regardless of the thread. Its user account becomes the
     * user account of all threads. Call it with <code>null</code> to switch this mode off.
     *
     * @param loginProcessor the login for all threads, null cancels this mode
     */
    public static void setCurrentForAllThreads( @Nullable LoginProcessor loginProcessor )
    {
        allThreadsProcessor = loginProcessor;
        // getUserAccountID may search or create the account and inform listeners at this point.
        // Null switches the user manager's all-threads mode off too.
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( loginProcessor == null ? null : loginProcessor.getUserAccountID() );
    }

    /**
     * Get the login method that has created this processor.
     *
     * @return the description or null
     */
    @Nullable
    public AuthenticationDescription getAuthenticationDescription()
    {
        return description;
    }

    /**
     * Get the ID of the user in the login source, for example the user name.
     *
     * @return the login ID or null if the user is not logged in (yet)
     */
    @Nullable
    public abstract String getLoginID();

    /**
     * Get the name of the source of the login ID. Together with the login ID it identifies the user account.
     *
     * @return the login source
     */
    @Nonnull
    public abstract String getLoginSource();

    /**
     * Check if the logged in user has the given role in its login source.
     *
     * @param role the role name
     * @return true if the user has the role
     */
    public abstract boolean isWebUserInRole( String role );

    /**
     * Get the type of the user account that is created for a new login.
     *
     * @return the account type
     */
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Standard;
    }

    /**
     * Check if this login was done with the master password.
     *
     * @return true for the master login
     */
    public boolean isMasterPassword()
    {
        // The master login is recognized only by the login source "master".
        return "master".equals( getLoginSource() );
    }

    /**
     * Get the ID of the user account of the login. On the first call for a login ID the account is searched or
     * created, the login is logged and the {@link LoginListener} of the user manager is informed.
     *
     * @return the account ID or null if there is no login
     */
    @Nullable
    public GUID getUserAccountID()
    {
        String loginID = getLoginID();
        if( loginID == null )
        {
            return null;
        }
        // The account is cached per login ID. If the subclass later reports another login ID, the
        // account is looked up again.
        if( userAccountID == null || !Objects.equals( loginID, accountLoginID ) )
        {
            UserAccount account = getOrCreateUserAccount( loginID );
            if( account == null )
            {
                // Nothing is cached on failure, so the next call tries again.
                return null;
            }
            // The cache is set before logging and the listener call. A listener that calls
            // getUserAccountID again then gets the cached ID instead of recursing.
            accountLoginID = loginID;
            userAccountID = account.getID();
            // Logged once per new login ID, not on every call.
            SecurityEventLog.UserLogin.log( loginID );
            UserManager userManager = UserManager.getInstance();
            if( userManager instanceof LoginListener )
            {
                ((LoginListener)userManager).userLoggedIn( account, this );
            }
        }
        return userAccountID;
    }

    /**
     * Search the active user account with the login settings of this login or create a new one.
     *
     * @param loginID the login ID
     * @return the user account or null if no account was created, for example while signing up
     */
    @Nullable
    protected UserAccount getOrCreateUserAccount( String loginID )
    {
        // Only active accounts are found. A new account may be refused, for example a Standard
        // account while new users are not allowed.
        UserAccount account = UserManager.getInstance().findActiveUserAccount( getLoginSource(), loginID );
        if( account == null )
        {
            account = LoginApiAccessor.getInstance().createUserAccount( getUserAccountType(), createLoginSettings( loginID ) );
        }
        return account;
    }

    /**
     * Create the login settings that link a user account with this login.
     *
     * @param loginID the login ID
     * @return the login settings
     */
    @Nonnull
    public LoginSettings createLoginSettings( String loginID )
    {
        return new LoginSettings( getLoginSource(), loginID, null );
    }

    /**
     * Get this login or a wrapped login as the given class.
     *
     * @param <T> the type
     * @param clazz the requested class
     * @return the login as the given class or null if it is not of this class
     */
    @Nullable
    public <T> T unwrap( Class<T> clazz )
    {
        // Returns this processor when it is of the class. Wrapping logins override this to reach
        // the wrapped one.
        return clazz.isInstance( this ) ? clazz.cast( this ) : null;
    }

}
