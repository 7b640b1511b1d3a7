package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.persistence.Persistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * The ReportPermissions handle the access permission by the repository location.
 * A Data is stored by {@link PermissionUrlObject}.
 *
 */
@InternalApi
public class FilePermissions
{

    /**
     * Marker for no permissions (or just execute)
     */
    public static final int TYPE_NONE = 0;

    /**
     * Marker for enabled execution permissions
     */
    public static final int TYPE_EXECUTE = 0x0001;

    /**
     * Marker for enabled write or delete permissions
     */
    public static final int TYPE_WRITE = 0x0002;

    /**
     * Marker for enabled read permissions
     */
    public static final int TYPE_READ = 0x0004;

    /**
     * Mask for all permissions
     */
    public static final int TYPE_ALL = 0x0007;

    /**
     * Set to false by getPermission when the application name starts with "helpdesk". Nothing in
     * this class sets it back.
     */
    static boolean createMissingUsers = true;

    /**
     * Write and store the permissions.
     *
     * @param location the location to store the permissions
     * @param permission the permission to store
     * @throws IOException if the permissions are not written
     */
    public static void setPermission( URL location, PermissionUrlObject permission ) throws IOException
    {
        PermissionJsonUtils.writePermission( permission, location );
    }

    /**
     * Get the stored permission for a location. If there is a old-permission-store stored it will be converted and
     * loaded. The new converted data will be stored as new permission and the old one will be deleted.
     *
     * @param location the location to handle the permissions
     * @return the loaded permissions or null
     */
    @Nullable
    public static PermissionUrlObject getPermission( URL location )
    {
        String webappName = Persistence.getInstance().getAppName();
        // Lower-casing first makes the match case-insensitive, so "HelpDesk" matches too.
        if( webappName.toLowerCase().startsWith( "helpdesk" ) )
        {
            createMissingUsers = false;
        }

        // read the new directory orientated permission
        InputStream stream = null;
        try
        {
            // Resolved relative to the location. A directory URL needs a trailing "/", otherwise
            // the last path segment is replaced.
            stream = new URL( location, PermissionJsonUtils.INET_PERMISSIONS_NAME ).openStream();
        }
        catch( Exception ignore )
        {
        }
        // The JSON file takes precedence. The XML file is only tried when the JSON file cannot be
        // opened.
        if( stream != null )
        {
            PermissionUrlObject reportPermissions = getPermission( stream );
            try
            {
                stream.close();
            }
            catch( IOException ignore )
            {
                // ignore
            }
            return reportPermissions;
        }

        stream = null;
        try
        {
            // The legacy XML file, resolved against the location in the same way.
            stream = new URL( location, "reportPermissions.xml" ).openStream();
        }
        catch( Exception ignore )
        {
        }

        // there is a old xml permission store, the following code will convert the file
        if( stream != null )
        {
            // read the old permissions
            OldPermissionUrlObject oldUrlPermissions = readLegacyPermission( stream );
            try
            {
                stream.close();
            }
            catch( IOException ignore )
            {
                // ignore
            }
            // After a successful migration the JSON file exists and the XML file is deleted, so
            // later calls take the JSON path.
            return migrateLegacyPermission( oldUrlPermissions, location );
        }

        return null;
    }

    private static PermissionUrlObject migrateLegacyPermission( OldPermissionUrlObject oldPermission, URL location )
    {
        // The converted permissions are returned even if writing them fails.
        PermissionUrlObject permissions = PermissionJsonUtils.convertOldPermission( oldPermission );
        boolean writeOk = true;
        try
        {
            // write the new permissions
            PermissionJsonUtils.writePermission( permissions, new URL( location, PermissionJsonUtils.INET_PERMISSIONS_NAME ),
                                                 false );
        }
        catch( IOException e )
        {
            if( LogManager.getApplicationLogger().isError() )
            {
                LogManager.getApplicationLogger().error( e );
            }
            // If the write fails, the XML file is kept, so the next call converts it again.
            writeOk = false;
        }
        if( writeOk )
        {
            try
            {
                // finally: old file will be removed.
                File oldFile = new File( new URL( location, "reportPermissions.xml" ).toURI() );
                // The result of delete is ignored. If the file stays, it is only read again when
                // the JSON file cannot be opened.
                oldFile.delete();
            }
            catch( MalformedURLException e )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug( e.getMessage() );
                }
            }
            catch( URISyntaxException | IllegalArgumentException e )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                {
                    LogManager.getApplicationLogger().debug( e.getMessage() );
                }
            }
        }
        return permissions;
    }

    /**
     * Read the new json report permissions
     *
     * @param permissionStream the report permissions as stream
     * @return the report permissions
     */
    @Nullable
    public static PermissionUrlObject getPermission( InputStream permissionStream )
    {
        if( permissionStream == null )
        {
            return null;
        }
        return PermissionJsonUtils.read( permissionStream );
    }

    /**
     * @param permissionStream the report permissions as stream
     * @return the report permissions
     */
    private static OldPermissionUrlObject readLegacyPermission( InputStream permissionStream )
    {
        return OldPermissionXMLUtils.readPermission( permissionStream );
    }

    /**
     * Get the report permission object as string.
     *
     * @param permissionValue the current permission value
     * @return a string representation of the permissions
     */
    public static String getStringRepresentation( int permissionValue )
    {
        StringBuilder sb = new StringBuilder();
        // Example: 7 gives " Write  Read  Execute ", with two spaces between the words, and 0
        // gives " None ".
        if( ( permissionValue & TYPE_WRITE ) == TYPE_WRITE )
        {
            sb.append( " " ).append( "Write" ).append( " " );
        }
        if( ( permissionValue & TYPE_READ ) == TYPE_READ )
        {
            sb.append( " " ).append( "Read" ).append( " " );
        }
        if( ( permissionValue & TYPE_EXECUTE ) == TYPE_EXECUTE )
        {
            sb.append( " " ).append( "Execute" ).append( " " );
        }
        // Only bits 1, 2 and 4 are considered. A value that sets none of them, such as 8, also
        // gives " None ".
        if( sb.length() == 0 )
        {
            sb.append( " " ).append( "None" ).append( " " );
        }
        return sb.toString();
    }

}
