/*
 * Builds and saves a user's group memberships for one field that is limited to a set of group
 * types. The five-argument constructor binds the field to one GroupType and filter, while the
 * plugin-manager constructor creates a catch-all field that covers each group type not claimed by
 * another field of this class and registers a search filter offering those groups.
 * refreshGroupTypes lazily computes the covered types and their GroupTypeDefs, and getFieldValue,
 * save, getGroupTypes and the filter each trigger it while the types are still null. getFieldValue
 * lists the user's memberships with their parent chains and nested children. save sorts the
 * submitted entries by group type and membership type and diffs each list against the current
 * memberships into the add and remove maps of UserUpdateData.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;
import com.inet.usersandgroups.api.ui.fields.values.MembershipFieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * UserFieldDefinition to convert and update {@link MembershipFieldValue}
 */
public class MembershipsUserFieldDefinition extends UserFieldDefinition<List<MemberEntry>>
{

    /**
     * Filter key marking the catch-all field; it is also the filter's extension name and the value
     * refreshGroupTypes uses to leave catch-all fields out.
     */
    private static final String ALL_OTHER_GROUPS = "allOtherGroups";

    /**
     * Group types this field covers; null until refreshGroupTypes runs, which each reader checks
     * for first.
     */
    private ArrayList<GroupType> groupTypes;

    private GroupType groupType;

    private String filter;

    /**
     * Definitions matching groupTypes, assigned together with them in refreshGroupTypes; save
     * iterates them to know which group types and membership keys to diff.
     */
    private List<GroupTypeDef> groupTypeDefs;


    /**
     * Create a MembershipsUserFieldDefinition which will accept/filter a variable number of group types
     */
    public MembershipsUserFieldDefinition( String groupKey, String fieldKey, int prio, ServerPluginManager serverPluginManager )
    {
        // A null group type makes refreshGroupTypes take every type not claimed by another field.
        this( groupKey, fieldKey, null, ALL_OTHER_GROUPS, prio );
        this.groupTypes = null;
        // Each instance created through this constructor registers its own AllOtherGroupsFilter.
        serverPluginManager.register( UserOrGroupFilter.class, new AllOtherGroupsFilter() );
    }

    /**
     * Create a MembershipsUserFieldDefinition which will accept/filter a single group type
     */
    public MembershipsUserFieldDefinition( String groupKey, String fieldKey, GroupType groupType, String filter, int prio )
    {
        // The group key is appended so that equal field keys in different groups stay distinct,
        // for example "members" in group "g1" becomes "members_g1".
        super( groupKey, fieldKey + "_" + groupKey, "fieldtype_members", prio );
        this.groupType = groupType;
        this.filter = filter;
    }


    /**
     * Synchronized so that concurrent lazy refreshes run one after another.
     */
    private synchronized void refreshGroupTypes()
    {
        groupTypes = new ArrayList<>();
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance()
                .get( FieldDefinition.class );

        // Keeps only other fields of this class that are not catch-all fields; their group types
        // are the ones a catch-all must exclude.
        fieldDefinitions.removeIf( field -> !(field instanceof MembershipsUserFieldDefinition) );
        fieldDefinitions
                .removeIf( field -> ALL_OTHER_GROUPS.equals( ((MembershipsUserFieldDefinition)field).getFilter() ) );

        // Works on a copy so that the removals below stay local.
        List<GroupTypeDef> grpTypeDefs = new ArrayList<>( serverPluginManager.get( GroupTypeDef.class ) );

        // A bound field keeps only the definition of its own type.
        if( groupType != null )
        {
            grpTypeDefs.removeIf( grpTypeDef -> !groupType.equals( grpTypeDef.getGroupType() ) );
        }
        else
        {
            // The catch-all drops every type claimed by another field, for example with registered
            // types A, B and C and another field bound to B it covers A and C.
            for( FieldDefinition fieldDefinition : fieldDefinitions )
            {
                grpTypeDefs
                        .removeIf( grpTypeDef -> ((MembershipsUserFieldDefinition)fieldDefinition).getGroupTypes()
                                .contains( grpTypeDef.getGroupType() ) );
            }
        }
        groupTypeDefs = grpTypeDefs;
        for( GroupTypeDef grpTypeDef : grpTypeDefs )
        {
            groupTypes.add( grpTypeDef.getGroupType() );
        }
    }

