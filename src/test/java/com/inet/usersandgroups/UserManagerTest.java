/*
 * Drives the shared user manager through its public calls and checks the results in three ways: by
 * search, by listener events, and by reading the stored files a second time. A listener registered
 * before the server starts turns each event of the lifecycle accounts into a string on a shared
 * blocking queue. The tests take those strings off in order, with a timeout, so a test must read
 * exactly the events it causes for those names. The helpers build field data, run a search with
 * optional tag restrictions and collect the hit IDs, and build tag conditions. All tests run
 * against the one server started once for the class, so each test uses its own names.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.*;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;

/**
 * Users: the user manager that the core creates through its factory, with the search tags of the accounts, the
 * binary data, the listeners that a plugin registers and the file system persistence.
 */
public class UserManagerTest {

    /**
     * A blocking queue lets events() wait up to a timeout for events that arrive later. Strings
     * that are never read stay queued and would be returned by a later events() call.
     */
    private static final LinkedBlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    /**
     * Runs once for the class. The listener goes into the plugin manager first, and only then is
     * the server started.
     */
    @BeforeAll
    public static void start() throws Exception {
        // a plugin registers its listener; the factory of the core attaches it to the manager
        ServerPluginManager.getInstance().register( UserEventListener.class, new UserEventListener() {
            public void userAccountCreated( UserAccount a ) { add( "created ", a ); }
            // The old display name comes before '>' and the new one after it. A creation is
            // expected to send the same name on both sides.
            public void userAccountUpdated( UserAccount o, UserAccount n ) { add( "updated " + o.getDisplayName() + ">", n ); }
            public void userAccountDeactivated( UserAccount a ) { add( "deactivated ", a ); }
            public void userAccountReactivated( UserAccount a ) { add( "reactivated ", a ); }
            public void userAccountBeforeDeleted( UserAccount a ) { add( "beforedeleted ", a ); }
            public void userAccountDeleted( UserAccount a ) { add( "deleted ", a ); }
            private void add( String event, UserAccount a ) {
                String name = a.getDisplayName();
                // Accounts of the other tests would otherwise add unread events, which would shift
                // the counted reads of the lifecycle test.
                if( name.endsWith( "Lovelace" ) || name.endsWith( "Babbage" ) ) { // only the accounts of the lifecycle test
                    EVENTS.add( event + name );
                }
            }
        } );
        TestServer.start();
    }

    /**
     * Callers with no address pass "" as the email, which put accepts here. A real but malformed
     * address is refused, as refusedInput shows.
     */
    static MutableUserData data( String first, String last, String email ) {
        MutableUserData d = new MutableUserData();
        d.put( UsersAndGroups.FIELD_FIRSTNAME, first );
        d.put( UsersAndGroups.FIELD_LASTNAME, last );
        d.put( UsersAndGroups.FIELD_EMAIL, email );
        return d;
    }

    /**
     * Copies the restrictions into a mutable ArrayList and passes an empty ArrayList as the next
     * argument. The hits are gathered into a set, so assertions do not depend on hit order or on
     * duplicates.
     */
    static Set<GUID> find( String phrase, SearchExpression... restrictions ) {
        Set<GUID> ids = new HashSet<>();
        UserManager.getInstance().search( phrase, new ArrayList<>( List.of( restrictions ) ), new ArrayList<>(), 100, null )
                   .getEntries().forEach( e -> ids.add( e.getId() ) );
        return ids;
    }

    /**
     * For example, tag("active", Equals, "0") restricts a search to inactive accounts, as the
     * lifecycle test expects.
     */
    static SearchCondition tag( String tag, SearchTermOperator op, Object value ) {
        return new SearchCondition( tag, op, value );
    }

    /**
     * Takes exactly count events in arrival order and waits up to 10 seconds for each. poll gives
     * null on timeout, and the assertion then fails with the events read so far. Events beyond
     * count stay queued for the next call.
     */
    static List<String> events( int count ) throws InterruptedException {
        List<String> list = new ArrayList<>();
        for( int i = 0; i < count; i++ ) {
            String event = EVENTS.poll( 10, TimeUnit.SECONDS );
            assertNotNull( event, "missing event after " + list );
            list.add( event );
        }
        return list;
    }

