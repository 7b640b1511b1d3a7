package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCategory;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Builds the permission field of a user: the list of all permissions and the keys of the ones the
 * user has.
 */
public class PermissionDefinitionHelper
{
    /**
     * create the permission fields. Except the permission fields added by dynamic extensions, so you have to take care
     * to add this extension to the list of fields.
     *
     * @param userPermission to be used to check permission.
     * @param groupKey of the group
     * @param permissions the array to write permission to.
     * @param values the values to be displayed.
     */
    public static void createPermissionDefinition( Set<Permission> userPermission, String groupKey,
                                                   List<PermissionDescription> permissions, List<String> values)
    {
        // Every permission is listed, whether or not the user has it; values marks the ones that
        // are set.
        for( Permission perm : Permission.values() )
        {
            PermissionCategory category = perm.getCategory();
            // A permission without a category gets category sort id 10000, so it sorts after
            // categories with smaller sort ids.
            permissions.add( new PermissionDescription( perm.getCategoryKey(), perm.getCategoryDisplayName(), category == null ? 10000 : category.getSortId(), perm.getParentKey(), perm.getKey(), perm.getDisplayName(), perm.getSortId() ) );
        }
        for( Permission perm : userPermission )
        {
            values.add( perm.getKey() );
        }

        //patch fields
        List<PermissionPatcher> patchers = ServerPluginManager.getInstance().get( PermissionPatcher.class );
        // Patchers run after the built-in entries, so they see and can change both complete lists.
        // A patcher is applied only if its group key is null or equals groupKey.
        for( PermissionPatcher patcher : patchers )
        {
            String patcherGroup = patcher.getGroupKey();
            //A patcher with a null groupId is able to work with any id.
            if( patcherGroup == null || patcherGroup.equals( groupKey ) )
            {
                patcher.patchGetFields( permissions, values );
            }
        }

        //ensure an ascending sort order
        Collections.sort( permissions, new Comparator()
        {

            // Sorting comes after patching, so entries added by patchers are ordered too. The
            // order is category sort id, then sort id, then key ignoring case.
            public int compareDescriptions( PermissionDescription o1, PermissionDescription o2 )
            {
                int cat1 = o1.getCategorySortId();
                int cat2 = o2.getCategorySortId();
                if( cat1 != cat2 )
                {
                    // Comparing with < instead of subtracting avoids int overflow for sort ids far
                    // apart.
                    return cat1 < cat2 ? -1 : 1;
                }

                int sort1 = o1.getSortId();
                int sort2 = o2.getSortId();
                if( sort1 != sort2 )
                {
                    return sort1 < sort2 ? -1 : 1;
                }
                return o1.getKey().compareToIgnoreCase( o2.getKey() );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                // The raw Comparator needs this cast; the list holds only PermissionDescription
                // entries.
                return compareDescriptions( (PermissionDescription)o1, (PermissionDescription)o2 );
            }
        } );
    }
}
