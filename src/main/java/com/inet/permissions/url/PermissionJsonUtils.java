/*
 * Converts permission sets between a PermissionUrlObject, which maps user and role GUIDs to
 * bitmask ints, and a JSON form made of PermissionsJsonObject with user and group entries, and
 * turns legacy name-based permissions into GUID-based ones. The no-argument-target writePermission
 * builds the JSON string, and the URL variants resolve the target and write that string as UTF-8.
 * read and readPermission go the other way: JSON users become user permissions and JSON groups
 * become role or group permissions. convertOldPermission resolves old user and role names through
 * UserManager and UserGroupManager, may create missing accounts and groups, and ORs the bits of
 * entries that resolve to the same id.
 */
package com.inet.permissions.url;

import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;

public class PermissionJsonUtils
{

    /**
     * Name of the permissions file in the global directory.
     */
    public static final String INET_PERMISSIONS_NAME = ".inet.permissions";

    /**
     * The bit values match the FilePermissions TYPE_ constants, so a stored int is a combination
     * of these; EXECUTE, WRITE and READ together give 7, equal to TYPE_ALL.
     */
    public enum PERMISSION_TYPES
    {
        EXECUTE( 0x0001 ), WRITE( 0x0002 ), READ( 0x0004 );

        private int bitmask;

        private PERMISSION_TYPES( int bitMask )
        {
            bitmask = bitMask;
        }

        public int getBitValue()
        {
            return bitmask;
        }
    }

    /**
     * Splits a legacy role name into a lowercase type prefix and the group name;
     * "Helpdesk||Support" gives the prefix "helpdesk" and the group "Support".
     */
    private static final String GROUP_NAME_SEPARATOR = "||";

    /**
     *  Create the permissions json object as string.
     *
     * @param permission user and role permissions
     * @return the permissions as json string
     */
    public static String writePermission( PermissionUrlObject permission )
    {
        // Roles are written as group entries, and read and readPermission map those group entries
        // back to roles, so both directions must keep this pairing.
        PermissionsJsonObject jsonPermission = new PermissionsJsonObject();
        for( GUID id : permission.getUserIds() )
        {
            int userPermission = permission.getUserPermission( id );
            UsersJsonObject userJson = new UsersJsonObject();
            userJson.id = id;
            userJson.setPermission( userPermission );
            jsonPermission.addUsers( userJson );
        }
        for( GUID id : permission.getRoleIds() )
        {
            int rolePermission = permission.getRolePermission( id );
            GroupsJsonObject groupJson = new GroupsJsonObject();
            groupJson.id = id;
            groupJson.setPermission( rolePermission );
            jsonPermission.addGroups( groupJson );
        }
        return new Json().toJson( jsonPermission );
    }

    /**
     * Unlike read, this fills an EntryList, adding groups as group permissions rather than role
     * permissions.
     */
    public static EntryList readPermission( String permissionsString )
    {
        EntryList entryList = new EntryList();
        PermissionsJsonObject jsonPermission = new Json().fromJson( permissionsString, PermissionsJsonObject.class );
        for( UsersJsonObject user : jsonPermission.getUsers() )
        {
            entryList.addUserPermission( user.id, user.getPermission() );
        }
        for( GroupsJsonObject group : jsonPermission.getGroups() )
        {
            entryList.addGroupPermission( group.id, group.getPermission() );
        }
        return entryList;
    }

    /**
     * JsonException is declared here rather than caught, unlike the stream variant, which logs the
     * failure and returns an empty object.
     */
    public static PermissionUrlObject read( String permissionsJson ) throws JsonException
    {
        PermissionUrlObject permission = new PermissionUrlObject();
        PermissionsJsonObject jsonPermission = new Json().fromJson( permissionsJson, PermissionsJsonObject.class );
        for( UsersJsonObject user : jsonPermission.getUsers() )
        {
            permission.addUserPermission( user.id, user.getPermission() );
        }
        for( GroupsJsonObject group : jsonPermission.getGroups() )
        {
            permission.addRolePermission( group.id, group.getPermission() );
        }
        return permission;
    }
    
    /**
     * Write the permission to an location.
     *
     * @param permission user and role permissions
     * @param targetFile the permissions file target
     * @throws IOException if something goes wrong to write the file
     */
    public static void writePermission( PermissionUrlObject permission, URL targetFile )
            throws IOException
    {
        writePermission( permission, targetFile, true );
    }

