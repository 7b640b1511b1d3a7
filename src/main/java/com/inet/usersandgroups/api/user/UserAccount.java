/*
 * Holds one user account as a snapshot that is never changed after construction: id, type,
 * modification and access timestamps, active flag, field values, login settings and permissions.
 * Every static factory goes through the private constructor, which copies the user data and wraps
 * copies of the given list and set in unmodifiable views, so later changes to the caller's objects
 * do not reach this account. Field values are read through getValue, which passes them through the
 * field's copyValue. The copyWith methods build a new account instead of changing this one.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.mail.EmailAddressUtils;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@InternalApi
public class UserAccount
{

    private final GUID id;

    private final long lastModified;

    private final long lastAccess;

    private final MutableUserData userData;

    private final boolean active;

    private final Set<Permission> permissions;

    private final List<LoginSettings> loginSettings;

    private final UserAccountType accountType;

    /**
     * The active flag is passed through unchanged; the two factories below fix it to true or
     * false.
     */
    public static UserAccount create( @Nonnull GUID id,
                                      UserAccountType accountType,
                                      long lastModified,
                                      long lastAccess,
                                      @Nonnull MutableUserData userData,
                                      @Nonnull List<LoginSettings> loginSettings,
                                      @Nonnull Set<Permission> permissions,
                                      boolean active )
    {
        return new UserAccount( id, accountType, lastModified, lastAccess, userData, loginSettings, permissions,
                                active );
    }

    public static UserAccount createForActiveUser( @Nonnull GUID id,
                                                   UserAccountType accountType,
                                                   long lastModified,
                                                   long lastAccess,
                                                   @Nonnull MutableUserData userData,
                                                   @Nonnull List<LoginSettings> loginSettings,
                                                   @Nonnull Set<Permission> permissions )
    {
        return new UserAccount( id, accountType, lastModified, lastAccess, userData, loginSettings, permissions, true );
    }

    public static UserAccount createForInactiveUser( @Nonnull GUID id,
                                                     UserAccountType accountType,
                                                     long lastModified,
                                                     long lastAccess,
                                                     @Nonnull MutableUserData userData,
                                                     @Nonnull List<LoginSettings> loginSettings,
                                                     @Nonnull Set<Permission> permissions )
    {
        return new UserAccount( id, accountType, lastModified, lastAccess, userData, loginSettings, permissions,
                                false );
    }

    private UserAccount( @Nonnull GUID id,
                         UserAccountType accountType,
                         long lastModified,
                         long lastAccess,
                         @Nonnull MutableUserData userData,
                         @Nonnull List<LoginSettings> loginSettings,
                         @Nonnull Set<Permission> permissions,
                         boolean active )
    {
        super();
        this.id = id;
        this.accountType = accountType;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        // Copying keeps this account independent of later put or remove calls on the caller's
        // MutableUserData; each value goes through its field's copyValue.
        this.userData = userData.copy();
        // The list is copied before wrapping, so getLoginSettings returns a view that neither the
        // caller nor later changes to the argument list can alter.
        this.loginSettings = Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.permissions = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
    }

    /**
     * Get a display name for this account. Uses the first and last name, otherwise the first email address, the
     * display name of the first login settings or the account id.
     *
     * @return a display name, never null or empty.
     */
    @Nonnull
    public String getDisplayName()
    {

        //Last name
        String lastName = getValue( UsersAndGroups.FIELD_LASTNAME );
        //First name
        String firstName = getValue( UsersAndGroups.FIELD_FIRSTNAME );

        // An empty string counts as missing, so a last name of "" with first name "Ann" returns
        // "Ann".
        boolean hasLastName = lastName != null && lastName.length() > 0;
        boolean hasFirstName = firstName != null && firstName.length() > 0;

        //Check if we have a lastname
        if( hasLastName )
        {
            //We have a lastname and we have a firstname
            if( hasFirstName )
            {
                //First + Last Added with a Space between
                StringBuilder cache = new StringBuilder();
                cache.append( firstName ).append( ' ' ).append( lastName );
                // Example: a first name of 10 characters and a last name of 45 give 10 + 1 + 45 =
                // 56 > 50, so only the last name is returned; a combined length of exactly 50 is
                // still used.
                if( cache.length() > 50 )
                {
                    return lastName;
                }
                else
                {
                    return cache.toString();
                }
            }
            else
            {
                return lastName;
            }
        }
        else if( hasFirstName )
        {
            return firstName;
        }
        else
        {
            //Email Adress can be Null
            String emailAddress = EmailAddressUtils.getFirstEmailAddress( getValue( UsersAndGroups.FIELD_EMAIL ) );
            // Fallback order when neither name is set: first email address, then the display name
            // of the first login settings entry, then the id's string form.
            if( emailAddress != null )
            {
                return emailAddress;
            }
            else if( !loginSettings.isEmpty() )
            {
                return loginSettings.get( 0 ).getDisplayName();
            }
            else
            {
                return id.toString();
            }
        }
    }

    public GUID getID()
    {
        return id;
    }

    public UserAccountType getAccountType()
    {
        return accountType;
    }

    public boolean isActive()
    {
        return active;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public long getLastAccess()
    {
        return lastAccess;
    }

    public Set<Permission> getPermissions()
    {
        return permissions;
    }

    public List<LoginSettings> getLoginSettings()
    {
        return loginSettings;
    }

    /**
     * Compares login sources with String.equals, so the match is exact and case-sensitive; the
     * result is a new list, empty when nothing matches.
     */
    public List<LoginSettings> getLoginSettingsFor( String loginSource )
    {
        return loginSettings.stream()
                            .filter( loginSetting -> loginSetting.getLoginSource().equals( loginSource ) )
                            .collect( Collectors.toList() );
    }

    /**
     * Returns null when no value is stored for the field; otherwise the stored value is passed
     * through the field's copyValue before it is returned.
     */
    public <VALUE> VALUE getValue( UserField<VALUE> userField )
    {
        Object value = userData.get( userField );
        return value == null
                             ? null
                             : userField.copyValue( (VALUE)value );
    }

    /**
     * MutableUserData builds a new set on each call, so changing the returned set does not affect
     * this account.
     */
    public Set<UserField<Object>> getIncludedFields()
    {
        return userData.getIncludedFields();
    }

    /**
     * Going through create copies the user data, login settings and permissions again; only
     * lastModified differs, lastAccess is kept.
     */
    public UserAccount copyWith( long lastModified )
    {
        return create( id, accountType, lastModified, lastAccess, userData, loginSettings, permissions, active );
    }

    /**
     * Same as the copy above, but both the active flag and lastModified are replaced.
     */
    public UserAccount copyWith( boolean newActiveStatus, long newLastModifiedTimestamp )
    {
        return create( id, accountType, newLastModifiedTimestamp, lastAccess, userData, loginSettings, permissions,
                       newActiveStatus );
    }

}
