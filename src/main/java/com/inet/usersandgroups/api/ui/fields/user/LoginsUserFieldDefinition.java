/*
 * Builds and saves the login-settings field of a user form. getFieldValue turns each of the
 * account's LoginSettings into a LoginDescription by matching its login source against the
 * registered authentication descriptions. It then serializes the list to JSON, along with the
 * system login's display name when the caller has the users-and-groups manager permission. The
 * static putLoginInSession keeps newly created logins in an HTTP session map keyed by uid. save
 * later looks up each submitted uid in that map to queue additions, and queues removal of each
 * current login that no submitted entry matches, so putLoginInSession must run in the same session
 * before save for an added login to be picked up.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

/**
 * UserFieldDefinition to read/update the login settings of a user.
 */
public class LoginsUserFieldDefinition extends UserFieldDefinition<LoginSettingsDescription>
{

    /**
     * Session attribute under which the uid-to-LoginSettings map of logins added in this session
     * is kept; putLoginInSession writes it and save reads it.
     */
    private static final String SESSION_KEY = "addedLoginSettings";

    /**
     * Create a LoginsUserFieldDefinition which will create a FieldValue with the login settings.
     */
    public LoginsUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_logins", prio );
    }

    @Override
    public FieldValue getFieldValue( UserAccount account )
    {
        // Starts empty so that a null account yields no logins but still reports the system login
        // name below.
        List<LoginSettings> loginSettings = new ArrayList<>();
        if( account != null )
        {
            loginSettings = account.getLoginSettings();
        }
        // Copied once so that the inner loop can scan it for every login setting.
        List<AuthenticationDescription> authentications = new ArrayList<>( LoginManager.getAllAuthenticationDescriptions() );
        List<LoginDescription> logins = new ArrayList<>();
        for( LoginSettings loginSetting : loginSettings )
        {
            boolean removable = isDeletable( loginSettings, loginSetting, account );
            String loginsource = loginSetting.getLoginSource();
            String loginID = loginSetting.getLoginID();
            String displayname = loginSetting.getDisplayName();
            // Defaults to the raw login source; it is replaced by the provider name only when a
            // description matches by name.
            String loginSourceName = loginsource;
            AuthenticationDescription authentication = null;
            for( AuthenticationDescription description : authentications )
            {
                // A source of "system" is matched by provider type rather than by name, so
                // loginSourceName stays "system"; descriptions of other providers are skipped
                // until the system provider is found.
                if( "system".equals( loginsource ) )
                {
                    if( !(description.getProvider() instanceof SystemAuthenticationProvider) )
                    {
                        continue;
                    }
                    authentication = description;
                    break;
                }
                if( description.getName().equals( loginsource ) )
                {
                    authentication = description;
                    loginSourceName = description.getProvider().name();
                    break;
                }
            }
            // Logins whose source matches no registered authentication are left out of the field
            // value.
            if( authentication != null )
            {
                String name = authentication.getName();
                String typeName = authentication.getDisplayName();
                String typeColor = authentication.getColor();
                LoginDescription value = new LoginDescription( loginSourceName, name, typeName, typeColor, loginID, displayname, removable );
                logins.add( value );
            }
        }

        // The system login's display name is sent only when the current user holds the manager
        // permission; otherwise it stays null.
        String systemLoginName = null;
        if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
        {
            for( AuthenticationDescription authentication : LoginManager.getAllAuthenticationDescriptions() )
            {
                if( authentication.getProvider() instanceof SystemAuthenticationProvider )
                {
                    systemLoginName = authentication.getDisplayName();
                    break;
                }
            }
        }

        LoginSettingsDescription description = new LoginSettingsDescription(logins, systemLoginName);
        FieldValue fieldValue = new FieldValue( new Json().toJson( description ) );
        // Shown in the preview only when at least one login matched an authentication.
        fieldValue.setVisibleInPreview( logins != null && !logins.isEmpty() );
        return fieldValue;
    }

    /**
     * Hook that getFieldValue calls for each login; this implementation marks every login
     * removable, and its parameters let an override decide based on the other logins or the
     * account.
     */
    @SuppressWarnings("unused")
    protected boolean isDeletable( List<LoginSettings> loginSettings, LoginSettings loginSetting, UserAccount account )
    {
        return true;
    }

    @Override
    public LoginSettingsDescription convertFromString( String value )
    {
        // An empty value yields an empty description with no system login name instead of being
        // parsed as JSON.
        if( StringFunctions.isEmpty( value ) )
        {
            return new LoginSettingsDescription( new ArrayList<>(), null);
        }
        return new Json().fromJson( value, LoginSettingsDescription.class );
    }

    @Override
    public String getLabel() {
        //we want no default label
        return null;
    }

    @Override
    public void save( UserAccount account, UserUpdateData userUpdate, Object value )
    {
        // Reads the map filled by putLoginInSession; it is null when no login was added in this
        // session.
        HttpSession httpSession = SessionStore.getHttpSession();
        @SuppressWarnings("unchecked")
        HashMap<String, LoginSettings> addedLoginSettings = (HashMap<String, LoginSettings>)httpSession.getAttribute( SESSION_KEY );
        List<LoginSettings> currentLogins = account != null ? account.getLoginSettings() : Collections.emptyList();
        // value must be the LoginSettingsDescription produced by convertFromString; any other type
        // fails the cast.
        List<LoginDescription> updateLogins = ((LoginSettingsDescription) value).getLogins();

        //Prepare the new Logins
        for( LoginDescription updateLogin : updateLogins )
        {
            // Only submitted entries whose uid was registered in the session map become additions;
            // entries for existing logins find no map entry and add nothing. For example,
            // submitted uids a and b with only a in the map queue just a's LoginSettings.
            if( addedLoginSettings != null )
            {
                LoginSettings addedLogin = addedLoginSettings.get( updateLogin.getUid() );
                if( addedLogin != null )
                {
                    userUpdate.addAddedLoginSettings( addedLogin );
                }
            }
        }

        //get removed Logins.
        for( LoginSettings curLogin : currentLogins )
        {
            // A current login is kept when some submitted entry matches its source and login ID;
            // every other current login is queued for removal, so an empty submitted list removes
            // all of them.
            if( !hasMatchingLogin( updateLogins, curLogin ) )
            {
                //this account was changed, so remove
                userUpdate.addRemovedLoginSettings( curLogin );
            }
        }
    }

    /**
     * Check if any login of the given loginDescriptions contains information matching the login of attribute
     * account.
     * @param loginDescriptions List of LoginDescriptions to search for.
     * @param account the LoginSettings to search for.
     * @return true, if the settings were found.
     */
    private boolean hasMatchingLogin( List<LoginDescription> loginDescriptions, LoginSettings account )
    {
        for( LoginDescription loginDescription : loginDescriptions )
        {
            // The login source is compared with both the login type and the provider of each
            // entry, so an entry matches whichever of the two holds the source; the login ID must
            // match in either case.
            if( (Objects.equals( loginDescription.getLogintype(), account.getLoginSource() ) || Objects.equals( loginDescription.getProvider(), account.getLoginSource() )) && Objects.equals( loginDescription.getLoginID(), account.getLoginID() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Put a new login so that it can be saved later.
     *
     * @param uid the uid that was written within the added Login. It is used to connect form field with login.
     * @param login to be included into the added logins.
     */
    public static void putLoginInSession( @Nonnull String uid, @Nonnull LoginSettings login )
    {
        // Both arguments are required, so a null fails at once instead of being stored as a key or
        // value.
        Objects.requireNonNull( uid );
        Objects.requireNonNull( login );

        HttpSession httpSession = SessionStore.getHttpSession();
        @SuppressWarnings("unchecked")
        HashMap<String, LoginSettings> addedLoginSettings = (HashMap<String, LoginSettings>)httpSession.getAttribute( SESSION_KEY );
        // The map is created and stored in the session only once; later calls add to that same
        // stored instance, which save then reads.
        if( addedLoginSettings == null )
        {
            addedLoginSettings = new HashMap<>();
            httpSession.setAttribute( SESSION_KEY, addedLoginSettings );
        }
        // A repeated uid replaces the login stored earlier under it.
        addedLoginSettings.put( uid, login );
    }

}