    /** The job: accounts are created with fields and logins, found by their tags, updated, locked and deleted. */
    @Test
    public void accountsLifecycle() throws Exception {
        UserManager um = UserManager.getInstance();
        UserAccount ada = um.createUserAccount( UserAccountType.Standard, data( "Ada", "Lovelace", "ada@example.com" ), new LoginSettings( "system", "ada", null ) );
        // Uses a different login source, with a settings map whose display name is the text the
        // "login id" search later matches.
        UserAccount bob = um.createUserAccount( UserAccountType.Standard, data( "Bob", "Babbage", "bob@example.com" ), new LoginSettings( "product", "bob", Map.of( "displayname", "Bobby" ) ) );
        // Each creation is expected to fire a created event followed by an updated event, so two
        // accounts give four events in this order.
        assertEquals( List.of( "created Ada Lovelace", "updated Ada Lovelace>Ada Lovelace", "created Bob Babbage", "updated Bob Babbage>Bob Babbage" ), events( 4 ) );
        assertEquals( "Lovelace", ada.getValue( UsersAndGroups.FIELD_LASTNAME ) );
        // Equality of the lists depends on LoginSettings comparing by value, since a new instance
        // with the same source and ID is expected to equal the stored one.
        assertEquals( List.of( new LoginSettings( "system", "ada", null ) ), ada.getLoginSettings() );

        // the search tags: login id (by its display name), name, email, type, active, locked
        assertEquals( Set.of( ada.getID() ), find( "login id:ada" ) );
        assertEquals( Set.of( bob.getID() ), find( "login id:bobby" ) );
        assertEquals( Set.of( bob.getID() ), find( "babbage" ) );
        assertEquals( Set.of( ada.getID() ), find( "email:ada@example.com" ) );
        // containsAll instead of equality, because the accounts of the other tests are standard
        // accounts too.
        assertTrue( find( "", tag( "useraccounttype", SearchTermOperator.Equals, "standard" ) ).containsAll( Set.of( ada.getID(), bob.getID() ) ) );
        // The phrase matches the second account, but the type restriction "guest" excludes it, so
        // the result is empty.
        assertEquals( Set.of(), find( "babbage", tag( "useraccounttype", SearchTermOperator.Equals, "guest" ) ) );
        // The lookup is expected to ignore case: "ADA" finds the account created with login ID
        // "ada".
        assertEquals( ada.getID(), um.findActiveUserAccount( "system", "ADA" ).getID() );

        // update: the new name is found, the old one not
        MutableUserData change = new MutableUserData();
        change.put( UsersAndGroups.FIELD_FIRSTNAME, "Augusta" );
        um.updateUserData( ada.getID(), change );
        assertEquals( List.of( "updated Ada Lovelace>Augusta Lovelace" ), events( 1 ) );
        assertEquals( Set.of( ada.getID() ), find( "augusta" ) );
        // After the update the old first name no longer matches the first-name tag.
        assertEquals( Set.of(), find( "first name:ada" ) );

        // deactivate: the tag "active" follows, the login finds no active account
        um.setUserAccountInactive( bob.getID() );
        assertEquals( List.of( "deactivated Bob Babbage" ), events( 1 ) );
        // An inactive account has "0" in the active tag. The phrase narrows the hits to this
        // test's accounts, and the next line shows the still active one is not matched.
        assertEquals( Set.of( bob.getID() ), find( "babbage", tag( "active", SearchTermOperator.Equals, "0" ) ) );
        assertEquals( Set.of(), find( "lovelace", tag( "active", SearchTermOperator.Equals, "0" ) ) );
        // The deactivated account no longer answers an active-login lookup, so the result is null.
        assertNull( um.findActiveUserAccount( "product", "bob" ) );

        // a locked account is found by the tag "locked" and can not be deleted
        MutableUserData lock = new MutableUserData();
        // The lock field holds a reason text. The refused delete below is expected to quote it
        // after "LOCKED: ".
        lock.put( UsersAndGroups.FIELD_USER_LOCKED, "left the company" );
        um.updateUserData( ada.getID(), lock );
        // Setting the lock is an update, so its one event is read and dropped to keep the queue in
        // step with later reads.
        events( 1 );
        // An account with a lock reason has "1" in the locked tag. The account without one is not
        // matched.
        assertEquals( Set.of( ada.getID() ), find( "lovelace", tag( "locked", SearchTermOperator.Equals, "1" ) ) );
        assertEquals( Set.of(), find( "babbage", tag( "locked", SearchTermOperator.Equals, "1" ) ) );
        IllegalArgumentException locked = assertThrows( IllegalArgumentException.class, () -> um.deleteUserAccount( ada.getID() ) );
        assertTrue( locked.getMessage().contains( "LOCKED: left the company" ), locked.getMessage() );

        // delete the other one: listeners hear it before and after, it is gone from manager and search
        um.deleteUserAccount( bob.getID() );
        // The before-deleted event is expected ahead of the deleted event.
        assertEquals( List.of( "beforedeleted Bob Babbage", "deleted Bob Babbage" ), events( 2 ) );
        assertNull( um.getUserAccount( bob.getID() ) );
        assertEquals( Set.of(), find( "babbage" ) );
        um.deleteUserAccount( bob.getID() ); // deleting a deleted account does nothing
    }