    @Override
    public MembershipFieldValue getFieldValue( UserAccount account )
    {
        if( groupTypes == null )
        {
            refreshGroupTypes();
        }
        // Local map of every registered definition, shadowing the field, so that types outside
        // groupTypes, such as the All Users type, can still be looked up for the edit restriction.
        Map<GroupType, GroupTypeDef> groupTypeDefs = new HashMap<>();
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        for( GroupTypeDef groupTypeDef : serverPluginManager.get( GroupTypeDef.class ) )
        {
            groupTypeDefs.put( groupTypeDef.getGroupType(), groupTypeDef );
        }

        List<MemberEntry> memberEntries = new ArrayList<>();
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        // Marks an entry as not editable when the definition of its group type carries the
        // PreventMembershipEditing restriction.
        BiConsumer<MemberEntry, GroupType> memberEntryPreventEditing = ( entry, groupType ) -> entry.setPreventEditing(
                groupTypeDefs.get( groupType )
                        .isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) );

        // Only the catch-all field shows the All Users group, and it shows it even when there is
        // no account.
        if( ALL_OTHER_GROUPS.equals( filter ) )
        {
            UserGroupInfo info = manager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
            MemberEntry allUsersMember = MemberEntry.ofUserGroup( info );
            memberEntryPreventEditing.accept( allUsersMember, info.getType() );
            memberEntries.add( allUsersMember );
        }

