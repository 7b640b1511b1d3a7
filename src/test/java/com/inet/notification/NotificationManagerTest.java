/*
 * Tests how notifications reach users. Two dispatchers, mail and web, and a group named quiet are
 * registered as plugins before the test server starts. Every dispatch is recorded as a line of
 * dispatcher name, recipient first name and title, and dispatched() takes those lines and clears
 * them after each step. Users are created with notification settings stored as JSON. The tests
 * check permission-based generator targets, generator registration, and how sent notifications
 * follow dispatcher defaults, group defaults and user settings, including settings read back from
 * the file persistence.
 */
package com.inet.notification;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.*;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;

/**
 * Notifications: the manager hands the notifications of generators and senders to the dispatchers that plugins
 * register, after the settings of the recipients; the permission generator targets the holders of its permission.
 */
public class NotificationManagerTest {

    /** dispatched notifications: dispatcher name, recipient first name, title */
    static final List<String> DISPATCHED = Collections.synchronizedList( new ArrayList<>() );

    /**
     * Assigned in start after the server runs; AuditGenerator passes it to its superclass, so
     * generators can only be built after start.
     */
    static Permission         AUDIT;

    /**
     * Builds a dispatcher whose name serves as both extension and display name. The web flag marks
     * it as the dispatcher for web notifications. Each dispatch looks up the recipient's first
     * name and appends " (generated)" for notifications from a generator, so the assertions can
     * tell generated from sent notifications.
     */
    static NotificationDispatcher dispatcher( String name, boolean web ) {
        return new NotificationDispatcher() {
            public String getExtensionName() { return name; }
            public String getDisplayName() { return name; }
            public boolean isForWebNotifications() { return web; }
            public void dispatchNotification( GUID recipient, Notification n ) {
                DISPATCHED.add( name + " " + UserManager.getInstance().getUserAccount( recipient ).getValue( UsersAndGroups.FIELD_FIRSTNAME ) + " " + n.getTitle()
                                + (n.isFromGenerator() ? " (generated)" : "") );
            }
        };
    }