    /** The login of an account sets its last access, which the tag "lastaccess" finds. */
    @Test
    public void lastAccessByLogin() throws Exception {
        UserManager um = UserManager.getInstance();
        UserAccount eve = um.createUserAccount( UserAccountType.Standard, data( "Eve", "Access", "eve@example.com" ), new LoginSettings( "system", "eve", null ) );
        UserAccount ida = um.createUserAccount( UserAccountType.Standard, data( "Ida", "Never", "ida@example.com" ), new LoginSettings( "system", "ida", null ) );
        // A fresh account has last access 0 until a login resolves it.
        assertEquals( 0, eve.getLastAccess() );
        // Taken before the login, so both the stored last access and the tag condition can be
        // compared against it with >=.
        long before = System.currentTimeMillis();
        // The anonymous processor reports a fixed login ID and source. getUserAccountID resolves
        // them to the account, and the following asserts expect that call to have stored the
        // access time.
        LoginProcessor login = new LoginProcessor( null ) {
            public String getLoginID() { return "eve"; }
            public String getLoginSource() { return "system"; }
            public boolean isWebUserInRole( String role ) { return false; }
        };
        assertEquals( eve.getID(), login.getUserAccountID() );
        assertTrue( um.getUserAccount( eve.getID() ).getLastAccess() >= before );
        // GE with a long value. The account that never logged in keeps 0, which is below before,
        // so only the first account is found.
        Set<GUID> accessed = find( "", tag( "lastaccess", SearchTermOperator.GE, before ) );
        assertTrue( accessed.contains( eve.getID() ) && !accessed.contains( ida.getID() ), accessed.toString() );
    }

