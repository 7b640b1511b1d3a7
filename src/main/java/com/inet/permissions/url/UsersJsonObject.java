package com.inet.permissions.url;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;

/**
 * The stored permissions of a user account: its ID and the names of its permission types.
 */
@JsonData
class UsersJsonObject
{

    GUID                                                    id;

    private ArrayList<PermissionJsonUtils.PERMISSION_TYPES> permissions = new ArrayList<>();

    /**
     * Set the permission types from permission bits.
     *
     * @param permission the permission bits
     */
    void setPermission( int permission )
    {
        // Clearing first makes each call replace the stored types instead of adding to those from
        // an earlier call.
        permissions.clear();
        for( PermissionJsonUtils.PERMISSION_TYPES type : PermissionJsonUtils.PERMISSION_TYPES.values() )
        {
            // A type is kept when any of its bits is set; bits that belong to no type are dropped,
            // so getPermission can return fewer bits than were passed in.
            if( (permission & type.getBitValue()) != 0 )
            {
                permissions.add( type );
            }
        }
    }

    /**
     * Get the permission bits of the permission types.
     *
     * @return the permission bits
     */
    int getPermission()
    {
        int permission = 0;
        // OR-ing makes duplicate types in the list harmless: the result is the same.
        for( PermissionJsonUtils.PERMISSION_TYPES type : permissions )
        {
            permission |= type.getBitValue();
        }
        return permission;
    }

}
