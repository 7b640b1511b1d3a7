package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * The entries of a stored permissions file in the order of the file.
 */
@InternalApi
public class EntryList extends ArrayList<EntryList.Entry>
{

    private static final long serialVersionUID = 1L;

    /**
     * Add the permission bits of a user.
     *
     * @param userId the ID of the user account
     * @param permission the permission bits
     */
    public void addUserPermission( @Nonnull GUID userId, int permission )
    {
        // Entries keep the order in which they were added. The same ID may occur more than once,
        // because nothing is merged.
        add( new Entry( true, userId, permission ) );
    }

    /**
     * Add the permission bits of a group.
     *
     * @param groupId the ID of the group
     * @param permission the permission bits
     */
    public void addGroupPermission( @Nonnull GUID groupId, int permission )
    {
        add( new Entry( false, groupId, permission ) );
    }

    /**
     * The permission bits of a user or a group.
     */
    public static class Entry
    {

        private final boolean user;

        private final GUID    id;

        private final int     permission;

        /**
         * Private, so entries can only be created through addUserPermission and
         * addGroupPermission.
         */
        private Entry( boolean user, GUID id, int permission )
        {
            this.user = user;
            this.id = id;
            this.permission = permission;
        }

        /**
         * Whether this entry belongs to a user account or to a group.
         *
         * @return true for a user, false for a group
         */
        public boolean isUser()
        {
            return user;
        }

        /**
         * The ID of the user account or the group.
         *
         * @return the ID
         */
        public GUID getId()
        {
            return id;
        }

        /**
         * The permission bits.
         *
         * @return the permission bits
         */
        public int getPermission()
        {
            return permission;
        }

    }

}
