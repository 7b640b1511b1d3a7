package com.inet.permissions.legacy;

import com.inet.permissions.Permission;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an old permissions XML into the system permissions that will be written. Permissions that are not defined
 * now, for example those of plugins that are not loaded, are kept for their users and roles.
 */
@Deprecated
class SystemPermissionMergeParser extends SystemPermissionParser
{

    /**
     * The target set of the user or role element read most recently. Permission elements are
     * expected inside such an element.
     */
    private Set<Permission> currentPermissions;

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes attributes )
        throws SAXException
    {
        String name = attributes.getValue( KEY_NAME );
        switch( localName )
        {
            case KEY_PERMISSION:
                // Only granted permissions that are unknown now are merged in. Defined permissions
                // keep the state they already have in the target.
                if( Boolean.parseBoolean( attributes.getValue( KEY_VALUE ) ) && !isDefined( name ) )
                {
                    currentPermissions.add( Permission.valueOfExistingOrCreate( name ) );
                }
                break;
            case KEY_USER:
                currentPermissions = holderPermissions( new PermissionHolder( name, PermissionHolder.TYPE.USER ) );
                break;
            case KEY_ROLE:
                currentPermissions = holderPermissions( new PermissionHolder( name, PermissionHolder.TYPE.ROLE ) );
                break;
        }
    }

    /**
     * Get the modifiable permission set of a holder in the target permissions.
     *
     * @param holder the user or role
     * @return the permissions of the holder
     */
    private Set<Permission> holderPermissions( PermissionHolder holder )
    {
        // Copied because getPermissions may return the shared immutable empty set. Storing the
        // copy lets later permission elements add to it.
        Set<Permission> merged = new HashSet<>( permissions.getPermissions( holder ) );
        permissions.setPermissions( holder, merged );
        return merged;
    }

    /**
     * Check whether a permission is defined now.
     *
     * @param key the permission key
     * @return true if the permission is defined
     */
    private static boolean isDefined( String key )
    {
        try
        {
            // An unknown key makes valueOf throw IllegalArgumentException, which is read here as
            // "not defined".
            Permission.valueOf( key );
            return true;
        }
        catch( IllegalArgumentException e )
        {
            return false;
        }
    }

}
