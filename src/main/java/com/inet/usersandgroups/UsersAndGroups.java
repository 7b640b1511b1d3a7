package com.inet.usersandgroups;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.user.fields.FieldEmail;
import com.inet.usersandgroups.api.user.fields.FieldFirstName;
import com.inet.usersandgroups.api.user.fields.FieldLastName;
import com.inet.usersandgroups.api.user.fields.FieldUserBlockingNotice;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Constants and shared helpers of the users and groups API: the built-in user fields, group types and groups, the
 * logger and the translations.
 */
@InternalApi
public class UsersAndGroups
{
    /** The logger of the users and groups API. */
    public static final Logger       LOGGER                              = LogManager.getLogger( "UsersAndGroups" );

    /** The translations of the users and groups API. */
    public static final I18nMessages MSG                                 = new I18nMessages( "com.inet.usersandgroups.i18n.LanguageResources", UsersAndGroups.class );

    /** The email addresses of a user. */
    public static final UserField<String> FIELD_EMAIL                    = new FieldEmail();

    /** The first name of a user. */
    public static final UserField<String> FIELD_FIRSTNAME                = new FieldFirstName();

    /** The last name of a user. */
    public static final UserField<String> FIELD_LASTNAME                 = new FieldLastName();

    /** The blocking notice of a user; a user with a value is locked. */
    public static final UserField<String> FIELD_USER_LOCKED              = new FieldUserBlockingNotice();

    /** The notification settings of a user as JSON. */
    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS     = new UserField<String>( "notificationsettings" ) {
    };

    /** The settings of the configuration view of a user as JSON. */
    public static final UserField<String> USERFIELD_CONFIG_VIEWCONFIG    = new UserField<String>( "configviewconfig" ) {
    };

    /** The type of the group of administrators. Its members have all permissions. */
    public static final GroupType    GROUPTYPE_ADMIN                     = GroupType.of( "admin" );

    /** The type of the group of all users. */
    public static final GroupType    GROUPTYPE_ALLUSERS                  = GroupType.of( "allusers" );

    /** The type of groups whose members are given by the login (the roles of a user). */
    public static final GroupType    GROUPTYPE_AUTH                      = GroupType.of( "auth" );

    /** The type of standard groups. */
    public static final GroupType    GROUPTYPE_STANDARD                  = GroupType.of( "standard" );

    /** The ID of the group of administrators. */
    public static final GUID         GROUPID_ADMIN                       = new GUID( "administrators" );

    /** The ID of the group of all users. */
    public static final GUID         GROUPID_ALLUSERS                    = new GUID( "allusers" );

    /** The key of the group of all users. */
    public static final UserGroupKey GROUP_ALLUSERS                      = UserGroupKey.of( "allusers", GROUPTYPE_ALLUSERS );

    /** The permission to manage users and groups, registered in the category of the administration. */
    public static final Permission   PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager.add( "usersandgroupsmanager", "administration", null, 6600, false,
                                                                                                        UsersAndGroups.class );

    /**
     * Returns the display name of a built-in field or search tag.
     *
     * @param key the key of the field
     * @return the translated name
     */
    @Nonnull
    public static String getFieldDisplayName( String key )
    {
        // The key gets the prefix "field.", so the key "email" is looked up as "field.email".
        return MSG.getMsg( "field." + key );
    }

    /**
     * Throws if the collection is null or contains null.
     *
     * @param collection the collection to check
     * @param name the description of the collection for the message, e.g. {@code list "fields"}
     * @throws IllegalArgumentException if the collection is null or contains null
     */
    public static void throwIfNullOrContainsNull( Collection<?> collection, String name )
    {
        // Checked first, with its own message, so the caller can tell a null collection from a
        // null element. An empty collection passes.
        if( collection == null )
        {
            throw new IllegalArgumentException( name + " must not be null" );
        }
        // Iterates instead of calling contains(null), because collections such as those from
        // List.of throw on contains(null).
        for( Object element : collection )
        {
            if( element == null )
            {
                throw new IllegalArgumentException( name + " must not contain null" );
            }
        }
    }

    /**
     * Throws if two of the registered fields have the same key.
     *
     * @param fields the registered fields
     * @param fieldClass the extension class of the fields, for the message
     * @throws IllegalArgumentException if a key is used more than once
     */
    public static void throwIfRegisteredFieldsHaveNonUniqueKeys( List<? extends Field<?>> fields, Class<?> fieldClass )
    {
        // An empty list passes. A null key is kept like any other key, so two fields with null
        // keys also collide.
        Set<String> keys = new HashSet<>();
        for( Field<?> field : fields )
        {
            // add returns false for a key that is already present. For the keys "a", "b", "a", the
            // third field throws and the message names "a".
            if( !keys.add( field.getKey() ) )
            {
                throw new IllegalArgumentException( String.format( "registered %s extensions must have unique keys: duplicate key \"%s\"",
                                                                   fieldClass.getSimpleName(), field.getKey() ) );
            }
        }
    }

    /**
     * Throws if one of the registered fields uses a reserved key.
     *
     * @param reservedKeys the keys that fields must not use
     * @param fields the registered fields
     * @param fieldClass the extension class of the fields, for the message
     * @throws IllegalArgumentException if a field uses a reserved key
     */
    public static void throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( List<String> reservedKeys, List<? extends Field<?>> fields,
                                                                             Class<?> fieldClass )
    {
        // Only exact, case-sensitive matches count, and each field is looked up linearly in the
        // reserved keys. Duplicates among the fields themselves are not detected here.
        for( Field<?> field : fields )
        {
            if( reservedKeys.contains( field.getKey() ) )
            {
                throw new IllegalArgumentException( String.format( "registered %s extensions must not use the reserved key \"%s\"",
                                                                   fieldClass.getSimpleName(), field.getKey() ) );
            }
        }
    }
}