    /**
     * Write the permission to an location.
     *
     * @param permission user and role permissions
     * @param targetFile the permissions file target
     * @param removeIfEmpty if true and the permission is empty, the file is deleted
     * @throws IOException if something goes wrong to write the file
     */
    public static void writePermission( PermissionUrlObject permission, URL targetFile, boolean removeIfEmpty )
            throws IOException
    {
        // A null permission or target writes nothing and throws nothing, so the caller gets no
        // sign that the write was skipped.
        if( permission == null || targetFile == null )
        {
            return;
        }
        String targetLocation = targetFile.toString();
        // A URL ending in "/" is taken as a directory: "file:/reports/" becomes
        // "file:/reports/.inet.permissions".
        if( targetLocation.endsWith( "/" ) )
        {
            targetFile = new URL( targetLocation + PermissionJsonUtils.INET_PERMISSIONS_NAME );
        }
        OutputStream out = null;
        try
        {
            // Only file URLs can delete an empty set; for any other protocol an empty permission
            // is still written as JSON.
            if( targetFile.getProtocol().equals( "file" ) )
            {
                File destinationFile = IOFunctions.getFile( targetFile );
                // FilePermissions migration passes false here, so a converted legacy store always
                // leaves a JSON file behind even when it holds no entries. The result of delete is
                // not checked.
                if( removeIfEmpty && permission.isEmpty() )
                {
                    destinationFile.delete();
                    return;
                }
                out = new FileOutputStream( destinationFile );
            }
            else
            {
                // setDoOutput must be called before getOutputStream, otherwise the connection
                // refuses to give an output stream.
                URLConnection con = targetFile.openConnection();
                con.setDoOutput( true );
                out = con.getOutputStream();
            }
            // The try-with-resources flushes and closes the writer chain; the finally block still
            // closes out for the case where building the writers fails before they take ownership
            // of it.
            try( UTF8StreamWriter streamWriter = new UTF8StreamWriter( new BufferedOutputStream( out ) );
                 PrintWriter writer = new PrintWriter( streamWriter ) )
            {
                writer.write( writePermission( permission ) );
            }
        }
        finally
        {
            if( out != null )
            {
                out.close();
            }
        }
    }
    

    /**
     * The caller keeps ownership of the stream and must close it. A read failure is logged as a
     * warning and yields an empty PermissionUrlObject, never null.
     */
    public static PermissionUrlObject read( InputStream permissionStream )
    {
        PermissionUrlObject permission = new PermissionUrlObject();
        PermissionsJsonObject jsonPermission = null;
        try
        {
            jsonPermission = new Json().fromJson( permissionStream, PermissionsJsonObject.class );
        }
        catch( IOException ex )
        {
            if( LogManager.getApplicationLogger().isWarning() )
            {
                LogManager.getApplicationLogger().warn( ex );
            }
        }

        if( jsonPermission != null )
        {
            for( UsersJsonObject user : jsonPermission.getUsers() )
            {
                permission.addUserPermission( user.id, user.getPermission() );
            }
            for( GroupsJsonObject group : jsonPermission.getGroups() )
            {
                permission.addRolePermission( group.id, group.getPermission() );
            }
        }
        return permission;
    }
    
