/*
 * Builds the settings model of the core providers over a temporary configuration of the running
 * server and checks it in turn. It covers the order of groups, categories and properties with
 * their English labels, and the simple mode. Unsaved values are validated per category, then
 * saved, with the mail password stored encrypted. The filtered structure searches by phrase. Login
 * methods and license keys show extra values and actions, and the UI list of keys is turned back
 * into the stored key string. The helper keys turns each model item into "key=label" so that lists
 * compare as plain strings.
 */
package com.inet.config.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;

/**
 * The settings model of the core providers for a configuration of the running server: structure, validation, save,
 * search and license entries.
 */
public class ConfigStructureTest {

    /**
     * The temp configuration "structure", shared by all tests; the listener.port and mail.password
     * saved in validateAndSave stay in it.
     */
    private static Configuration config;

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
        // Creating the same temp name twice throws, so this happens only once per class, in
        // @BeforeAll.
        config = ConfigurationManager.getInstance().create( Configuration.SCOPE_TEMP, "structure" );
    }

    private static List<String> keys( List<?> items ) {
        // Any item that is neither a group nor a category is cast to ConfigProperty, so only these
        // three kinds may be passed.
        return items.stream().map( i -> i instanceof ConfigGroup ? ((ConfigGroup)i).getKey() + "=" + ((ConfigGroup)i).getLabel()
            : i instanceof ConfigCategory ? ((ConfigCategory)i).getKey() + "=" + ((ConfigCategory)i).getLabel()
            : ((ConfigProperty)i).getKey() + "=" + ((ConfigProperty)i).getLabel() ).collect( Collectors.toList() );
    }

    @Test
    public void structureOfTheCoreProviders() {
        // The third argument true selects the advanced mode, which the simple structure with false
        // is compared against; no values and no extra object are given.
        ConfigStructure advanced = new ConfigStructure( config, Locale.ENGLISH, true, null, null );
        assertEquals( List.of( "categorygroup.system=System", "categorygroup.security=Security", "categorygroup.components=Components" ),
                      keys( advanced.getGroups() ) );
        assertEquals( List.of( "category.license=License", "category.webserver=Web Server", "category.logging=Logging", "category.paths=Paths",
                               "category.mail=Mail Server" ), keys( advanced.getCategories( "categorygroup.system" ) ) );
        List<ConfigPropertyGroup> groups = advanced.getPropertyGroups( "category.logging" );
        assertEquals( "group.logging", groups.get( 0 ).getKey() );
        List<String> logging = keys( advanced.getProperties( "group.logging" ) );
        assertEquals( "log.file=Log file", logging.get( 0 ) );
        assertTrue( logging.contains( "log.dateformat=Date format of the log entries" ), logging.toString() );
        // The value of log.maxsize comes as the string "10", not as a number.
        assertEquals( "10", advanced.getProperties( "group.logging" ).stream().filter( p -> p.getKey().equals( "log.maxsize" ) ).findFirst().get().getValue() );

        // the simple mode leaves out the advanced properties
        ConfigStructure simple = new ConfigStructure( config, Locale.ENGLISH, false, null, null );
        assertFalse( keys( simple.getProperties( "group.logging" ) ).contains( "log.dateformat=Date format of the log entries" ) );
        // An unknown property group gives an empty list, not an exception.
        assertTrue( simple.getProperties( "group.unknown" ).isEmpty() );
    }

    @Test
    public void validateAndSave() {
        Properties values = new Properties();
        // Each value breaks one rule: the port is above 65535, the log size is below 0 and the
        // sender is no mail address. validate reports only the messages of the category it is
        // given.
        values.setProperty( "listener.port", "70000" );
        values.setProperty( "log.maxsize", "-1" );
        values.setProperty( "mail.sender", "not a@mail address" );
        ConfigStructure structure = new ConfigStructure( config, Locale.ENGLISH, true, values, null );
        List<ConfigValidationMsg> msgs = structure.validate( "category.webserver" );
        assertEquals( Type.Invalid, msgs.get( 0 ).getType() );
        assertEquals( "listener.port", msgs.get( 0 ).getKey() );
        assertEquals( "The value must be at most 65535.", msgs.get( 0 ).getMsg() );
        msgs = structure.validate( "category.logging" );
        assertEquals( 1, msgs.size() );
        assertEquals( "log.maxsize: The value must be at least 0.", msgs.get( 0 ).getKey() + ": " + msgs.get( 0 ).getMsg() );
        msgs = structure.validate( "category.mail" );
        assertEquals( List.of( "mail.sender" ), msgs.stream().map( ConfigValidationMsg::getKey ).collect( Collectors.toList() ) );

        values = new Properties();
        values.setProperty( "listener.port", "8123" );
        values.setProperty( "mail.password", "secret" );
        // Valid values pass validation, and save writes them into config and returns SAVE.
        structure = new ConfigStructure( config, Locale.ENGLISH, true, values, null );
        assertTrue( structure.validate( "category.webserver" ).isEmpty() );
        assertEquals( ConfigStructure.SaveState.SAVE, structure.save() );
        assertEquals( "8123", config.get( "listener.port" ) );
        // the password is saved encrypted
        assertTrue( config.get( "mail.password" ).startsWith( "00" ) );
        // The test checks only the "00" prefix of the stored text; decrypting it gives "secret"
        // back.
        assertEquals( "secret", Encryption.decrypt( config.get( "mail.password" ) ) );
    }

    @Test
    public void searchByPhrase() {
        // The loops walk group, category, property group and properties, so found keeps the order
        // of the structure.
        FilteredConfigStructure port = new FilteredConfigStructure( config, Locale.ENGLISH, true, null, "port", null );
        List<String> found = new ArrayList<>();
        for( ConfigGroup group : port.getGroups() ) {
            for( ConfigCategory category : port.getCategories( group.getKey() ) ) {
                for( ConfigPropertyGroup propertyGroup : port.getPropertyGroups( category.getKey() ) ) {
                    found.addAll( keys( port.getProperties( propertyGroup.getKey() ) ) );
                }
            }
        }
        assertEquals( List.of( "listener.port=Web server port", "mail.smtpport=SMTP port", "mail.pop3port=POP3 port" ), found );

        // all words must match; a category that matches brings all its properties
        FilteredConfigStructure mail = new FilteredConfigStructure( config, Locale.ENGLISH, true, null, "server mail", null );
        // Both words match the category "Mail Server", so its group is kept with all 9 properties
        // of group.mail, even those whose labels lack the words.
        assertEquals( List.of( "categorygroup.system=System" ), keys( mail.getGroups() ) );
        assertEquals( List.of( "category.mail=Mail Server" ), keys( mail.getCategories( "categorygroup.system" ) ) );
        assertEquals( 9, mail.getProperties( "group.mail" ).size() );

        // "nothing" matches no label, and since every word must match, no group is left.
        FilteredConfigStructure none = new FilteredConfigStructure( config, Locale.ENGLISH, true, null, "port nothing", null );
        assertTrue( none.getGroups().isEmpty() );
    }

    /** The login methods of the settings: the guest has its icon and color. */
    @Test
    public void loginMethods() {
        // The stored JSON holds only the provider and the user name; the model adds icon and color
        // for the guest.
        Configuration logins = ConfigurationManager.getInstance().create( Configuration.SCOPE_TEMP, "logins" );
        logins.put( "authentication.settings", "[{\"provider\":\"guest\",\"guest.username\":\"visitor\"}]" );
        ConfigStructure structure = new ConfigStructure( logins, Locale.ENGLISH, true, null, null );
        ConfigProperty property = structure.getProperties( "group.login" ).stream().filter( p -> p.getKey().equals( "authentication.settings" ) ).findFirst().get();
        // The value of this property is a list of maps, one per login provider; the cast is
        // unchecked.
        @SuppressWarnings( "unchecked" )
        Map<String, String> guest = ((List<Map<String, String>>)property.getValue()).get( 0 );
        assertTrue( guest.get( "icon" ).endsWith( "/com/inet/permissions/guest.png" ), guest.toString() );
        assertEquals( "#a4a6ad", guest.get( "color" ) );
    }

    @Test
    public void licenseEntries() {
        // Two keys separated by a comma; they can't be verified, so the license is not valid.
        Configuration licensed = ConfigurationManager.getInstance().create( Configuration.SCOPE_TEMP, "licensed" );
        licensed.put( "licensekey", "KEY-ONE, KEY-TWO" );
        ConfigStructure structure = new ConfigStructure( licensed, Locale.ENGLISH, true, null, null );
        assertFalse( structure.getSettings().getLicense().isValid() );
        ConfigProperty property = structure.getProperties( "group.license" ).get( 0 );
        assertTrue( property instanceof LicenseConfigProperty );
        @SuppressWarnings( "unchecked" )
        List<LicenseEntry> entries = (List<LicenseEntry>)property.getValue();
        // The entries come out in the reverse of their stored order.
        assertEquals( List.of( "KEY-TWO", "KEY-ONE" ), entries.stream().map( LicenseEntry::getLicenseKey ).collect( Collectors.toList() ) );
        String json = new Json().toJson( entries.get( 0 ) );
        assertTrue( json.contains( "\"valid\":false" ) && json.contains( "\"active\":false" ) && json.contains( "can not be verified" ), json );
        assertEquals( "Licensee", entries.get( 0 ).getDetails().get( 0 ).getKey() );
        // without a valid license the trial action is offered, but no trial key can be made
        assertEquals( 3, ((LicenseConfigProperty)property).getRowActions().length );
        // The trial action answers with an Invalid message and leaves the stored keys unchanged.
        List<ConfigValidationMsg> msgs = structure.action( LicenseConfigProperty.ACTION_TRIAL_LICENSE );
        assertEquals( Type.Invalid, msgs.get( 0 ).getType() );
        assertEquals( "KEY-ONE, KEY-TWO", licensed.get( "licensekey" ) );

        // the list of the UI is saved as license keys, comments are removed
        Properties values = new Properties();
        // The UI sends a JSON list of objects with currentlicensekey. Saving drops the comment
        // line and the empty entry and joins the rest with ',', so "KEY-A\n# comment" and "KEY-B"
        // become "KEY-A\n,KEY-B" with the line break kept.
        values.setProperty( "licensekey", "[{\"currentlicensekey\":\"KEY-A\\n# comment\"},{\"currentlicensekey\":\"\"},{\"currentlicensekey\":\"KEY-B\"}]" );
        new ConfigStructure( licensed, Locale.ENGLISH, true, values, null ).save();
        assertEquals( "KEY-A\n,KEY-B", licensed.get( "licensekey" ) );

        // The shared configuration has no licensekey, which gives the message below.
        ConfigStructure none = new ConfigStructure( config, Locale.ENGLISH, true, null, null );
        assertEquals( "No license key in the current configuration.", none.getSettings().getLicense().getErrorMessage() );
        // A list of blanks and commas parses to an empty list, while the single key "KEY-A" is
        // refused with IllegalArgumentException.
        assertTrue( new ConfigKeyParser().parse( " , " ).isEmpty() );
        assertThrows( IllegalArgumentException.class, () -> new ConfigKeyParser().parse( "KEY-A" ) );
    }
}
