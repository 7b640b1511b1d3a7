/*
 * Tests system permissions and location permissions against a running test server. Three test
 * permissions are registered once, one of them a child of another. Users and groups are then
 * granted and denied them, and SystemPermissionChecker is checked for direct grants, group grants,
 * administrators, the all-users group, inactive users, shared features and the configuration
 * switch. Further tests read and write the legacy permission XML. They store, read and migrate the
 * permission file of a folder, check legacy pattern-based access of the current login, and check
 * which report URLs the repository configuration allows. Tests that change shared configuration or
 * group permissions restore them in finally blocks.
 */
package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.TestServer;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.legacy.PermissionHolder;
import com.inet.permissions.legacy.SystemPermissionParser;
import com.inet.permissions.legacy.SystemPermissions;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.*;

/**
 * Permissions: system permissions granted to users directly and through groups, the checker, the legacy permission
 * XML, and the permissions of locations (stored and legacy) with the check of report locations.
 */
public class PermissionsTest {

    static Permission REPORTS;
    static Permission EXPORT;   // a child of REPORTS
    /**
     * SCHEDULE has no parent and no category.
     */
    static Permission SCHEDULE;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // The third argument names the parent key, which makes EXPORT a child of REPORTS; the key
        // "testreports" is then taken, which rulesOfTheChecker relies on.
        REPORTS = SystemPermissionManager.add( "testreports", "testcategory", null, 10, false, PermissionsTest.class );
        EXPORT = SystemPermissionManager.add( "testexport", "testcategory", "testreports", 20, false, PermissionsTest.class );
        SCHEDULE = SystemPermissionManager.add( "testschedule", false, PermissionsTest.class );
    }

    /**
     * Creates an account whose first name also serves as login name in the system source; names
     * start with "p" to keep them apart from accounts of other tests on the shared server.
     */
    static UserAccount user( String name, UserAccountType type ) {
        MutableUserData d = new MutableUserData();
        d.put( UsersAndGroups.FIELD_FIRSTNAME, name );
        return UserManager.getInstance().createUserAccount( type, d, new LoginSettings( "system", name, null ) );
    }

    /**
     * True if the user holds at least one of the given permissions.
     */
    static boolean allowed( GUID user, Permission... permissions ) {
        return SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getUserAccount( user ), permissions );
    }

    /**
     * Returns a mutable HashSet, since the update methods receive these sets of permissions to add
     * and to remove.
     */
    static Set<Permission> set( Permission... permissions ) {
        return new HashSet<>( Arrays.asList( permissions ) );
    }

    /** The job: permissions granted directly and through a group are allowed, all others denied. */
    @Test
    public void grantedDirectlyAndThroughGroups() throws Exception {
        UserManager um = UserManager.getInstance();
        UserGroupManager gm = UserGroupManager.getInstance();
        GUID ann = user( "pann", UserAccountType.Standard ).getID();
        GUID bea = user( "pbea", UserAccountType.Standard ).getID();
        GUID cid = user( "pcid", UserAccountType.Standard ).getID();

        // The second set holds the permissions to add and the third those to remove; the
        // taken-back step further on passes REPORTS in the third set.
        um.updateUserPermissions( ann, set( REPORTS ), set() );
        GUID schedulers = gm.createGroup( "Schedulers", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        gm.updateGroupPermissions( schedulers, set( SCHEDULE ), set() );
        gm.addUserToGroup( bea, schedulers );

        assertTrue( allowed( ann, REPORTS ) );
        assertFalse( allowed( ann, SCHEDULE ) );
        assertTrue( allowed( bea, SCHEDULE ) );
        // Bea holds only SCHEDULE, yet asking for REPORTS or SCHEDULE is allowed because one match
        // is enough; asking for REPORTS alone is denied on the next line.
        assertTrue( allowed( bea, REPORTS, SCHEDULE ) ); // any of them
        assertFalse( allowed( bea, REPORTS ) );
        assertFalse( allowed( cid, REPORTS, SCHEDULE, EXPORT ) );

        // the check of the current user of the thread
        um.setCurrentUserAccountID( bea );
        try {
            // checkAccess checks the current user of the thread, here bea, for SCHEDULE from her
            // group; the finally block clears the current user again.
            assertTrue( SystemPermissionChecker.checkAccess( SCHEDULE ) );
            assertFalse( SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) );
            assertFalse( SystemPermissionChecker.isAdministrator() );
        } finally {
            um.setCurrentUserAccountID( null );
        }
        // With no current user, access is denied, since nothing grants SCHEDULE to the group of
        // all users at this point.
        assertFalse( SystemPermissionChecker.checkAccess( SCHEDULE ) ); // nobody logged in

        // taken back
        gm.removeUserFromGroup( bea, schedulers );
        // Leaving the group and removing the direct grant both take effect at once for the
        // following checks.
        um.updateUserPermissions( ann, set(), set( REPORTS ) );
        assertFalse( allowed( bea, SCHEDULE ) );
        assertFalse( allowed( ann, REPORTS ) );
    }

    /** The rules of the checker: parents, administrators, the group of all users, inactive users, shared features, switched off. */
    @Test
    public void rulesOfTheChecker() throws Exception {
        UserManager um = UserManager.getInstance();
        UserGroupManager gm = UserGroupManager.getInstance();
        GUID dan = user( "pdan", UserAccountType.Standard ).getID();
        GUID eva = user( "peva", UserAccountType.Standard ).getID();
        GUID admin = user( "padmin", UserAccountType.Administrator ).getID();

        // a child permission counts only with its parent
        um.updateUserPermissions( dan, set( EXPORT ), set() );
        // EXPORT alone is granted but not allowed; once REPORTS is added, the same stored EXPORT
        // counts.
        assertFalse( allowed( dan, EXPORT ) );
        um.updateUserPermissions( dan, set( REPORTS ), set() );
        assertTrue( allowed( dan, EXPORT ) );
        // an unknown permission is not granted at all
        um.updateUserPermissions( dan, set( new Permission( "notregistered" ) ), set() );
        // An unregistered permission is not stored with the account at all. The update only adds,
        // so dan keeps REPORTS and EXPORT for the checks below.
        assertFalse( um.getUserAccount( dan ).getPermissions().contains( new Permission( "notregistered" ) ) );

        // administrators: the account type and the members of the administrators group
        assertTrue( allowed( admin, SCHEDULE, Permission.CONFIGURATION ) );
        // Membership in the administrators group allows SCHEDULE to a user who holds nothing
        // herself, and leaving it takes that away again.
        gm.addUserToGroup( eva, UsersAndGroups.GROUPID_ADMIN );
        assertTrue( allowed( eva, SCHEDULE ) );
        gm.removeUserFromGroup( eva, UsersAndGroups.GROUPID_ADMIN );
        assertFalse( allowed( eva, SCHEDULE ) );

        // inactive users have no permissions
        um.setUserAccountInactive( dan );
        // Dan still holds REPORTS, but the inactive account is denied; the account is activated
        // again because the shared-feature check uses dan.
        assertFalse( allowed( dan, REPORTS ) );
        um.setUserAccountActive( dan );

        // the group of all users gives its permissions to everybody, also without login
        gm.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, set( SCHEDULE ), set() );
        try {
            assertTrue( allowed( eva, SCHEDULE ) );
            // A null account gets the permissions of the all-users group, so even a request
            // without login passes while SCHEDULE is granted there.
            assertTrue( SystemPermissionChecker.hasAnyPermission( (UserAccount)null, SCHEDULE ) );
        } finally {
            gm.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, set(), set( SCHEDULE ) );
        }

        // features shared by several permissions
        SystemPermissionChecker.registerSharedPermission( "testfeature", SCHEDULE );
        // Registering a second permission under the same feature name adds to it. Dan holds
        // REPORTS, not SCHEDULE, so the feature is allowed through REPORTS alone, and a feature
        // never registered is denied.
        SystemPermissionChecker.registerSharedPermission( "testfeature", REPORTS );
        um.setCurrentUserAccountID( dan );
        try {
            assertTrue( SystemPermissionChecker.checkSharedAccess( "testfeature" ) );
            assertFalse( SystemPermissionChecker.checkSharedAccess( "otherfeature" ) );
        } finally {
            um.setCurrentUserAccountID( null );
        }

        // switched off: everything is allowed
        ConfigurationManager.getInstance().getCurrent().put( "systempermission.enabled", "false" );
        try {
            // With the switch off, a user without any grant passes even the configuration
            // permission, and the check of the current thread passes with no user at all.
            assertFalse( SystemPermissionChecker.isSystemPermissionsEnabled() );
            assertTrue( allowed( eva, Permission.CONFIGURATION ) );
            assertTrue( SystemPermissionChecker.checkAccess( SCHEDULE ) );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( "systempermission.enabled", "true" );
        }
        // Back on, the same check denies again, so the switch is read at check time.
        assertFalse( allowed( eva, Permission.CONFIGURATION ) );

        // a permission key twice or with a comma is refused
        assertThrows( IllegalStateException.class, () -> SystemPermissionManager.add( "testreports", false, PermissionsTest.class ) );
        // A key with a comma is refused with IllegalArgumentException, while a key already
        // registered throws IllegalStateException.
        assertThrows( IllegalArgumentException.class, () -> SystemPermissionManager.add( "a,b", false, PermissionsTest.class ) );
    }

    /** The legacy XML of the system permissions is read and written. */
    @Test
    public void legacySystemPermissionXml() throws Exception {
        String xml = "<?xml version=\"1.0\"?><systempermissions>"
                     + "<user name=\"ann\"><permission name=\"testreports\" value=\"true\"/><permission name=\"testschedule\" value=\"false\"/></user>"
                     + "<role name=\"sales\"><permission name=\"testschedule\" value=\"true\"/><permission name=\"oldfeature\" value=\"true\"/></role>"
                     + "</systempermissions>";
        // The one-argument read keeps only registered permissions whose value is true; ann's
        // schedule entry with value false is dropped.
        SystemPermissions read = SystemPermissionParser.readPermissions( xml );
        assertEquals( Set.of( REPORTS ), read.getPermissions( new PermissionHolder( "ann", PermissionHolder.TYPE.USER ) ) );
        assertEquals( Set.of( SCHEDULE ), read.getPermissions( new PermissionHolder( "sales", PermissionHolder.TYPE.ROLE ) ) ); // unknown left out
        // Holders are matched by name and type, so a user named like the role gets nothing.
        assertEquals( Set.of(), read.getPermissions( new PermissionHolder( "sales", PermissionHolder.TYPE.USER ) ) );
        // With the second argument true, unknown permissions are kept; valueOfExistingOrCreate
        // makes the matching Permission for the comparison.
        SystemPermissions all = SystemPermissionParser.readPermissions( xml, true );
        assertTrue( all.getPermissions( new PermissionHolder( "sales", PermissionHolder.TYPE.ROLE ) ).contains( Permission.valueOfExistingOrCreate( "oldfeature" ) ) );

        // written: the unknown permissions of the old XML are kept
        SystemPermissions changed = new SystemPermissions();
        changed.setPermissions( new PermissionHolder( "ann", PermissionHolder.TYPE.USER ), set( SCHEDULE ) );
        changed.setPermissions( new PermissionHolder( "sales", PermissionHolder.TYPE.ROLE ), set( REPORTS ) );
        // Passing the old XML keeps its unknown permissions. The reread shows the role with
        // REPORTS plus oldfeature, while ann's REPORTS is replaced by SCHEDULE.
        String written = SystemPermissionParser.writePermissions( changed, xml );
        SystemPermissions reread = SystemPermissionParser.readPermissions( written, true );
        assertEquals( Set.of( SCHEDULE ), reread.getPermissions( new PermissionHolder( "ann", PermissionHolder.TYPE.USER ) ) );
        assertEquals( set( REPORTS, Permission.valueOfExistingOrCreate( "oldfeature" ) ), reread.getPermissions( new PermissionHolder( "sales", PermissionHolder.TYPE.ROLE ) ) );

        // broken and empty XML give no permissions
        assertTrue( SystemPermissionParser.readPermissions( "<systempermissions><user name=\"x\">" ).getPermissions().isEmpty() );
        // Broken XML and an empty string both read as an empty result instead of throwing.
        assertTrue( SystemPermissionParser.readPermissions( "" ).getPermissions().isEmpty() );
    }

    /** The permissions stored for a location allow and deny users and groups; a legacy file is migrated. */
    @Test
    public void locationPermissions( @TempDir Path dir ) throws Exception {
        GUID fay = user( "pfay", UserAccountType.Standard ).getID();
        GUID gus = user( "pgus", UserAccountType.Standard ).getID();
        GUID group = UserGroupManager.getInstance().createGroup( "Readers", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // The temporary folder is the location whose permissions are stored; JUnit deletes it
        // after the test.
        URL location = dir.toUri().toURL();

        // Null, not an empty object, signals that no permission file exists for the location.
        assertNull( FilePermissions.getPermission( location ) ); // nothing stored
        PermissionUrlObject stored = new PermissionUrlObject();
        // Permission types are bit flags and combine with OR.
        stored.addUserPermission( fay, FilePermissions.TYPE_READ | FilePermissions.TYPE_WRITE );
        stored.addRolePermission( group, FilePermissions.TYPE_READ );
        FilePermissions.setPermission( location, stored );
        // The permissions are stored in a file named .inet.permissions inside the folder of the
        // location.
        assertTrue( Files.exists( dir.resolve( ".inet.permissions" ) ) );

        PermissionUrlObject read = FilePermissions.getPermission( location );
        assertEquals( FilePermissions.TYPE_READ | FilePermissions.TYPE_WRITE, read.getUserPermission( fay ) );
        assertEquals( FilePermissions.TYPE_NONE, read.getUserPermission( gus ) );
        assertEquals( FilePermissions.TYPE_READ, read.getRolePermission( group ) );
        // Each set flag is written as its name with a space on both sides, Write before Read; with
        // no flag set, the result is " None ".
        assertEquals( " Write  Read ", FilePermissions.getStringRepresentation( read.getUserPermission( fay ) ) );
        assertEquals( " None ", FilePermissions.getStringRepresentation( read.getUserPermission( gus ) ) );

        // nobody left: the file is removed
        FilePermissions.setPermission( location, new PermissionUrlObject() );
        // Storing an object without users or roles deletes the file instead of writing an empty
        // one.
        assertFalse( Files.exists( dir.resolve( ".inet.permissions" ) ) );
        // a stream of stored permissions: an empty one gives no permissions
        assertTrue( FilePermissions.getPermission( new ByteArrayInputStream( "{}".getBytes( StandardCharsets.UTF_8 ) ) ).isEmpty() );
        // A null stream gives null, while an empty JSON object gives an empty permission object.
        assertNull( FilePermissions.getPermission( (java.io.InputStream)null ) );

        // a legacy file of the location: users, all users, roles; it is migrated to the new file
        Path legacyDir = Files.createDirectory( dir.resolve( "legacy" ) );
        // The legacy file mixes permission words and numbers. The user name "*" stands for all
        // users, and only the pattern "*" applies to the whole folder.
        Files.writeString( legacyDir.resolve( "reportPermissions.xml" ),
                           "<?xml version=\"1.0\"?><reportpermissions><reports pattern=\"*\">"
                           + "<entry type=\"user\" name=\"pfay\" permission=\"read\"/>"
                           + "<entry type=\"user\" name=\"legacyuser\" permission=\"6\"/>"
                           + "<entry type=\"user\" name=\"*\" permission=\"1\"/>"
                           + "<entry type=\"role\" name=\"salesrole\" permission=\"7\"/>"
                           + "</reports><reports pattern=\"only.rpt\"><entry type=\"user\" name=\"pgus\" permission=\"7\"/></reports></reportpermissions>" );
        // Reading a folder that has only the legacy file migrates it; the assertions below show
        // how each entry is converted.
        PermissionUrlObject migrated = FilePermissions.getPermission( legacyDir.toUri().toURL() );
        assertEquals( FilePermissions.TYPE_READ, migrated.getUserPermission( fay ) );
        assertEquals( FilePermissions.TYPE_NONE, migrated.getUserPermission( gus ) ); // only patterns for the whole folder are migrated
        // The legacy user has no account before the migration. The test expects an active account
        // with that name in the system source afterwards.
        UserAccount legacyUser = UserManager.getInstance().findActiveUserAccount( "system", "legacyuser" );
        assertEquals( 6, migrated.getUserPermission( legacyUser.getID() ) );
        // The "*" user entry becomes a role permission of the all-users group. Its value 1 equals
        // TYPE_EXECUTE here, and the salesrole value 7 equals TYPE_ALL.
        assertEquals( FilePermissions.TYPE_EXECUTE, migrated.getRolePermission( UsersAndGroups.GROUPID_ALLUSERS ) );
        UserGroupInfo salesRole = UserGroupManager.getInstance().getGroup( "salesrole", UsersAndGroups.GROUPTYPE_AUTH );
        assertEquals( FilePermissions.TYPE_ALL, migrated.getRolePermission( salesRole.getID() ) );
        // The legacy file is deleted after the migration, so the second read comes from the new
        // file and must list the same users.
        assertFalse( Files.exists( legacyDir.resolve( "reportPermissions.xml" ) ) );
        assertEquals( migrated.getUserIds(), FilePermissions.getPermission( legacyDir.toUri().toURL() ).getUserIds() );
    }

    /** The legacy location permissions check the access of the current login by report pattern, user and role. */
    @Test
    public void legacyLocationAccess() throws Exception {
        // The legacy format grants access by report name pattern, to roles and to users, the user
        // name "*" matching every logged-in user.
        OldPermissionUrlObject permissions = OldPermissionXMLUtils.read( "<reportpermissions>"
                        + "<reports pattern=\"sales*.rpt\"><entry type=\"role\" name=\"sales\" permission=\"read\"/><entry type=\"user\" name=\"DOMAIN\\boss\" permission=\"7\"/></reports>"
                        + "<reports pattern=\"*\"><entry type=\"user\" name=\"*\" permission=\"execute\"/></reports></reportpermissions>" );
        // Writing and reading again gives an equal object, so nothing is lost in the legacy XML.
        assertEquals( permissions, OldPermissionXMLUtils.read( OldPermissionXMLUtils.writePermission( permissions ) ) );
        try {
            LoginProcessor.setCurrent( login( "clerk", "sales" ) );
            // Sales2024.rpt matches the lower-case pattern sales*.rpt, so matching ignores case.
            // Read comes from the sales role and execute from the "*" pattern, and together they
            // satisfy the combined request; write is granted by neither.
            assertTrue( permissions.checkAccess( "Sales2024.rpt", "", FilePermissions.TYPE_READ | FilePermissions.TYPE_EXECUTE ) );
            assertFalse( permissions.checkAccess( "Sales2024.rpt", "", FilePermissions.TYPE_WRITE ) );
            assertFalse( permissions.checkAccess( "hr.rpt", "", FilePermissions.TYPE_READ ) );
            // hr.rpt matches only the "*" pattern, so execute is allowed and read is denied.
            assertTrue( permissions.checkAccess( "hr.rpt", "", FilePermissions.TYPE_EXECUTE ) );
            // The login uses a slash where the entry has a backslash, and the boss still gets
            // every type for a matching report.
            LoginProcessor.setCurrent( login( "DOMAIN/boss", "none" ) );
            assertEquals( FilePermissions.TYPE_ALL, permissions.getAccess( "sales.rpt" ) );
            LoginProcessor.setCurrent( null );
            // Without a login nothing is granted, not even the execute of the "*" user entry.
            assertEquals( 0, permissions.getAccess( "sales.rpt" ) ); // no login, no access
        } finally {
            LoginProcessor.setCurrent( null );
        }
        // Truncated legacy XML throws instead of giving empty permissions.
        assertThrows( Exception.class, () -> OldPermissionXMLUtils.read( "<reportpermissions><reports" ) );
    }

    /**
     * A login processor with a fixed login id in the system source that is in exactly one web
     * role. The superclass gets null, and only these three methods are overridden.
     */
    static LoginProcessor login( String id, String role ) {
        return new LoginProcessor( null ) {
            public String getLoginID() { return id; }
            public String getLoginSource() { return "system"; }
            public boolean isWebUserInRole( String r ) { return r.equals( role ); }
        };
    }

    /** Report locations are allowed by the configuration: file locations, local hosts and the repository folders. */
    @Test
    public void reportLocations( @TempDir Path dir ) throws Exception {
        Path repository = Files.createDirectories( dir.resolve( "repo" ) );
        URL inside = repository.resolve( "a/report.rpt" ).toUri().toURL();
        URL outside = dir.resolve( "other/report.rpt" ).toUri().toURL();
        com.inet.config.Configuration config = ConfigurationManager.getInstance().getCurrent();
        // With the repository switched off, any location passes, including one outside the
        // repository folder.
        URLPermissionChecker.checkReportLocation( outside ); // without a repository every location is allowed
        config.put( "repository.enabled", "true" );
        // The repository setting lists several allowed prefixes separated by semicolons, here a
        // file folder and a web address.
        config.put( "repository", "file:" + repository + ";http://reports.example.com/" );
        try {
            URLPermissionChecker.checkReportLocation( inside );
            URLPermissionChecker.checkReportLocation( new URL( "http://reports.example.com/x.rpt" ) );
            // A local host passes even though it is not listed, as long as localhost.enabled is
            // not false.
            URLPermissionChecker.checkReportLocation( new URL( "http://localhost:9000/x.rpt" ) );
            AccessDeniedException denied = assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( outside ) );
            assertNotNull( denied.getMessage() );
            // A path that leaves the repository folder through ".." is denied, although its text
            // starts with the repository path.
            assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( repository.resolve( "../other/x.rpt" ).toUri().toURL() ) );
            assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "http://evil.example.com/x.rpt" ) ) );
            config.put( "localhost.enabled", "false" );
            // With localhost.enabled set to false, the local host needs a listed prefix like any
            // other host.
            assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "http://localhost:9000/x.rpt" ) ) );
            config.put( "filelocation.enabled", "true" );
            // filelocation.enabled lets file locations outside the repository through; the finally
            // block resets all three switches.
            URLPermissionChecker.checkReportLocation( outside );
        } finally {
            config.put( "repository.enabled", "false" );
            config.put( "localhost.enabled", "true" );
            config.put( "filelocation.enabled", "false" );
        }
        // The host name is compared without regard to case, and an empty host is not local.
        assertTrue( URLPermissionChecker.isLocalHost( "LOCALHOST" ) );
        assertFalse( URLPermissionChecker.isLocalHost( "" ) );
    }
}
