/*
 * Exercises named configurations through the manager of the running server, which is fetched once
 * and shared by all tests. Configurations are created, changed, copied, exported, imported and
 * deleted, and a listener records each change event as a type, a name and the changed keys.
 * ConfigValue is checked to follow only the current configuration, including refused and empty
 * values, a system property override and temporary properties that become current. Old login
 * settings imported from a stream are checked against the JSON of the new authentication settings.
 */
package com.inet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;

/**
 * Named configurations of the configuration manager of the running server: create, set, read, remove, copy, delete,
 * change events, temporary properties and the migration of old login settings.
 */
public class ConfigurationTest {

    /**
     * The manager singleton, set once in start after the server runs.
     */
    private static ConfigurationManager cm;

    /** names in the user scope, unique per run because the preferences stay in the build folder */
    private static String name( String base ) {
        // E.g. name( "copy" ) gives something like "copy-123456789".
        return base + "-" + System.nanoTime();
    }

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // Fetched only after the server start, so every test works on the server's own manager.
        cm = ConfigurationManager.getInstance();
    }

    @Test
    public void namedConfigurationLifecycle() throws Exception {
        List<String> events = new ArrayList<>();
        // Each event becomes "type:name", with the changed keys appended for modification events;
        // a copy yields e.g. "5:copy-123".
        ConfigurationChangeListener listener = ev -> events.add( ev.getType() + ":" + ev.getChangedConfigurationName()
            + (ev instanceof ConfigurationModificationEvent ? ((ConfigurationModificationEvent)ev).getChangedKeys() : "") );
        // Registered inside the try so the finally block always removes it; the duplicate
        // registration refused at the end relies on it still being there.
        cm.addConfigurationChangeListener( listener );
        try {
            String a = name( "lifecycle" );
            Configuration config = cm.create( Configuration.SCOPE_USER, a );
            config.put( "mail.smtphost", "mail.example" );
            // The ConfigKey form takes the string "2525", and getValue returns it converted to the
            // Integer 2525.
            config.put( ConfigKey.MAIL_SMTPPORT, "2525" );
            assertEquals( "mail.example", cm.get( Configuration.SCOPE_USER, a ).get( "mail.smtphost" ) );
            assertEquals( Integer.valueOf( 2525 ), cm.get( Configuration.SCOPE_USER, a ).getValue( ConfigKey.MAIL_SMTPPORT ) );
            cm.setCurrent( config ); // saving the current configuration keeps it current
            // Saves the configuration under its own name while it is current, then checks it is
            // still current.
            cm.put( Configuration.SCOPE_USER, a, config );
            assertEquals( a, cm.getCurrent().getName() );
            cm.setCurrent( null );
            assertTrue( Arrays.asList( cm.getAll( Configuration.SCOPE_USER ) ).contains( config ) );
            // Putting null removes the key: get returns null and the properties no longer hold it,
            // while mail.smtpport stays.
            config.put( "mail.smtphost", null );
            assertNull( cm.get( Configuration.SCOPE_USER, a ).get( "mail.smtphost" ) );
            assertTrue( !config.getProperties().containsKey( "mail.smtphost" ) && config.getProperties().containsKey( "mail.smtpport" ) );

            // copy: the listeners hear of the copy only once
            String b = name( "copy" );
            // Cleared so that only the copy's events count; the single entry "5:"+b shows one
            // event without changed keys.
            events.clear();
            cm.copy( Configuration.SCOPE_USER, a, Configuration.SCOPE_USER, b );
            assertEquals( Arrays.asList( "5:" + b ), events );
            assertEquals( "2525", cm.get( Configuration.SCOPE_USER, b ).get( "mail.smtpport" ) );
            // A copy onto an existing name and a copy from an unknown name are both refused with
            // IllegalArgumentException.
            assertThrows( IllegalArgumentException.class, () -> cm.copy( Configuration.SCOPE_USER, a, Configuration.SCOPE_USER, b ) );
            assertThrows( IllegalArgumentException.class, () -> cm.copy( Configuration.SCOPE_USER, name( "missing" ), Configuration.SCOPE_USER, name( "x" ) ) );

            // export and import
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The export of b, imported under the new name c, carries mail.smtpport across.
            cm.exportToStream( Configuration.SCOPE_USER, b, out );
            String c = name( "imported" );
            cm.importFromStream( Configuration.SCOPE_USER, c, new ByteArrayInputStream( out.toByteArray() ) );
            assertEquals( "2525", cm.get( Configuration.SCOPE_USER, c ).get( "mail.smtpport" ) );

            events.clear();
            // Deleting by object and by scope and name each give one event of type 3, in call
            // order.
            cm.delete( cm.get( Configuration.SCOPE_USER, b ) );
            cm.delete( Configuration.SCOPE_USER, c );
            assertNull( cm.get( Configuration.SCOPE_USER, b ) );
            assertEquals( Arrays.asList( "3:" + b, "3:" + c ), events );
            // a is deleted after the event check, so its event is not asserted.
            cm.delete( Configuration.SCOPE_USER, a );

            // names and scopes that are refused
            assertThrows( IllegalArgumentException.class, () -> cm.create( Configuration.SCOPE_USER, " " ) );
            // A name containing '/' is refused like a blank one; the same temp name can't be
            // created twice; 8 is not accepted as a scope; the same listener can't be registered
            // twice.
            assertThrows( IllegalArgumentException.class, () -> cm.create( Configuration.SCOPE_USER, "a/b" ) );
            String d = name( "twice" );
            cm.create( Configuration.SCOPE_TEMP, d );
            assertThrows( IllegalArgumentException.class, () -> cm.create( Configuration.SCOPE_TEMP, d ) );
            assertThrows( IllegalArgumentException.class, () -> cm.getAll( 8 ) );
            assertThrows( IllegalArgumentException.class, () -> cm.addConfigurationChangeListener( listener ) );
        } finally {
            cm.removeConfigurationChangeListener( listener );
        }
    }

    @Test
    public void valuesFollowTheCurrentConfiguration() throws Exception {
        // port.get() reads the SMTP port of whatever configuration is current; with no value set
        // it gives the default 25.
        ConfigValue<Integer> port = new ConfigValue<>( ConfigKey.MAIL_SMTPPORT );
        assertEquals( Integer.valueOf( 25 ), port.get() );
        Configuration current = cm.getCurrent();
        current.put( ConfigKey.MAIL_SMTPPORT, "587" );
        assertEquals( Integer.valueOf( 587 ), port.get() );

        // a change of another configuration does not reach the value
        Configuration other = cm.create( Configuration.SCOPE_TEMP, name( "other" ) );
        // other lives in the temp scope and is not current, so its 465 never reaches port.
        other.put( ConfigKey.MAIL_SMTPPORT, "465" );
        assertEquals( Integer.valueOf( 587 ), port.get() );

        // a value that can not be converted is refused, the value keeps the last good one
        assertThrows( IllegalArgumentException.class, () -> current.put( ConfigKey.MAIL_SMTPPORT, "many" ) );
        // "many" can't be converted to an Integer, so the put throws and the stored 587 stays.
        assertEquals( Integer.valueOf( 587 ), port.get() );
        // An empty string clears the value, so port falls back to the default 25.
        current.put( ConfigKey.MAIL_SMTPPORT, "" );
        assertEquals( Integer.valueOf( 25 ), port.get() );

        // a system property "CC:key" overrides the stored value
        System.setProperty( "CC:mail.smtphost", "override.example" );
        // The finally block clears the override, so the stored value is visible again right after.
        try {
            current.put( "mail.smtphost", "stored.example" );
            assertEquals( "override.example", current.get( "mail.smtphost" ) );
        } finally {
            System.clearProperty( "CC:mail.smtphost" );
        }
        assertEquals( "stored.example", current.get( "mail.smtphost" ) );

        // temporary properties become the current configuration
        Properties props = current.getProperties();
        // props holds every key of the current configuration, so the temporary configuration keeps
        // mail.smtphost "stored.example" and only the port changes to 2465.
        props.setProperty( "mail.smtpport", "2465" );
        Configuration temp = cm.setTemporaryProperties( props );
        assertEquals( temp, cm.getCurrent() );
        assertEquals( Integer.valueOf( 2465 ), port.get() );
        assertEquals( "stored.example", cm.getCurrent().get( "mail.smtphost" ) );
    }

    @Test
    public void oldLoginSettingsAreMigrated() throws Exception {
        // The old settings in properties format are read as ISO-8859-1, the encoding of properties
        // files.
        String old = "permission.logintype=windows\npermission.guest.activated=true\npermission.guest.username=visitor\n"
            + "DB_Auth=2\nclientstartoption=2048\n";
        String a = name( "migrated" );
        cm.importFromStream( Configuration.SCOPE_USER, a, new ByteArrayInputStream( old.getBytes( StandardCharsets.ISO_8859_1 ) ) );
        Configuration config = cm.get( Configuration.SCOPE_USER, a );
        // The expected list holds the system provider with the windows login type, the product
        // provider with userCanRegister and the guest provider with its user name. normalize makes
        // the key order inside each provider fixed.
        assertEquals( "[{\"provider\":\"system\",\"logintype\":\"windows\"},{\"provider\":\"product\",\"userCanRegister\":\"true\"},"
            + "{\"provider\":\"guest\",\"guest.username\":\"visitor\"}]", normalize( config.get( "authentication.settings" ) ) );
        assertEquals( "false", config.get( "authentication.allownewuser" ) );

        // a login URL without a login type and an unknown provider; a wrong number is left out
        String b = name( "migrated" );
        // A login URL without a login type gives only the bare system provider; DB_Auth=x is no
        // number and leaves no provider; allownewuser comes out "true".
        cm.importFromStream( Configuration.SCOPE_USER, b, new ByteArrayInputStream( "permission.loginurl=ldap://host\nDB_Auth=x\nclientstartoption=1\n".getBytes( StandardCharsets.ISO_8859_1 ) ) );
        assertEquals( "[{\"provider\":\"system\"}]", cm.get( Configuration.SCOPE_USER, b ).get( "authentication.settings" ) );
        assertEquals( "true", cm.get( Configuration.SCOPE_USER, b ).get( "authentication.allownewuser" ) );
        String c = name( "migrated" );
        // The login type "master" becomes its own provider; the non-numeric clientstartoption
        // leaves allownewuser unset.
        cm.importFromStream( Configuration.SCOPE_USER, c, new ByteArrayInputStream( "permission.logintype=master\nclientstartoption=abc\n".getBytes( StandardCharsets.ISO_8859_1 ) ) );
        assertEquals( "[{\"provider\":\"master\"}]", cm.get( Configuration.SCOPE_USER, c ).get( "authentication.settings" ) );
        assertNull( cm.get( Configuration.SCOPE_USER, c ).get( "authentication.allownewuser" ) );

        // new settings are kept as they are
        String d = name( "migrated" );
        // Existing authentication.settings are kept and the old permission.logintype is ignored.
        cm.importFromStream( Configuration.SCOPE_USER, d, new ByteArrayInputStream( "authentication.settings=[]\npermission.logintype=pam\n".getBytes( StandardCharsets.ISO_8859_1 ) ) );
        assertEquals( "[]", cm.get( Configuration.SCOPE_USER, d ).get( "authentication.settings" ) );
        // Removes the four imported configurations; the current configuration is still there
        // afterwards.
        for( String n : new String[] { a, b, c, d } ) {
            cm.delete( Configuration.SCOPE_USER, n );
        }
        assertNotNull( cm.getCurrent() );
    }

    /** the order of the keys in a provider is the order of a hash map */
    private static String normalize( String json ) {
        // Each replace rewrites one provider whose keys came out in the other order; a provider
        // already in the expected order matches no pattern and stays, so the comparison holds for
        // either order.
        return json.replace( "{\"logintype\":\"windows\",\"provider\":\"system\"}", "{\"provider\":\"system\",\"logintype\":\"windows\"}" )
                   .replace( "{\"userCanRegister\":\"true\",\"provider\":\"product\"}", "{\"provider\":\"product\",\"userCanRegister\":\"true\"}" )
                   .replace( "{\"guest.username\":\"visitor\",\"provider\":\"guest\"}", "{\"provider\":\"guest\",\"guest.username\":\"visitor\"}" );
    }
}