        if( account != null )
        {
            // The parent-to-children map is built once per call and reused for the child tree of
            // every group.
            HashMap<GUID, List<GUID>> childrenRef = buildChildrenMap( manager );
            Set<UserGroupInfo> groups = manager.getGroupsForUser( account.getID() );
            for( UserGroupInfo info : groups )
            {
                // Groups of types this field does not cover are skipped, as is the All Users type,
                // which the catch-all adds separately above.
                if( !groupTypes.contains( info.getType() ) || UsersAndGroups.GROUPTYPE_ALLUSERS.equals( info.getType() ) )
                {
                    continue;
                }
                ArrayList<MemberParent> parentEntries = collectParents( manager, info );
                ArrayList<MemberChild> childEntries = collectChildren( childrenRef, info );
                // One entry is created per membership type, and all entries of a group share the
                // same parent and child lists.
                Consumer<MembershipType> membershipConsumer = membershipType -> {
                    MemberEntry memberEntry = MemberEntry.ofUserGroup( info, membershipType );
                    memberEntryPreventEditing.accept( memberEntry, info.getType() );
                    memberEntry.setParents( parentEntries );
                    memberEntry.setChildren( childEntries );
                    memberEntries.add( memberEntry );
                };
                Set<MembershipType> membershipTypes = info.getMembershipTypes( account.getID() );
                // A group with no membership types for this user still yields one entry with a
                // null type; types X and Y yield two entries.
                if( membershipTypes == null || membershipTypes.isEmpty() )
                {
                    membershipConsumer.accept( null );
                }
                else
                {
                    membershipTypes.stream().forEach( type -> membershipConsumer.accept( type ) );
                }
            }
        }
        // The names of all covered types are sent with the filter even when the user belongs to
        // none of their groups.
        List<String> groupTypeNames = groupTypes.stream().map( GroupType::getName ).collect( Collectors.toList() );
        MembershipFieldValue membershipFieldValue = new MembershipFieldValue( memberEntries, filter, groupTypeNames );
        membershipFieldValue.setVisibleInPreview( !memberEntries.isEmpty() );
        return membershipFieldValue;
    }

    /**
     * Walks up the parent IDs until it reaches a root or a group that no longer resolves,
     * inserting each ancestor at index 0 so the list runs from the top-most ancestor down to the
     * direct parent; for a group C with parent B, whose parent is A, the result is [A, B].
     */
    private ArrayList<MemberParent> collectParents( UserGroupManager manager, UserGroupInfo info )
    {
        ArrayList<MemberParent> parents = new ArrayList<>();

        GUID parentID = info.getParentID();
        while( parentID != null )
        {
            UserGroupInfo parent = manager.getGroup( parentID );
            if( parent == null )
            {
                break;
            }
            MemberParent parentEntry = new MemberParent( parentID, parent.getDisplayName() );
            parents.add( 0, parentEntry );

            parentID = parent.getParentID();
        }

        return parents;
    }

    /**
     * Inverts the parent link of every group into a map from parent ID to its direct child IDs; a
     * group appears as a key only if it has children.
     */
    private HashMap<GUID, List<GUID>> buildChildrenMap( UserGroupManager manager )
    {
        HashMap<GUID, List<GUID>> links = new HashMap<>();
        //create a list of up links
        for( UserGroupInfo userGroupInfo : manager.getAllGroups() )
        {
            GUID parent = userGroupInfo.getParentID();
            if( parent != null )
            {
                List<GUID> parentsLinks = links.get( parent );
                if( parentsLinks == null )
                {
                    parentsLinks = new ArrayList<>();
                    links.put( parent, parentsLinks );
                }
                parentsLinks.add( userGroupInfo.getID() );
            }
        }

        return links;
    }

    /**
     * Resolving children to avoid to call shared state to often.
     */
    private ArrayList<MemberChild> collectChildren( HashMap<GUID, List<GUID>> childrenRef, UserGroupInfo parentGroup )
    {
        // Builds the whole descendant tree of parentGroup from childrenRef, and rebuilds that map
        // from all groups when null is passed; the recursion through addChildren hands the same
        // map down, so it is built at most once per top-level call. A null group yields an empty
        // list.
        ArrayList<MemberChild> children = new ArrayList<>();
        if( parentGroup != null )
        {
            if( childrenRef == null )
            {
                childrenRef = new HashMap<>();
                //create a list of up links
                for( UserGroupInfo userGroupInfo : UserGroupManager.getRecoveryEnabledInstance().getAllGroups() )
                {
                    GUID parent = userGroupInfo.getParentID();
                    if( parent != null )
                    {
                        List<GUID> parentsLinks = childrenRef.get( parent );
                        if( parentsLinks == null )
                        {
                            parentsLinks = new ArrayList<>();
                            childrenRef.put( parent, parentsLinks );
                        }
                        parentsLinks.add( userGroupInfo.getID() );
                    }
                }
            }
            // Groups without children have no map entry, so they get an empty list.
            List<GUID> grpChildren = childrenRef.get( parentGroup.getID() );
            if( grpChildren != null )
            {
                addChildren( childrenRef, children, grpChildren );
            }
        }
        return children;
    }

    /**
     * Each child is looked up by ID, added, and then given its own subtree through
     * collectChildren; IDs whose group no longer resolves are skipped together with their
     * descendants.
     */
    private void addChildren( HashMap<GUID, List<GUID>> childrenRef, ArrayList<MemberChild> children,
                              List<GUID> grpChildren )
    {
        UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
        for( GUID guid : grpChildren )
        {
            UserGroupInfo group = manager.getGroup( guid );
            if( group != null )
            {
                MemberChild memberChild = new MemberChild( guid, group.getDisplayName() );
                children.add( memberChild );
                memberChild.setChildren( collectChildren( childrenRef, group ) );
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public List<MemberEntry> convertFromString( String string )
    {
        // The parameterized type makes the parsed list elements MemberEntry instances.
        return (List<MemberEntry>)new Json().fromJson( string, new JsonParameterizedType( ArrayList.class, MemberEntry.class ) );
    }

    /**
     * Check if the user is already member in the given group. If so, the status does not need to be updated.
     *
     * @param userID the ID of the user in question
     * @param groups the user's groups
     * @param mt type to check or null if the user just needs to be every member
     * @param groupID the ID of the group to check for the user
     * @return true if the user is already a member in the given group
     */
    private boolean hasMembership( GUID userID, Set<UserGroupInfo> groups, MembershipType mt, GUID groupID )
    {
        if( UsersAndGroups.GROUPID_ALLUSERS.equals( groupID ) )
        {
            // every user is a group member of this group
            return true;
        }
        // Only the first group with a matching ID is examined; a null type set ends the search and
        // counts as no membership.
        for( UserGroupInfo group : groups )
        {
            if( group.getID().equals( groupID ) )
            {
                Set<MembershipType> membershipTypes = group.getMembershipTypes( userID );
                if( membershipTypes == null )
                {
                    // the relation is unknown
                    break;
                }
                // With no requested type, an empty type set counts as membership; with a requested
                // type, the set must contain it. Types {X} with mt X give true, and types {} with
                // mt X give false.
                if( membershipTypes.isEmpty() && mt == null )
                {
                    return true;
                }
                else if( membershipTypes.contains( mt ) )
                {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Diffs one membership type of one group type. Listed groups the user is not yet in go into
     * the add map, and current groups of that type missing from the list go into the remove map,
     * with mt recorded in the type set when it is non-null. Both maps are taken from
     * userGroupUpdateData and filled in place, so calls for several types merge into the same
     * entries.
     */
    private void updateGroupMembership( UserAccount account, String groupTypeID, UserUpdateData userGroupUpdateData,
                                        ArrayList<GUID> shouldBeMemberGroups, MembershipType mt )
    {
        Map<GUID, Set<MembershipType>> groupsToAddUserTo = userGroupUpdateData.getGroupsToAddUserTo();
        Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom = userGroupUpdateData.getGroupsToRemoveUserFrom();

        Set<UserGroupInfo> currentGroups = Collections.emptySet();
        if( account != null )
        {
            // Only groups of this type take part, so memberships of other types are neither added
            // nor removed by this call.
            currentGroups = UserGroupManager.getRecoveryEnabledInstance().getGroupsForUser( account.getID() );
            // remove all groups of other group types. There we do not need to process further.
            currentGroups.removeIf( group -> !groupTypeID.equals( group.getType().getName() ) );
        }

        // create a backend specific member list
        if( shouldBeMemberGroups != null )
        {
            for( GUID shouldBeMemberGroup : shouldBeMemberGroups )
            {
                // Existing memberships are skipped, so an unchanged group produces no add entry;
                // without an account every listed group is added.
                if( account != null && hasMembership( account.getID(), currentGroups, mt, shouldBeMemberGroup ) )
                {
                    continue;
                }

                // An empty type set still records the group, which is how a membership without a
                // type is requested.
                Set<MembershipType> types = groupsToAddUserTo.get( shouldBeMemberGroup );
                if( types == null )
                {
                    types = new HashSet<>();
                    groupsToAddUserTo.put( shouldBeMemberGroup, types );
                }
                if( mt != null )
                {
                    types.add( mt );
                }
            }
        }

        // Removal is decided by group ID alone: a current group absent from this type's list is
        // queued with mt even if the user holds only other membership types in it, and a null list
        // queues every current group.
        for( UserGroupInfo currentGroup : currentGroups )
        {
            // the user is a group member
            if( shouldBeMemberGroups == null || !shouldBeMemberGroups.contains( currentGroup.getID() ) )
            {
                Set<MembershipType> types = groupsToRemoveUserFrom.get( currentGroup.getID() );
                if( types == null )
                {
                    types = new HashSet<>();
                    groupsToRemoveUserFrom.put( currentGroup.getID(), types );
                }
                if( mt != null )
                {
                    types.add( mt );
                }
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void save( UserAccount account, UserUpdateData userGroupUpdateData, Object value )
    {
        if( groupTypes == null )
        {
            refreshGroupTypes();
        }
        // value is the list produced by convertFromString.
        List<MemberEntry> netMemberEntries = (List<MemberEntry>)value;
        // Maps group type name to membership type key, with an empty string when the type has
        // none, and then to the submitted group IDs.
        Map<String, Map<String, ArrayList<GUID>>> processedEntries = new HashMap<>();

        //init the structure since we need to check which memberships are not included into the update anymore.
        for( GroupTypeDef groupTypeDef : groupTypeDefs )
        {
            String groupType = groupTypeDef.getGroupType().getName();
            Map<String, ArrayList<GUID>> membershipMap = new HashMap<>();
            processedEntries.put( groupType, membershipMap );
            Set<MembershipType> membershipTypes = groupTypeDef.getMembershipTypes();
            if( membershipTypes.isEmpty() )
            {
                membershipMap.put( "", new ArrayList<>() );
            }
            else
            {
                for( MembershipType membershipType : membershipTypes )
                {
                    membershipMap.put( membershipType.getKey(), new ArrayList<>() );
                }
            }
        }

        //fill the structured with net Entries.
        for( MemberEntry netMemberEntry : netMemberEntries )
        {
            // Each entry is filed under its group type name and membership type key, which must be
            // among those pre-created above.
            String groupType = netMemberEntry.getMembershipGroupKey();
            Map<String, ArrayList<GUID>> membershipMap = processedEntries.get( groupType );
            ArrayList<GUID> membershipTypeList = membershipMap.get( netMemberEntry.getMembershipType() );
            membershipTypeList.add( netMemberEntry.getGuid() );
        }

        // Registered definitions by type name, used to read the membership types of each group
        // type for the diff.
        Map<String, GroupTypeDef> groupTypeDefs = new HashMap<>();
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        for( GroupTypeDef groupTypeDef : serverPluginManager.get( GroupTypeDef.class ) )
        {
            groupTypeDefs.put( groupTypeDef.getGroupType().getName(), groupTypeDef );
        }
        for( Map.Entry<String, Map<String, ArrayList<GUID>>> textMembershipEntry : processedEntries.entrySet() )
        {
            String groupTypeID = textMembershipEntry.getKey();
            // All Users is skipped because hasMembership treats every user as a member of that
            // group.
            if( UsersAndGroups.GROUPTYPE_ALLUSERS.getName().equals( groupTypeID ) )
            {
                //skip all users group
                continue;
            }

            ArrayList<MembershipType> membershipTypes = new ArrayList<>();
            membershipTypes.addAll( groupTypeDefs.get( groupTypeID ).getMembershipTypes() );
            if( membershipTypes != null )
            {
                // One diff per membership type, each with that type's submitted IDs; a type with
                // the keys owner and member is diffed twice.
                for( MembershipType mt : membershipTypes )
                {
                    updateGroupMembership( account, textMembershipEntry.getKey(), userGroupUpdateData,
                                           textMembershipEntry.getValue().get( mt.getKey() ), mt );
                }
                // Types without membership types are diffed once under the empty key with a null
                // type.
                if( membershipTypes.isEmpty() )
                {
                    updateGroupMembership( account, textMembershipEntry.getKey(), userGroupUpdateData,
                                           textMembershipEntry.getValue().get( "" ), null );
                }
            }
        }
    }

    @Override
    public String getLabel() {
        //we want no default label
        return null;
    }

    public String getFilter()
    {
        return filter;
    }

    /**
     * Refreshes lazily; refreshGroupTypes of a catch-all calls this on the other fields to learn
     * which types they claim.
     */
    public ArrayList<GroupType> getGroupTypes()
    {
        if( groupTypes == null )
        {
            refreshGroupTypes();
        }
        return groupTypes;
    }

    /**
     * Provide a filter for all groups not included into another {@link MembershipsUserFieldDefinition}
     */
    private class AllOtherGroupsFilter implements UserOrGroupFilter
    {
        /**
         * Built on the first request and reused afterwards.
         */
        private Set<SearchTag> searchTags;

        @Override
        public String getExtensionName()
        {
            return ALL_OTHER_GROUPS;
        }

        @Override
        public String getDisplayName()
        {
            return null;
        }

        @Override
        public int getPriority()
        {
            return 10;
        }

        @Override
        public boolean isApplicable()
        {
            return false;
        }

        @Override
        public String getSearchPrefix()
        {
            return "";
        }

        @Override
        public Type getFilterType()
        {
            return Type.group;
        }

        /**
         * Removes from the results everything the catch-all field may not offer: all entries when
         * filterType is not group, groups that no longer resolve, groups whose type is restricted
         * against membership editing, and groups of types outside groupTypes. groupTypes and
         * groupTypeDefs here are the fields of the enclosing instance.
         */
        @Override
        public void filterEntries( Iterator<SearchResultEntry<GUID>> resultIterator, Type filterType )
        {
            if( groupTypes == null )
            {
                refreshGroupTypes();
            }

            UserGroupManager manager = UserGroupManager.getRecoveryEnabledInstance();
            while( resultIterator.hasNext() )
            {
                SearchResultEntry<GUID> entry = resultIterator.next();
                if( filterType == Type.group )
                {
                    UserGroupInfo group = manager.getGroup( entry.getId() );
                    if( group != null )
                    {
                        boolean preventEdit = false;
                        // Only the enclosing field's own definitions are searched; a type not
                        // among them keeps preventEdit false but then fails the groupTypes check
                        // below.
                        for( GroupTypeDef groupTypeDef : groupTypeDefs )
                        {
                            if( groupTypeDef.getGroupType().equals( group.getType() ) )
                            {
                                preventEdit = groupTypeDef
                                        .isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing );
                                break;
                            }
                        }
                        if( !preventEdit && groupTypes.contains( group.getType() ) )
                        {
                            continue;
                        }
                    }
                }
                resultIterator.remove();
            }
        }

        /**
         * Caches the search tags of the fields in the general standard group.
         */
        @Override
        public Set<SearchTag> getSupportedSearchTags()
        {
            // Collects tags only for field definitions in the "group.standard.general" group whose
            // field key the search engine knows; because the set is cached, definitions registered
            // later are not reflected.
            if( searchTags == null )
            {
                IndexSearchEngine searchEngine = UserGroupManager.getRecoveryEnabledInstance().getSearchEngine();
                Set<SearchTag> tags = new HashSet<>();
                for( FieldDefinition fieldDefinition : DynamicExtensionManager.getInstance()
                        .get( FieldDefinition.class ) )
                {
                    if( "group.standard.general".equals( fieldDefinition.getGroupKey() ) )
                    {
                        SearchTag searchTag = searchEngine.getTag( fieldDefinition.getFieldKey() );
                        if( searchTag != null )
                        {
                            tags.add( searchTag );
                        }
                    }
                }
                searchTags = tags;
            }
            return searchTags;
        }

    }

}