    /**
     * The dispatchers and the quiet group are registered with the plugin manager before
     * TestServer.start, so they are in place when the server comes up.
     */
    @BeforeAll
    public static void start() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.register( NotificationDispatcher.class, dispatcher( "mail", false ) );
        spm.register( NotificationDispatcher.class, dispatcher( "web", true ) );
        // The quiet group has web notifications off by default; sentNotificationsFollowSettings
        // relies on this.
        spm.register( NotificationGroup.class, new NotificationGroup() {
            public String getExtensionName() { return "quiet"; }
            public LocalizedKey gatParentGroup() { return null; }
            public String getDisplayName() { return "Quiet"; }
            public URL getIconURL() { return null; }
            public boolean isDefaultActiveForWebnotifications() { return false; }
        } );
        TestServer.start();
        AUDIT = SystemPermissionManager.add( "testaudit", false, NotificationManagerTest.class );
    }

    /**
     * Creates a standard or administrator account with the first name as login name in the system
     * source. With settings null, the field stays unset and the defaults of dispatchers and groups
     * apply.
     */
    static GUID user( String name, UserAccountType type, String settings ) {
        MutableUserData d = new MutableUserData();
        d.put( UsersAndGroups.FIELD_FIRSTNAME, name );
        if( settings != null ) {
            d.put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, settings );
        }
        return UserManager.getInstance().createUserAccount( type, d, new LoginSettings( "system", name, null ) ).getID();
    }

    /**
     * Serializes settings that turn one dispatcher on or off for one group; the second constructor
     * argument is the grouping flag, which settingsPersist reads back with isGrouping.
     */
    static String settings( String group, String dispatcher, boolean active ) {
        return new Json().toJson( new NotificationSettings( Map.of( group, Map.of( dispatcher, active ) ), true ) );
    }

    /**
     * Returns the dispatches so far as a sorted set and clears the shared list, so each assertion
     * sees only the dispatches since the previous call and does not depend on their order.
     */
    static Set<String> dispatched() {
        Set<String> result = new TreeSet<>( DISPATCHED );
        DISPATCHED.clear();
        return result;
    }

    /** A generator of notifications for the holders of the audit permission. */
    static class AuditGenerator extends PermissionNotificationGenerator {
        /**
         * A fresh id per instance, so each test can register and look up its own generator.
         */
        private final GUID id = GUID.generateNew();

        AuditGenerator() { super( AUDIT ); }
        public GUID getId() { return id; }
        public Notification createNotification() { return new Notification( "Audit due", "Please audit", "system" ); }
    }

    /** The job: the generator reaches the holders of its permission through the dispatchers they have activated. */
    @Test
    public void generatorNotifiesPermissionHolders() throws Exception {
        UserManager um = UserManager.getInstance();
        UserGroupManager gm = UserGroupManager.getInstance();
        // Holder gets the permission directly, Member through the Auditors group, Admin through
        // its account type. Other has mail switched on but lacks the permission, so it must not be
        // a target.
        GUID holder = user( "Holder", UserAccountType.Standard, settings( "system", "mail", true ) );
        GUID member = user( "Member", UserAccountType.Standard, settings( "system", "mail", true ) );
        GUID admin = user( "Admin", UserAccountType.Administrator, null );
        GUID other = user( "Other", UserAccountType.Standard, settings( "system", "mail", true ) );
        um.updateUserPermissions( holder, new HashSet<>( List.of( AUDIT ) ), new HashSet<>() );
        GUID auditors = gm.createGroup( "Auditors", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        gm.updateGroupPermissions( auditors, new HashSet<>( List.of( AUDIT ) ), new HashSet<>() );
        gm.addUserToGroup( member, auditors );

        AuditGenerator generator = new AuditGenerator();
        // The targets are exactly the holders of AUDIT, in all three ways they can hold it.
        assertEquals( Set.of( holder, member, admin ), generator.getTargetUserIds() );
        List<String> listened = new ArrayList<>();
        NotificationGeneratorListener listener = new NotificationGeneratorListener() {
            public void generatorRegistered( NotificationGenerator g ) { listened.add( "registered " + (g == generator) ); }
            public void generatorUnregistered( NotificationGenerator g ) { listened.add( "unregistered " + (g == generator) ); }
        };
        NotificationManager nm = NotificationManager.getInstance();
        nm.registerGeneratorListener( listener );
        // Registering the generator notifies the listener and dispatches its notification right
        // away, which the assertion two lines on checks.
        nm.registerGenerator( generator );
        assertSame( generator, nm.getGenerator( generator.getId() ) );
        assertTrue( nm.getGeneratorIds().contains( generator.getId() ) );
        // mail only for the targets that activated it; the admin has no mail by default; no web dispatch here
        assertEquals( Set.of( "mail Holder Audit due (generated)", "mail Member Audit due (generated)" ), dispatched() );

        // the web shows the generator to the current user if it holds the permission
        um.setCurrentUserAccountID( member );
        // isForCurrentUser reads the user set on the thread by setCurrentUserAccountID; it is
        // reset to null afterwards so later tests start without a current user.
        assertTrue( generator.isForCurrentUser() );
        um.setCurrentUserAccountID( other );
        assertFalse( generator.isForCurrentUser() );
        um.setCurrentUserAccountID( null );

        // The listener hears a single unregistration although unregisterGenerator is called twice.
        nm.unregisterGenerator( generator.getId() );
        nm.unregisterGenerator( generator.getId() ); // a second time does nothing
        nm.unregisterGeneratorListener( listener );
        assertNull( nm.getGenerator( generator.getId() ) );
        assertEquals( List.of( "registered true", "unregistered true" ), listened );
    }

    /** Without targets: everybody holds the permission, or the permissions are switched off. */
    @Test
    public void generatorWithoutTargets() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        // With AUDIT given to the group of all users, the generator reports no targets at all. The
        // finally block takes the permission back so other tests see AUDIT held only by those they
        // grant it.
        gm.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, new HashSet<>( List.of( AUDIT ) ), new HashSet<>() );
        try {
            assertEquals( Set.of(), new AuditGenerator().getTargetUserIds() );
        } finally {
            gm.updateGroupPermissions( UsersAndGroups.GROUPID_ALLUSERS, new HashSet<>(), new HashSet<>( List.of( AUDIT ) ) );
        }
        // Switching system permissions off in the configuration also empties the targets; the flag
        // is restored in the finally block.
        ConfigurationManager.getInstance().getCurrent().put( "systempermission.enabled", "false" );
        try {
            assertEquals( Set.of(), new AuditGenerator().getTargetUserIds() );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( "systempermission.enabled", "true" );
        }
    }

    /** Sent notifications follow the defaults of the dispatchers and groups and the settings of the recipient. */
    @Test
    public void sentNotificationsFollowSettings() throws Exception {
        NotificationManager nm = NotificationManager.getInstance();
        GUID plain = user( "Plain", UserAccountType.Standard, null );
        GUID noWeb = user( "NoWeb", UserAccountType.Standard, settings( "system", "web", false ) );
        GUID both = user( "Both", UserAccountType.Standard, settings( "system", "mail", true ) );
        // Settings that are not valid JSON are stored as they are; the dispatch below shows that
        // this user is then treated like one without settings.
        GUID broken = user( "Broken", UserAccountType.Standard, "{not json" );
        for( GUID recipient : List.of( plain, noWeb, both, broken ) ) {
            nm.sendNotification( recipient, new Notification( "Hello", "text", "sender" ) );
        }
        // Plain gets only web, so web is on and mail off by default for the system group. NoWeb
        // switched web off and gets nothing. Both adds mail to the web default. Broken falls back
        // to the defaults.
        assertEquals( Set.of( "web Plain Hello", "mail Both Hello", "web Both Hello", "web Broken Hello" ), dispatched() );

        // a group whose web notifications are off by default; a recipient can turn them on
        Notification quiet = new Notification( "Psst", "text", "sender" );
        quiet.setGroupingKey( "quiet" );
        // Plain has no settings, so the quiet group's default keeps its web notification off; Loud
        // switches it on and is the only recipient.
        nm.sendNotification( plain, quiet );
        GUID loud = user( "Loud", UserAccountType.Standard, settings( "quiet", "web", true ) );
        nm.sendNotification( loud, quiet );
        assertEquals( Set.of( "web Loud Psst" ), dispatched() );
    }

    /** The notification settings of a user are stored with the account and come back from the persistence. */
    @Test
    public void settingsPersist() throws Exception {
        UserManager um = UserManager.getInstance();
        GUID id = user( "Kept", UserAccountType.Standard, null );
        // Grouping false and web off, so both values differ from the defaults and the reread below
        // shows they were really stored.
        NotificationSettings settings = new NotificationSettings( Map.of( "system", Map.of( "mail", true, "web", false ) ), false );
        MutableUserData d = new MutableUserData();
        d.put( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, new Json().toJson( settings ) );
        um.updateUserData( id, d );

        // A separate persistence over the same folder reads the account from the files, not from
        // anything the user manager holds in memory.
        FileSystemUserPersistence reread = new FileSystemUserPersistence( Persistence.getInstance().getPersistenceFolder() );
        List<UserField<Object>> fields = new ArrayList<>();
        // init needs the field list typed as UserField<Object>, hence the unchecked cast of each
        // field.
        um.getAllFields().forEach( f -> fields.add( (UserField<Object>)f ) );
        reread.init( fields );
        NotificationSettings back = new Json().fromJson( reread.load( id ).getValue( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS ), NotificationSettings.class );
        assertFalse( back.isGrouping() );
        assertEquals( Map.of( "system", Map.of( "mail", true, "web", false ) ), back.getActiveStatesMap() );
        // With mail on and web off in the stored settings, only the mail dispatcher is used.
        nm().sendNotification( id, new Notification( "Stored", "text", "sender" ) );
        assertEquals( Set.of( "mail Kept Stored" ), dispatched() );
    }

    /**
     * A shorthand for the manager singleton.
     */
    static NotificationManager nm() {
        return NotificationManager.getInstance();
    }
}
