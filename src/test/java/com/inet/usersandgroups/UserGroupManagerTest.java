/*
 * Tests the user group manager of a started server together with a group field, an association of
 * that field with the standard group type and an event listener, all three registered with the
 * plugin manager before the server starts. The listener turns each event for a group whose name
 * begins with Sales or Support into a text in a queue. events takes a given number of those texts
 * in order, so each step's events are checked before the next step runs. Helpers create users,
 * build group data with a description, collect group names into sorted sets and run the search.
 * The tests cover creating, moving, renaming and deleting groups, memberships, the tree utilities,
 * login groups filled from roles, reading the persistence folder back and changes that are
 * refused.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.*;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.user.*;

/**
 * Groups: the group manager that the core creates through its factory with the core group types and predefined
 * groups, a group field and a listener that a plugin registers, the tree of groups, the memberships of users, the
 * search and the file system persistence.
 */
public class UserGroupManagerTest {

    /**
     * A blocking queue, so events may arrive on another thread while events waits for them with a
     * timeout.
     */
    private static final LinkedBlockingQueue<String>   EVENTS      = new LinkedBlockingQueue<>();

    /** a field of the standard groups, as a plugin defines it */
    static final UserGroupField<String>                DESCRIPTION = new UserGroupField<String>( "description", "" ) {
    };