    /**
     * Bits for the same user or group are ORed across patterns and names. If "*" grants READ (4)
     * to a user and "*.rpt" grants EXECUTE (1), the result is 5.
     */
    public static PermissionUrlObject convertOldPermission( OldPermissionUrlObject oldUrlPermissions )
    {
        PermissionUrlObject newPermission = new PermissionUrlObject();
        UserManager userManager = UserManager.getInstance();

        // convert user permissions
        for( String pattern : oldUrlPermissions.getPatterns() )
        {
            // support only the directory inherit permissions right now
            if( !pattern.equals( "*" ) && !pattern.startsWith( "*." ) )
            {
                // Only patterns that apply to a whole directory are converted, meaning "*" or a
                // "*." prefix such as "*.rpt"; any other pattern is dropped.
                continue;
            }
            // convert the old user permissions
            for( String oldUserName : oldUrlPermissions.getUserNames( pattern ) )
            {
                int permission = oldUrlPermissions.getUserPermission( pattern, oldUserName );
                // The user name "*" does not resolve to an account; it becomes a role permission
                // on the all-users group.
                if( oldUserName.equals( "*" ) )
                {
                    GUID userId = UsersAndGroups.GROUPID_ALLUSERS;
                    newPermission.addRolePermission( userId, newPermission.getRolePermission( userId ) | permission );
                }
                else
                {
                    // check if user exsists
                    UserAccount userAccount = userManager.findActiveUserAccount( "system", oldUserName );
                    // An unknown user is created as a Standard account with login provider
                    // "system". When createMissingUsers is false, which FilePermissions sets for
                    // app names starting with "helpdesk", that user's permission is dropped.
                    if( userAccount == null )
                    {
                        if( !FilePermissions.createMissingUsers )
                        {
                            continue;
                        }
                        userAccount = userManager.createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                                     new LoginSettings( "system", oldUserName, null ) );
                    }
                    GUID userId = userAccount.getID();
                    newPermission.addUserPermission( userId, newPermission.getUserPermission( userId ) | permission );
                }
            }
            for( String oldRoleName : oldUrlPermissions.getRoleNames( pattern ) )
            {
                int permission = oldUrlPermissions.getRolePermission( pattern, oldRoleName );
                // Stays empty when the name has no separator, which sends the name to the "" case
                // below.
                String realName = "";
                if( oldRoleName.indexOf( GROUP_NAME_SEPARATOR ) > -1 )
                {
                    realName = oldRoleName.substring( 0, oldRoleName.indexOf( GROUP_NAME_SEPARATOR ) ).toLowerCase();
                    oldRoleName = oldRoleName.substring( oldRoleName.indexOf( GROUP_NAME_SEPARATOR ) + GROUP_NAME_SEPARATOR.length() );
                }

                final UserGroupManager ugm = UserGroupManager.getInstance();
                // Resolves a key to an existing group, or creates one under the key's name and
                // type, then ORs in this role's bits. An IllegalArgumentException is logged as a
                // warning, and only that role is skipped.
                Consumer<UserGroupKey> getOrCreateAndAddPermission = ( key ) -> {
                    try
                    {
                        UserGroupInfo group = ugm.getGroup( key );
                        GUID groupId;
                        if( group == null )
                        {
                            groupId = ugm.createGroup( key.getName(), key.getType(), new MutableUserGroupData() );
                        }
                        else
                        {
                            groupId = group.getID();
                        }
                        newPermission.addRolePermission( groupId, newPermission.getRolePermission( groupId ) | permission );
                    }
                    catch( IllegalArgumentException e )
                    {
                        if( LogManager.getApplicationLogger().isWarning() )
                        {
                            LogManager.getApplicationLogger().warn( e );
                        }
                    }
                };

                switch( realName )
                {
                    case "":
                        // Without a prefix, "*" means the all-users group, and any other name is
                        // looked up or created as an AUTH-type group.
                        if( oldRoleName.equalsIgnoreCase( "*" ) )
                        {
                            getOrCreateAndAddPermission.accept( UsersAndGroups.GROUP_ALLUSERS );
                        }
                        else
                        {
                            getOrCreateAndAddPermission.accept( UserGroupKey.of( oldRoleName, UsersAndGroups.GROUPTYPE_AUTH ) );
                        }
                        break;
                    // The "helpdesk" prefix maps to STANDARD-type groups, not to a group type
                    // named "helpdesk".
                    case "helpdesk":
                        getOrCreateAndAddPermission.accept( UserGroupKey.of( oldRoleName, UsersAndGroups.GROUPTYPE_STANDARD ) );
                        break;
                    // Resource groups are never created. Only existing groups of that type with an
                    // equal key and no parent get the bits; if none match, the permission is lost.
                    case "resource":
                        GroupType resourceGroupType = GroupType.of( realName );
                        UserGroupKey resourceGroupKey = UserGroupKey.of( oldRoleName, resourceGroupType );
                        for( UserGroupInfo group : ugm.getGroups( resourceGroupType ) )
                        {
                            if( resourceGroupKey.equals( group.getGroupKey() ) && !group.hasParent() )
                            {
                                try
                                {
                                    int orPermission = newPermission.getRolePermission( group.getID() );
                                    newPermission.addRolePermission( group.getID(), orPermission | permission );
                                }
                                catch( IllegalArgumentException e )
                                {
                                    if( LogManager.getApplicationLogger().isWarning() )
                                    {
                                        LogManager.getApplicationLogger().warn( e );
                                    }
                                }
                            }
                        }
                        break;
                    // Any other prefix is used as the group type name, so "ldap||Admins" becomes a
                    // group "Admins" of type GroupType.of("ldap").
                    default:
                        getOrCreateAndAddPermission.accept( UserGroupKey.of( oldRoleName, GroupType.of( realName ) ) );
                }
            }
        }

        return newPermission;
    }

}
