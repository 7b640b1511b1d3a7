package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is a field to define the parent group for a group element.
 */
public abstract class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<String>
{
    private GroupType groupType;

    private int maxTreeLevel;

    /**
     * Create a parent group field.
     *
     * @param groupKey the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     * @param groupType the type of group
     * @param maxTreeLevel max tree level
     */
    public ParentIdGroupFieldDefinition( String groupKey, String fieldKey, int prio, GroupType groupType,
                                         int maxTreeLevel )
    {
        super( groupKey, fieldKey, prio );
        this.groupType = groupType;
        this.maxTreeLevel = maxTreeLevel;
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo userGroupInfo, String search, int start, int length )
    {
        Set<UserGroupInfo> allGroups = UserGroupManager.getRecoveryEnabledInstance().getAllGroups();
        // check how deep we are inside the tree
        int currentTreeLevel = 1;
        // A null group, such as one not yet created, is treated as tree level 1.
        if( userGroupInfo != null )
            currentTreeLevel = UserGroupTreeUtils.checkTreeLevel( userGroupInfo.getID(), allGroups );

        int size = 0;
        // The search is lowercased once here because it is compared against the lowercased display
        // path below.
        if( !StringFunctions.isEmpty( search ) )
        {
            search = search.toLowerCase();
        }

        // Sorted case-insensitively by path key. The GUID in the key stops two groups with the
        // same names along their path from overwriting each other in the map.
        TreeMap<String, GroupPath> sortedPathList = new TreeMap<String, GroupPath>( String.CASE_INSENSITIVE_ORDER );
        // The edited group itself must not be offered as its own parent.
        allGroups.remove( userGroupInfo );
        allGroups.forEach( group -> {
            if( group.getType() != groupType )
            {
                return;
            }

            GroupPath path = new GroupPath( group );
            sortedPathList.put( path.pathKey, path );
        } );
        List<SelectOption> allItems = new ArrayList<>();
        // The empty "no parent" choice always takes paging position 0, so it only appears on a
        // page that starts at 0. Example: start 0, length 20 gives the empty choice plus up to 19
        // groups.
        if( size >= start && size < start + length )
            allItems.add( new SelectOption( "", "" ) );

        size++;

        // At or beyond the maximum tree level only the empty choice is returned, and the total
        // size is then 1.
        if( currentTreeLevel >= maxTreeLevel )
        {
            return new SelectOptionResult( size, allItems );
        }

        // Filter group list
        for( Map.Entry<String, GroupPath> entry : sortedPathList.entrySet() )
        {
            GroupPath groupPath = entry.getValue();
            // Depth counts the ancestors found, 0 for a top-level group. With maxTreeLevel 3 only
            // groups of depth 0 or 1 are offered as parents.
            if( ( StringFunctions.isEmpty( search ) || groupPath.displayPath.toLowerCase().contains( search ) )
                && groupPath.depth <= maxTreeLevel - 2 )
            { // -2 because we search for parent of current group and we have to add one because 0 based and 1
              // for the root element
                if( size >= start && size < start + length )
                    allItems.add( new SelectOption( groupPath.id.toString(), groupPath.displayPath ) );
                // Size counts every match, including those outside the requested page, so the
                // client gets the full total.
                size++;
            }
        }
        return new SelectOptionResult( size, allItems );
    }

    @Override
    public SelectOption getValue( UserGroupInfo userGroupInfo )
    {
        // Empty id and display are returned when there is no group, no parent, or the parent group
        // can no longer be found.
        String id = "";
        String display = "";
        if( userGroupInfo != null )
        {
            GUID parentID = userGroupInfo.getParentID();
            if( parentID != null )
            {
                UserGroupInfo parentGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
                if( parentGroup != null )
                {
                    id = parentID.toString();
                    display = parentGroup.getDisplayName();
                }
            }
        }
        return new SelectOption( id, display );
    }

    @Override
    public void save( UserGroupInfo userGroupInfo, UserGroupUpdateData usd, Object pValue )
    {
        // A non-empty string sets that parent and an empty string clears the parent. Null leaves
        // the parent untouched and does not mark it changed.
        String row = (String)pValue;
        if( !StringFunctions.isEmpty( row ) )
        {
            usd.setParentID( new GUID( row ) );
            usd.setParentIdChanged( true );
        }
        else if( pValue != null )
        {
            // empty value and was set to nothing
            usd.setParentID( null );
            usd.setParentIdChanged( true );
        }
    }

    @Override
    public String convertFromString( String data )
    {
        // The data is a JSON SelectOption and only its value, the parent GUID string, is kept.
        // Empty data yields null, which save treats as "no change".
        if( !StringFunctions.isEmpty( data ) )
        {
            SelectOption parseFromJson = new Json().fromJson( data, SelectOption.class );
            return parseFromJson.getValue();
        }
        return null;
    }

    @Override
    public void validate( Object pValue ) throws ClientMessageException
    {
        String data = (String)pValue;
        // An empty value passes, since it means "no parent". Any failure while parsing the GUID is
        // reported to the client with its message.
        if( !StringFunctions.isEmpty( data ) )
        {
            try
            {
                new GUID( data );
            }
            catch( Throwable ex )
            {
                throw new ClientMessageException( ex.getMessage() );
            }
        }
    }

    /**
     * Holds the full ancestor path of one group, used for display, sorting and the depth limit.
     */
    private static class GroupPath
    {

        /**
         * example: <name> \ <sub name> \ <sub of sub name>
         */
        private String displayPath = "";

        /**
         * the sort key of the path, built from the display names and GUIDs
         */
        private String pathKey = "";

        /**
         * the guid
         */
        private GUID id;

        /**
         * the deepness of the iteration
         */
        private int depth = 0;

        /**
         * Create a new GroupPath with the group as start and to the top group
         * 
         * @param pGroup the start group
         */
        public GroupPath( UserGroupInfo pGroup )
        {
            collectParents( pGroup );
            id = pGroup.getID();
        }

        /**
         * Builds the path from the group upward, prepending each ancestor. For A > B > C this
         * gives displayPath "A \ B \ C", pathKey "A\<idA>\B\<idB>\C\<idC>" and depth 2.
         */
        private void collectParents( UserGroupInfo pGroup )
        {
            if( displayPath.length() > 0 )
            {
                displayPath = " \\ " + displayPath;
            }
            displayPath = pGroup.getDisplayName() + displayPath;

            if( pathKey.length() > 0 )
            {
                pathKey = "\\" + pathKey;
            }
            pathKey = pGroup.getDisplayName() + '\\' + pGroup.getID().toString() + pathKey;

            GUID parentID = pGroup.getParentID();
            if( pGroup.getID().equals( parentID ) )// just to be sure we do not get into endless loop
            {
                return;
            }

            // Recursion stops at a missing parent, so depth counts only the ancestors that were
            // actually found.
            if( parentID != null )
            {
                UserGroupInfo parentGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( parentID );
                if( parentGroup != null )
                {
                    depth++;
                    collectParents( parentGroup );
                }
            }
        }
    }
}