    /** Binary data of an account is stored, read, listed by key and deleted. */
    @Test
    public void binaryData() throws Exception {
        UserManager um = UserManager.getInstance();
        UserAccount carl = um.createUserAccount( UserAccountType.Standard, data( "Carl", "Binary", "carl@example.com" ), new LoginSettings( "system", "carl", null ) );
        UserAccount dora = um.createUserAccount( UserAccountType.Standard, data( "Dora", "Binary", "dora@example.com" ), new LoginSettings( "system", "dora", null ) );
        // The avatar key is built with true, the notes key with false. Only the avatar key is used
        // below to list accounts.
        BinaryDataKey avatar = new BinaryDataKey( "avatar", true );
        um.storeBinaryData( carl.getID(), avatar, new ByteArrayInputStream( new byte[] { 1, 2, 3, 4 } ) );
        um.storeBinaryData( dora.getID(), new BinaryDataKey( "notes", false ), new ByteArrayInputStream( "hello".getBytes( StandardCharsets.UTF_8 ) ) );
        try( InputStream in = um.getBinaryData( carl.getID(), avatar ) ) {
            assertArrayEquals( new byte[] { 1, 2, 3, 4 }, in.readAllBytes() );
        }
        try( InputStream in = um.getBinaryData( dora.getID(), new BinaryDataKey( "notes", false ) ) ) {
            assertEquals( "hello", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // Uses >=, so the check holds whether or not storing data moved the last modified time
        // forward.
        assertTrue( um.getUserAccount( carl.getID() ).getLastModified() >= carl.getLastModified() );
        List<GUID> withAvatar = new ArrayList<>();
        // Lists only accounts that hold data under the avatar key. The other account stores under
        // "notes" only, so exactly one ID is expected.
        um.getIteratorOverUserAccountIDs( avatar ).forEachRemaining( withAvatar::add );
        assertEquals( List.of( carl.getID() ), withAvatar );
        // Reading a key the account has no data for gives null rather than an exception.
        assertNull( um.getBinaryData( dora.getID(), avatar ) );

        um.deleteBinaryData( carl.getID(), avatar );
        assertNull( um.getBinaryData( carl.getID(), avatar ) );

        // mistakes: no key, unknown account
        assertThrows( IllegalArgumentException.class, () -> um.storeBinaryData( carl.getID(), null, new ByteArrayInputStream( new byte[1] ) ) );
        // A freshly generated GUID names no account, so storing data for it is refused.
        assertThrows( IllegalArgumentException.class, () -> um.storeBinaryData( GUID.generateNew(), avatar, new ByteArrayInputStream( new byte[1] ) ) );
    }

    /** The accounts come back from the folder of the persistence, read by a new persistence instance. */
    @Test
    public void persistenceBringsAccountsBack() throws Exception {
        UserManager um = UserManager.getInstance();
        UserAccount gil = um.createUserAccount( UserAccountType.Standard, data( "Gil", "Stored", "gil@example.com" ), new LoginSettings( "system", "gil", null ) );
        // A guest account with an empty email and its own source, made inactive so the reread can
        // check both type and active state.
        UserAccount hal = um.createUserAccount( UserAccountType.Guest, data( "Hal", "Guest", "" ), new LoginSettings( "guest", "hal", null ) );
        um.setUserAccountInactive( hal.getID() );

        // A separate persistence instance on the server's persistence folder. The checks read
        // accounts through it instead of through the manager.
        FileSystemUserPersistence reread = new FileSystemUserPersistence( Persistence.getInstance().getPersistenceFolder() );
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        List<UserField<Object>> fields = (List)um.getAllFields();
        reread.init( fields );
        UserAccount gil2 = reread.load( gil.getID() );
        assertEquals( "Gil Stored", gil2.getDisplayName() );
        assertEquals( "gil@example.com", gil2.getValue( UsersAndGroups.FIELD_EMAIL ) );
        assertEquals( List.of( new LoginSettings( "system", "gil", null ) ), gil2.getLoginSettings() );
        UserAccount hal2 = reread.load( hal.getID() );
        assertEquals( UserAccountType.Guest, hal2.getAccountType() );
        assertFalse( hal2.isActive() );
        List<GUID> ids = new ArrayList<>();
        // containsAll, because the folder also holds the accounts of the other tests.
        reread.getUserAccountIdIterator().forEachRemaining( ids::add );
        assertTrue( ids.containsAll( List.of( gil.getID(), hal.getID() ) ), ids.toString() );
        // An ID with no stored account loads as null.
        assertNull( reread.load( GUID.generateNew() ) );
    }

    /** Mistakes that the manager and the data refuse. */
    @Test
    public void refusedInput() throws Exception {
        UserManager um = UserManager.getInstance();
        // The constructor refuses a blank login ID, and the next line shows it refuses a source
        // containing '|'.
        assertThrows( IllegalArgumentException.class, () -> new LoginSettings( "system", " ", null ) );
        assertThrows( IllegalArgumentException.class, () -> new LoginSettings( "sys|tem", "x", null ) );
        // This overload takes no login settings. A null account type is refused.
        assertThrows( IllegalArgumentException.class, () -> um.createUserAccount( null, new MutableUserData() ) );
        MutableUserData d = new MutableUserData();
        // A first name of 51 characters is refused when put into the data.
        assertThrows( IllegalArgumentException.class, () -> d.put( UsersAndGroups.FIELD_FIRSTNAME, "x".repeat( 51 ) ) );
        assertThrows( IllegalArgumentException.class, () -> d.put( UsersAndGroups.FIELD_EMAIL, "no address" ) );
        // Updating an ID that names no account is refused.
        assertThrows( IllegalArgumentException.class, () -> um.updateUserData( GUID.generateNew(), data( "No", "Body", "" ) ) );

        // a login that another active account holds is refused, the half created account is removed again
        um.createUserAccount( UserAccountType.Standard, data( "Ina", "First", "" ), new LoginSettings( "system", "ina", null ) );
        // Counted after the first account exists, so the refused second create must leave the
        // count unchanged.
        int before = um.getIndexCount();
        IllegalArgumentException taken = assertThrows( IllegalArgumentException.class,
                        () -> um.createUserAccount( UserAccountType.Standard, data( "Ina", "Second", "" ), new LoginSettings( "system", "INA", null ) ) );
        // The clash is found across case: "INA" collides with the active "ina" of the same source.
        assertTrue( taken.getMessage().contains( "already assigned" ), taken.getMessage() );
        assertEquals( before, um.getIndexCount() );
        assertEquals( Set.of(), find( "second" ) );
    }
}
