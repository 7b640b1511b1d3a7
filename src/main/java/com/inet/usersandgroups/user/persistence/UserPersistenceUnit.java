package com.inet.usersandgroups.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container for the data of a user account that is converted to and from JSON with our JSON library. All values are
 * stored as strings, the login settings and permissions in their JSON form.
 */
@JsonData
public class UserPersistenceUnit
{

    public static final String PROPERTY_ACCOUNTTYPE   = "accountType";

    public static final String PROPERTY_LASTMODIFIED  = "lastModified";

    public static final String PROPERTY_LASTACCESS    = "lastAccess";

    public static final String PROPERTY_ACTIVE        = "active";

    public static final String PROPERTY_LOGINSETTINGS = "loginSettings";

    public static final String PROPERTY_PERMISSIONS   = "permissions";

    private HashMap<String, String> properties;

    private HashMap<String, String> fields;

    /**
     * Creates a new persistence unit which contains no data and is only used as a replacement in case that the original
     * persistence unit is corrupted.
     *
     * @return the empty persistence unit
     */
    public static UserPersistenceUnit createReplacementForCorruptedData()
    {
        return new UserPersistenceUnit();
    }

    /**
     * This leaves both maps null. Every getter treats a null map as "nothing stored" and returns
     * its default instead of failing.
     */
    private UserPersistenceUnit()
    {
    }

    /**
     * Creates a new persistence unit with the given user account data.
     *
     * @param accountType the type of the account, not null
     * @param lastModified the last modified time stamp
     * @param lastAccess the time stamp of the last access
     * @param active whether the account is active
     * @param fields the field keys and their JSON values, not null
     * @param loginSettings the logins of the account, not null
     * @param permissions the keys of the permissions, not null
     */
    public UserPersistenceUnit( UserAccountType accountType,
                                long lastModified,
                                long lastAccess,
                                boolean active,
                                HashMap<String, String> fields,
                                List<LoginSettings> loginSettings,
                                Set<String> permissions )
    {
        this.properties = new HashMap<>();
        properties.put( PROPERTY_ACCOUNTTYPE, accountType.name() );
        properties.put( PROPERTY_LASTMODIFIED, String.valueOf( lastModified ) );
        properties.put( PROPERTY_LASTACCESS, String.valueOf( lastAccess ) );
        properties.put( PROPERTY_ACTIVE, String.valueOf( active ) );
        // Logins and permissions are kept as JSON text inside the string map. getLoginSettings and
        // getPermissions parse them back and fall back to empty collections.
        properties.put( PROPERTY_LOGINSETTINGS, new Json().toJson( loginSettings ) );
        properties.put( PROPERTY_PERMISSIONS, new Json().toJson( permissions ) );

        // The map is kept as passed, not copied. Later changes by the caller show up in this unit.
        this.fields = fields;
    }

    /**
     * Computes the logins of an account after adding and removing logins. Logins to add that are already present are
     * not added twice.
     *
     * @param loginSettings the current logins
     * @param loginsToAdd the logins to add
     * @param loginsToRemove the logins to remove
     * @return the new list of logins
     */
    public static List<LoginSettings> updateLoginSettings( List<LoginSettings> loginSettings, List<LoginSettings> loginsToAdd,
                                                           List<LoginSettings> loginsToRemove )
    {
        // This copies the list so that the caller's list is left unchanged.
        List<LoginSettings> result = new ArrayList<>( loginSettings );
        // Removing comes before adding, so a login that is in both lists ends up present. Matching
        // uses LoginSettings.equals.
        result.removeAll( loginsToRemove );
        for( LoginSettings login : loginsToAdd )
        {
            // This keeps the list free of duplicates added here. Duplicates already in
            // loginSettings stay.
            if( !result.contains( login ) )
            {
                result.add( login );
            }
        }
        return result;
    }