    @BeforeAll
    public static void start() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The field and the listener are registered before TestServer.start runs below.
        spm.register( UserGroupField.class, DESCRIPTION );
        // Associates the description field with the standard group type; description fills data
        // with this field.
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD, "description" ) );
        spm.register( UserGroupEventListener.class, new UserGroupEventListener() {
            public void groupCreated( UserGroupInfo g ) { add( "created ", g ); }
            public void groupRenamed( String oldName, UserGroupInfo g ) { add( "renamed " + oldName + ">", g ); }
            public void groupParentChanged( UserGroupInfo g ) { add( "parent ", g ); }
            public void groupDataUpdated( UserGroupInfo g ) { add( "data ", g ); }
            // The text carries the member count after the change, e.g. "members 1 Sales" after the
            // first member is added.
            public void groupMembersUpdated( UserGroupInfo g ) { add( "members " + g.getMemberIDs().size() + " ", g ); }
            public void groupDeleted( UserGroupInfo g ) { add( "deleted ", g ); }
            private void add( String event, UserGroupInfo g ) {
                // The prefix test still matches "Sales East" and "Support Desk", so their events
                // are queued too.
                if( g.getName().startsWith( "Sales" ) || g.getName().startsWith( "Support" ) ) { // only the groups of the job test
                    EVENTS.add( event + g.getName() );
                }
            }
        } );
        TestServer.start();
    }

    static List<String> events( int count ) throws InterruptedException {
        List<String> list = new ArrayList<>();
        for( int i = 0; i < count; i++ ) {
            // Waits up to 10 seconds for each event and fails with the list of the events received
            // so far.
            String event = EVENTS.poll( 10, TimeUnit.SECONDS );
            assertNotNull( event, "missing event after " + list );
            list.add( event );
        }
        return list;
    }

    static GUID user( String name ) {
        MutableUserData d = new MutableUserData();
        d.put( UsersAndGroups.FIELD_FIRSTNAME, name );
        // Creates a standard user account with the given first name and a login whose source is
        // "system" and whose login ID is that name, and returns the new account's ID.
        return UserManager.getInstance().createUserAccount( UserAccountType.Standard, d, new LoginSettings( "system", name, null ) ).getID();
    }

    /** The data of a group with a description, filled as the persistence fills the data that it reads. */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static MutableUserGroupData description( String value ) {
        // The cast through the raw type lets the String field stand in a list and a map that are
        // typed for Object fields.
        UserGroupField<Object> field = (UserGroupField)DESCRIPTION;
        return MutableUserGroupData.createAndFillWithValidValues( null, List.of( field ), Map.of( field, value ) );
    }

    static Set<String> groupNames( Collection<UserGroupInfo> groups ) {
        // A TreeSet sorts the names and merges duplicates; it equals a Set.of with the same names
        // because set equality ignores order.
        return groups.stream().map( UserGroupInfo::getName ).collect( Collectors.toCollection( TreeSet::new ) );
    }

    static Set<GUID> find( String phrase, SearchCondition... restrictions ) {
        Set<GUID> ids = new HashSet<>();
        // Collects the IDs of the entries found into a set, so the tests compare without depending
        // on order.
        UserGroupManager.getInstance().search( phrase, new ArrayList<>( List.of( restrictions ) ), new ArrayList<>(), 100, null )
                        .getEntries().forEach( e -> ids.add( e.getId() ) );
        return ids;
    }

    /** The job: groups with a parent, members added and removed, the memberships of the users follow. */
    @Test
    public void groupsAndMemberships() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        // the predefined groups of the core
        assertEquals( UsersAndGroups.GROUPTYPE_ADMIN, gm.getGroup( UsersAndGroups.GROUPID_ADMIN ).getType() );
        assertEquals( UsersAndGroups.GROUPID_ALLUSERS, gm.getGroup( UsersAndGroups.GROUP_ALLUSERS ).getID() );
        assertEquals( "Administrators", gm.getGroup( UsersAndGroups.GROUPID_ADMIN ).getDisplayName() );

        GUID sales = gm.createGroup( "Sales", UsersAndGroups.GROUPTYPE_STANDARD, description( "the sellers" ) );
        GUID east = gm.createGroup( sales, "Sales East", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        GUID support = gm.createGroup( "Support", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // Each create fires one created event, in the order of the calls.
        assertEquals( List.of( "created Sales", "created Sales East", "created Support" ), events( 3 ) );
        assertEquals( "the sellers", gm.getGroup( sales ).getValue( DESCRIPTION ) );
        assertEquals( sales, gm.getGroup( east ).getParentID() );
        // The full display name joins parent and child with " \ ", e.g. "Sales \ Sales East".
        assertEquals( "Sales \\ Sales East", gm.getFullDisplayName( gm.getGroup( east ) ) );

        GUID anna = user( "anna" ), ben = user( "ben" );
        gm.addUserToGroup( anna, sales );
        gm.addUserToGroup( anna, support );
        gm.addUserToGroup( ben, east );
        assertEquals( List.of( "members 1 Sales", "members 1 Support", "members 1 Sales East" ), events( 3 ) );
        // Every user is also in allusers without being added to it.
        assertEquals( Set.of( "Sales", "Support", "allusers" ), groupNames( gm.getGroupsForUser( anna ) ) );
        assertEquals( Set.of( "Sales East", "allusers" ), groupNames( gm.getGroupsForUser( ben ) ) );
        // Membership is direct: ben, a member of the child group Sales East, is not listed among
        // the members of Sales.
        assertEquals( Set.of( anna ), gm.getGroup( sales ).getMemberIDs() );

        gm.removeUserFromGroup( anna, support );
        assertEquals( List.of( "members 0 Support" ), events( 1 ) );
        assertEquals( Set.of( "Sales", "allusers" ), groupNames( gm.getGroupsForUser( anna ) ) );
        gm.addUserToGroup( ben, support );
        gm.removeUserFromAllGroups( ben );
        assertEquals( Set.of( "allusers" ), groupNames( gm.getGroupsForUser( ben ) ) );
        // Takes the three events of the add and the two removals without checking them, so the
        // next steps start with an empty queue.
        events( 3 );

        // found by name and type, and by the search with the tags of the groups
        assertEquals( support, gm.getGroup( "support", UsersAndGroups.GROUPTYPE_STANDARD ).getID() );
        assertNull( gm.getGroup( "support", UsersAndGroups.GROUPTYPE_AUTH ) );
        // The phrase matches Sales and Sales East but not Support.
        assertEquals( Set.of( sales, east ), find( "sales" ) );
        // The memberid restriction keeps only the groups that have anna as a direct member.
        assertEquals( Set.of( sales ), find( "sales", new SearchCondition( "memberid", SearchTermOperator.Equals, anna.toString() ) ) );
        assertTrue( find( "", new SearchCondition( "grouptype", SearchTermOperator.Equals, "standard" ) ).containsAll( Set.of( sales, east, support ) ) );
        // Among all groups only the predefined admin group has the admin type.
        assertEquals( Set.of( UsersAndGroups.GROUPID_ADMIN ), find( "", new SearchCondition( "grouptype", SearchTermOperator.Equals, "admin" ) ) );
        assertEquals( Set.of( "Sales", "Sales East", "Support" ), groupNames( gm.getGroups( UsersAndGroups.GROUPTYPE_STANDARD ).stream()
                        .filter( g -> g.getName().startsWith( "S" ) ).collect( Collectors.toList() ) ) );

        // rename, data, permissions and parent changes
        gm.renameGroup( support, "Support Desk" );
        // After the rename, the group is found by the word of its new name.
        assertEquals( Set.of( support ), find( "desk" ) );
        gm.updateGroupData( sales, description( "sellers of the world" ) );
        gm.updateGroupPermissions( sales, new HashSet<>( List.of( Permission.CONFIGURATION ) ), new HashSet<>() );
        gm.setParentGroup( east, null );
        // The permission update also fires a data event, which is why "data Sales" comes twice.
        assertEquals( List.of( "renamed Support>Support Desk", "data Sales", "data Sales", "parent Sales East" ), events( 4 ) );
        assertEquals( Set.of( Permission.CONFIGURATION ), gm.getGroup( sales ).getPermissions() );
        assertEquals( Set.of( sales ), find( "sales", new SearchCondition( "permissions", SearchTermOperator.KeyEquals, Permission.CONFIGURATION.getKey() ) ) );
        // A null parent makes the group a top-level group.
        assertFalse( gm.getGroup( east ).hasParent() );

        // deleting a group deletes its descendants
        gm.setParentGroup( east, sales );
        // Takes the parent event of the move back under Sales.
        events( 1 );
        gm.deleteGroup( sales );
        // Deleting Sales deletes Sales East first, then Sales itself.
        assertEquals( List.of( "deleted Sales East", "deleted Sales" ), events( 2 ) );
        assertNull( gm.getGroup( sales ) );
        assertNull( gm.getGroup( east ) );
        // Memberships in the deleted groups are gone, so anna is left only in allusers.
        assertEquals( Set.of( "allusers" ), groupNames( gm.getGroupsForUser( anna ) ) );
        assertEquals( Set.of(), find( "sales" ) );
    }

    /** The tree utilities find the descendants and the level of a group. */
    @Test
    public void treeOfGroups() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        // The tree is A with children B and D, and C below B.
        GUID a = gm.createGroup( "Tree A", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        GUID b = gm.createGroup( a, "Tree B", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        GUID c = gm.createGroup( b, "Tree C", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        GUID d = gm.createGroup( a, "Tree D", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        Set<UserGroupInfo> all = gm.getAllGroups();
        UserGroupTreeUtils.DescendantGroups descendants = UserGroupTreeUtils.findDescendantGroups( gm.getGroup( a ), all );
        assertEquals( Set.of( "Tree B", "Tree C", "Tree D" ), groupNames( descendants.getDescendantGroups() ) );
        assertEquals( Set.of( "Tree C" ), groupNames( UserGroupTreeUtils.findDescendantGroups( gm.getGroup( b ), all ).getDescendantGroups() ) );
        // The tree level counts A, B and C, the longest path down from A including A itself.
        assertEquals( 3, descendants.getTreeLevel() );
        assertEquals( "Tree C", descendants.getDescendantGroups().get( 0 ).getName() ); // the deepest first
        // Each group's level is its own depth from it down to its deepest descendant: C and D are
        // leaves with 1, B has 2, A has 3.
        assertEquals( List.of( 3, 2, 1, 1 ), List.of( UserGroupTreeUtils.checkTreeLevel( a, all ), UserGroupTreeUtils.checkTreeLevel( b, all ),
                                                     UserGroupTreeUtils.checkTreeLevel( c, all ), UserGroupTreeUtils.checkTreeLevel( d, all ) ) );

        // a group can not become the child of its own descendant
        IllegalArgumentException cycle = assertThrows( IllegalArgumentException.class, () -> gm.setParentGroup( a, c ) );
        assertTrue( cycle.getMessage().contains( "cycle" ), cycle.getMessage() );
    }

    /** The members of the login groups are the users whose last login had the role of the group. */
    @Test
    public void loginGroupsFollowTheRoles() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        // A login group, whose members come from the roles of a login and cannot be added by hand.
        GUID ldap = gm.createGroup( "ldapstaff", UsersAndGroups.GROUPTYPE_AUTH, new MutableUserGroupData() );
        // With a permission granted, the group appears in the list of names of login groups that
        // have permissions.
        gm.updateGroupPermissions( ldap, new HashSet<>( List.of( Permission.CONFIGURATION ) ), new HashSet<>() );
        GUID eli = user( "eli" );
        // eli logs in with the roles ldapstaff and other; no group is named "other".
        login( "eli", "ldapstaff", "other" );
        assertEquals( Set.of( eli ), gm.getGroup( ldap ).getMemberIDs() );
        assertTrue( groupNames( gm.getGroupsForUser( eli ) ).contains( "ldapstaff" ) );
        assertTrue( gm.getNamesOfAuthGroupsWithPermissions().contains( "ldapstaff" ) );
        // A later login without the role takes eli out of the group again.
        login( "eli", "other" );
        assertEquals( Set.of(), gm.getGroup( ldap ).getMemberIDs() );
        assertEquals( Set.of( "allusers" ), groupNames( gm.getGroupsForUser( eli ) ) );
    }

    static void login( String user, String... roles ) {
        // A local abstract class supplies the constructor with null for the anonymous login below,
        // which is both a LoginProcessor and a LoginRoles.
        abstract class RolesLogin extends com.inet.authentication.LoginProcessor implements com.inet.authentication.LoginRoles {
            RolesLogin() { super( null ); }
        }
        // The login gives the user name as login ID, "system" as source and the given roles; the
        // assertions after each login expect getUserAccountID to bring the login group memberships
        // in line with those roles.
        new RolesLogin() {
            public String getLoginID() { return user; }
            public String getLoginSource() { return "system"; }
            public boolean isWebUserInRole( String role ) { return false; }
            public Set<String> getRoles() { return Set.of( roles ); }
        }.getUserAccountID();
    }

    /** The groups come back from the folder of the persistence, read by a new persistence instance. */
    @Test
    public void persistenceBringsGroupsBack() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        GUID cara = user( "cara" );
        GUID kept = gm.createGroup( "Kept", UsersAndGroups.GROUPTYPE_STANDARD, description( "kept" ) );
        GUID child = gm.createGroup( kept, "Kept Child", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        gm.addUserToGroup( cara, child );
        gm.updateGroupPermissions( kept, new HashSet<>( List.of( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ), new HashSet<>() );

        // A second persistence on the same folder reads only what was written to disk, not the
        // manager's data in memory.
        FileSystemUserGroupPersistence reread = new FileSystemUserGroupPersistence( Persistence.getInstance().getPersistenceFolder() );
        List<UserGroupField<Object>> fields = new ArrayList<>();
        // Each field is cast to the Object-typed field that the association map takes.
        gm.getAllFields().forEach( f -> fields.add( (UserGroupField<Object>)f ) );
        // The new persistence gets all registered group types and field associations, so it can
        // read the data of each group type.
        reread.init( new HashSet<>( ServerPluginManager.getInstance().get( GroupTypeDef.class ) ),
                     new FieldAndGroupTypeAssociationMap( fields, ServerPluginManager.getInstance().get( FieldAndGroupTypeAssociation.class ) ) );
        Map<GUID, UserGroupInfo> groups = new HashMap<>();
        // Collects every group that was read, keyed by its ID.
        reread.getUserGroupInfoIterator().forEachRemaining( g -> groups.put( g.getID(), g ) );
        assertEquals( "kept", groups.get( kept ).getValue( DESCRIPTION ) );
        assertEquals( Set.of( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ), groups.get( kept ).getPermissions() );
        assertEquals( kept, groups.get( child ).getParentID() );
        assertEquals( Set.of( cara ), groups.get( child ).getMemberIDs() );
        // The predefined groups come back from the folder as well.
        assertEquals( UsersAndGroups.GROUPTYPE_ADMIN, groups.get( UsersAndGroups.GROUPID_ADMIN ).getType() );
        assertEquals( "allusers", groups.get( UsersAndGroups.GROUPID_ALLUSERS ).getName() );
    }

    /** The restrictions of the core group types and other mistakes are refused. */
    @Test
    public void refusedChanges() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        GUID dan = user( "dan" );
        GUID team = gm.createGroup( "Team", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // Names are compared ignoring case, so "TEAM" clashes with the existing "Team".
        IllegalArgumentException twice = assertThrows( IllegalArgumentException.class,
                        () -> gm.createGroup( "TEAM", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() ) );
        assertTrue( twice.getMessage().contains( "already exists" ), twice.getMessage() );
        // A blank type name is refused.
        assertThrows( IllegalArgumentException.class, () -> GroupType.of( " " ) );
        assertThrows( IllegalArgumentException.class, () -> gm.createGroup( "X", GroupType.of( "unknowntype" ), new MutableUserGroupData() ) );
        // predefined groups: no second admin group, no removal, no renaming, all users have no edited members
        assertThrows( IllegalArgumentException.class, () -> gm.createGroup( "admins2", UsersAndGroups.GROUPTYPE_ADMIN, new MutableUserGroupData() ) );
        assertThrows( IllegalArgumentException.class, () -> gm.deleteGroup( UsersAndGroups.GROUPID_ALLUSERS ) );
        assertThrows( IllegalArgumentException.class, () -> gm.renameGroup( UsersAndGroups.GROUPID_ADMIN, "bosses" ) );
        // The members of allusers are not edited by hand.
        assertThrows( IllegalArgumentException.class, () -> gm.addUserToGroup( dan, UsersAndGroups.GROUPID_ALLUSERS ) );
        // the admin group takes members; the login groups get them from the login only and are flat
        gm.addUserToGroup( dan, UsersAndGroups.GROUPID_ADMIN );
        assertTrue( gm.getGroupsForUser( dan ).contains( gm.getGroup( UsersAndGroups.GROUPID_ADMIN ) ) );
        GUID auth = gm.createGroup( "ldapusers", UsersAndGroups.GROUPTYPE_AUTH, new MutableUserGroupData() );
        // Login groups get members from logins only and cannot have subgroups.
        assertThrows( IllegalArgumentException.class, () -> gm.addUserToGroup( dan, auth ) );
        assertThrows( IllegalArgumentException.class, () -> gm.createGroup( auth, "sub", UsersAndGroups.GROUPTYPE_AUTH, new MutableUserGroupData() ) );
        // a parent of another type, an unknown parent, an unknown group
        assertThrows( IllegalArgumentException.class, () -> gm.createGroup( auth, "Sub Team", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() ) );
        assertThrows( IllegalArgumentException.class, () -> gm.createGroup( GUID.generateNew(), "Sub Team", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() ) );
        assertThrows( IllegalArgumentException.class, () -> gm.addUserToGroup( dan, GUID.generateNew() ) );
        // A membership type that is not known is refused.
        assertThrows( IllegalArgumentException.class, () -> gm.addUserToGroup( dan, team, new MembershipType( "leader" ) ) );
        // None of the refused calls added a member to the group.
        assertEquals( Set.of(), gm.getGroup( team ).getMemberIDs() );
    }
}