    /**
     * Returns the account type as defined when creating this persistence unit.
     *
     * @return the account type or {@link UserAccountType#Standard} if the stored value could not be parsed.
     */
    public UserAccountType getAccountType()
    {
        String accountType = getProperty( PROPERTY_ACCOUNTTYPE );
        try
        {
            // A missing value gives Standard. A stored name that matches no constant makes valueOf
            // throw IllegalArgumentException, which also gives Standard.
            return accountType == null ? UserAccountType.Standard : UserAccountType.valueOf( accountType );
        }
        catch( IllegalArgumentException e )
        {
            return UserAccountType.Standard;
        }
    }

    /**
     * Returns the last modified time stamp as defined when creating this persistence unit.
     *
     * @return the last modified time stamp or system time if the stored value could not be parsed.
     */
    public long getLastModified()
    {
        try
        {
            // Long.parseLong(null) also throws NumberFormatException, so a missing value lands in
            // the fallback as well.
            return Long.parseLong( getProperty( PROPERTY_LASTMODIFIED ) );
        }
        catch( NumberFormatException e )
        {
            // The fallback is the time of the call, so repeated calls on a corrupted unit return
            // different values.
            return System.currentTimeMillis();
        }
    }

    /**
     * Returns the time stamp of the last access as defined when creating this persistence unit.
     *
     * @return the time stamp of the last access or 0 if the stored value could not be parsed.
     */
    public long getLastAccess()
    {
        try
        {
            // A missing or unparseable value gives 0, the same as "never accessed".
            return Long.parseLong( getProperty( PROPERTY_LASTACCESS ) );
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * Returns whether the account is active as defined when creating this persistence unit.
     *
     * @return whether the account is active, false if the stored value is missing
     */
    public boolean isActive()
    {
        // Boolean.parseBoolean is true only for "true" in any case. Null or any other text gives
        // false.
        return Boolean.parseBoolean( getProperty( PROPERTY_ACTIVE ) );
    }

    /**
     * Returns all fields and their respective values that were defined when creating this persistence unit.
     *
     * @return all fields and their JSON values as map or an empty map if the fields were not defined
     */
    public HashMap<String, String> getFields()
    {
        // When present, the stored map itself is returned, so changes to it change this unit. The
        // empty map is new on each call and changes to it are lost.
        return fields == null ? new HashMap<>() : fields;
    }

    /**
     * Returns all logins that were defined when creating this persistence unit.
     *
     * @return all logins or an empty list if the logins could not be parsed.
     */
    public List<LoginSettings> getLoginSettings()
    {
        String loginSettings = getProperty( PROPERTY_LOGINSETTINGS );
        if( loginSettings == null )
        {
            return new ArrayList<>();
        }
        try
        {
            // Malformed JSON gives an empty list rather than an error, the same as missing logins.
            return new Json().fromJson( loginSettings, new JsonParameterizedType( ArrayList.class, LoginSettings.class ) );
        }
        catch( JsonException e )
        {
            return new ArrayList<>();
        }
    }

    /**
     * Returns all permissions that were defined when creating this persistence unit.
     *
     * @return all permission keys or an empty set if the permissions could not be parsed.
     */
    public Set<String> getPermissions()
    {
        String permissions = getProperty( PROPERTY_PERMISSIONS );
        if( permissions == null )
        {
            return new HashSet<>();
        }
        try
        {
            // Malformed JSON gives an empty set, the same as no permissions.
            return new Json().fromJson( permissions, new JsonParameterizedType( Set.class, String.class ) );
        }
        catch( JsonException e )
        {
            return new HashSet<>();
        }
    }

    /**
     * Returns the property with the given key or null if the key is not part of the persistence unit.
     *
     * @param key the property key
     * @return the property value, null if the key is not part of the persistence unit.
     */
    private String getProperty( String key )
    {
        // properties is null only in a unit made by createReplacementForCorruptedData.
        return properties == null ? null : properties.get( key );
    }

}
