/*
 * Compiles two plugins from Java source strings in the one-time setup and packs them into zips in
 * a temporary plugin folder. The plugin with id "help" registers itself as HelpAdminBackdoor and
 * keeps pages in a TreeMap. The plugin "ptest.doc" registers three help providers and ships one
 * help set file. The plugin folder must be set on the ServerPluginManager before TestServer.start
 * so that the server loads these zips. The tests then fetch the providers back from the shared
 * manager, check page visibility rules, and query the help plugin through its backdoor.
 * ConfigStructureHelp reads login help keys out of the configuration model.
 */
package com.inet.plugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.lib.json.Json;
import com.inet.plugin.PluginZips;
import com.inet.plugin.ServerPluginManager;

/**
 * The help providers of the plugins are collected when the help plugin is there, their help sets are read from the
 * plugins, their pages are shown by the configuration, and the help plugin answers the lookups of the core. The help
 * plugin itself is not part of the core: a small stand-in with the id "help" keeps pages by key.
 */
public class HelpTest {

    /**
     * Set once in start and shared by all tests.
     */
    private static ServerPluginManager spm;

    @BeforeAll
    public static void start() throws Exception {
        Path plugins = Files.createTempDirectory( "plugins" );
        Map<String, String> help = new TreeMap<>();
        // registerExtension registers the plugin under HelpAdminBackdoor, which is how
        // getSingleInstance finds it later. addPage titles every page "Page " + key, so a search
        // for "Page " matches every added page. search matches titles by substring.
        help.put( "ptest.help.HelpPlugin", "package ptest.help;\nimport com.inet.plugin.help.*;\nimport java.util.*;\n"
            + "public class HelpPlugin implements com.inet.plugin.ServerPlugin, HelpAdminBackdoor {\n"
            + "private final Map<String, HelpPage> pages = new TreeMap<>();\n"
            + "public void registerExtension( com.inet.plugin.ServerPluginManager spm ) { spm.register( HelpAdminBackdoor.class, this ); }\n"
            + "public void registerHelp( com.inet.plugin.HelpProviderContainer c ) {}\n public void init( com.inet.plugin.ServerPluginManager spm ) {}\n"
            + "public void reset() {}\n public void restart() {}\n public void uninstall( boolean full ) {}\n"
            + "public java.net.URL getResource( String key ) { return null; }\n"
            + "public List<HelpPage> getRootHelpPages( Locale locale ) { return new ArrayList<>( pages.values() ); }\n"
            + "public String getHelpPageContent( Locale locale, String key, boolean withScripts ) { return null; }\n"
            + "public String getPageKeyForUrl( String url, Locale locale ) { return null; }\n"
            + "public HelpSearchResult search( Locale locale, String term ) { List<HelpSearchRecord> r = new ArrayList<>();\n"
            + "  for( HelpPage p : pages.values() ) { if( p.getTitle().contains( term ) ) { r.add( new HelpSearchRecord( p.getTitle(), p.getKey() ) ); } }\n"
            + "  return new HelpSearchResult( term, r ); }\n"
            + "public HelpPage getHelpPageForKey( Locale locale, String key ) { return pages.get( key ); }\n"
            + "public void addPage( String key, java.net.URL file ) { pages.put( key, new HelpPage( key, file.toString(), \"Page \" + key ) ); }\n}" );
        // plugin.properties supplies id, version and entry point class. The id "help" is what
        // DocPlugin tests with isPluginLoaded.
        PluginZips.archive( plugins.resolve( "help.zip" ), PluginZips.compile( help ), Map.of( "plugin.properties", "id=help\nversion=1.0.0\nentrypoint=ptest.help.HelpPlugin\n" ) );

        Map<String, String> doc = new TreeMap<>();
        // Passes the name and priority to ConfigHelpProvider. The help set path is derived from
        // them, as helpProvidersOfThePluginsAreCollected checks.
        doc.put( "ptest.doc.DocHelp", "package ptest.doc;\npublic class DocHelp extends com.inet.plugin.help.ConfigHelpProvider {\n"
            + "public DocHelp( String name, int priority ) { super( name, priority, null ); }\n}" );
        // Sets its own folder, file name and priority 300, instead of the path derived from the
        // plugin package.
        doc.put( "ptest.doc.HiddenHelp", "package ptest.doc;\npublic class HiddenHelp extends com.inet.plugin.help.HelpProviderNeverInToC {\n"
            + "public HiddenHelp() { super( \"/ptest/doc/hidden\", \"hidden.hs\", 300 ); }\n}" );
        // Registers "doc" with priority 200 and "intro" with 100. HiddenHelp is added only when
        // "help" is loaded and "ptest.missing" is not, so its presence in the provider list proves
        // that both isPluginLoaded answers are right.
        doc.put( "ptest.doc.DocPlugin", "package ptest.doc;\npublic class DocPlugin implements com.inet.plugin.ServerPlugin {\n"
            + "public void registerExtension( com.inet.plugin.ServerPluginManager spm ) {}\n"
            + "public void registerHelp( com.inet.plugin.HelpProviderContainer c ) {\n"
            + "  c.register( new DocHelp( \"doc\", 200 ) );\n  c.register( new DocHelp( \"intro\", 100 ) );\n"
            + "  if( c.isPluginLoaded( \"help\" ) && !c.isPluginLoaded( \"ptest.missing\" ) ) { c.register( new HiddenHelp() ); }\n}\n"
            + "public void init( com.inet.plugin.ServerPluginManager spm ) {}\n public void reset() {}\n public void restart() {}\n public void uninstall( boolean full ) {}\n}" );
        // Only doc.hs is packed. No intro.hs exists, so the intro provider finds no help set.
        PluginZips.archive( plugins.resolve( "doc.zip" ), PluginZips.compile( doc ), Map.of( "plugin.properties", "id=ptest.doc\nversion=1.0.0\nentrypoint=ptest.doc.DocPlugin\n",
                                                                                              "ptest/doc/help/doc.hs", "<helpset version=\"2.0\"><title>Doc</title></helpset>" ) );
        spm = ServerPluginManager.getInstance();
        // This must come before TestServer.start, which loads the plugins from this folder.
        spm.setPluginDir( plugins.toString() );
        TestServer.start();
    }

    private static List<HelpProvider> providers() {
        // Keeps only the providers of the doc plugin, in the order the manager returns them, and
        // leaves out those of the core.
        return spm.get( HelpProvider.class ).stream().filter( p -> p.getClass().getName().startsWith( "ptest.doc." ) ).collect( Collectors.toList() );
    }

    @Test
    public void helpProvidersOfThePluginsAreCollected() throws Exception {
        List<HelpProvider> providers = providers();
        // The order is ascending priority: intro 100, doc 200, hidden 300. Providers of
        // ConfigHelpProvider get the plugin package path plus "help/" and name + ".hs".
        assertEquals( List.of( "/ptest/doc/help/intro.hs", "/ptest/doc/help/doc.hs", "/ptest/doc/hidden/hidden.hs" ),
                      providers.stream().map( HelpProvider::getHelpSetPath ).collect( Collectors.toList() ) );
        // Index 1 is "doc", given the priority order above.
        HelpProvider doc = providers.get( 1 );
        assertEquals( "/ptest/doc/help/", doc.getHelpPackage() );
        try( java.io.InputStream in = doc.getHelpSet().openStream() ) {
            assertEquals( "<helpset version=\"2.0\"><title>Doc</title></helpset>", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // a help set that the plugin does not have
        assertNull( providers.get( 0 ).getHelpSet() );
        // The providers are put in reverse order and then sorted. compareTo must restore the
        // manager's order by priority.
        List<HelpProvider> sorted = new ArrayList<>( List.of( providers.get( 2 ), providers.get( 1 ), providers.get( 0 ) ) );
        Collections.sort( sorted );
        assertEquals( providers, sorted );
    }

    @Test
    public void pagesAreShownByTheConfiguration() {
        HelpProvider doc = providers().get( 1 );
        HelpProvider hidden = providers().get( 2 );
        // Only the key matters for visibility here: "system-license" belongs to a configuration
        // category, while "chapter" does not.
        HelpPage license = new HelpPage( "system-license", "license.html", "License" );
        HelpPage chapter = new HelpPage( "chapter", "chapter.html", "Chapter" );
        // The section is built without a title, through the two-argument constructor.
        HelpPage section = new HelpPage( "section", "section.html" );
        assertTrue( doc.isVisible( license ) );
        assertFalse( doc.isVisible( chapter ) );
        // a page is shown if a page above or below it belongs to a category of the configuration
        chapter.addPage( section );
        // The grandchild "system-mail" makes chapter visible through section, so visibility also
        // looks down more than one level.
        section.addPage( new HelpPage( "system-mail", "mail.html", "Mail" ) );
        assertTrue( doc.isVisible( chapter ) );
        assertSame( chapter, section.getParentPage() );
        // Index 0 puts the child first in the list. It is visible through its parent license.
        license.addPage( new HelpPage( "license-details", "details.html", "Details" ), 0 );
        assertTrue( doc.isVisible( license.getChildPages().get( 0 ) ) );
        // The provider derived from HelpProviderNeverInToC shows even a page that the config
        // provider shows.
        assertFalse( hidden.isVisible( license ) );
        // The untitled section is not in the table of contents.
        assertFalse( section.showInToc() );
        // A null key is rejected when the page is built.
        assertThrows( IllegalArgumentException.class, () -> new HelpPage( null, "x.html", "X" ) );
    }

    @Test
    public void helpPluginAnswersTheLookupsOfTheCore() throws Exception {
        // The instance that the help plugin registered in registerExtension.
        HelpAdminBackdoor backdoor = spm.getSingleInstance( HelpAdminBackdoor.class );
        String provider = ConfigStructureHelp.firstLoginProvider();
        // Before the help plugin has a page for the provider, the row's help key is
        // "security-login".
        assertEquals( "security-login", ConfigStructureHelp.loginHelpKey( provider ) );
        // The key "login-" + provider is what the login row links to once that page exists.
        backdoor.addPage( "login-" + provider, new URL( "file:/help/login.html" ) );
        backdoor.addPage( "system-mail", new URL( "file:/help/mail.html" ) );
        // the page of the login provider is linked from the configuration
        assertEquals( "login-" + provider, ConfigStructureHelp.loginHelpKey( provider ) );

        // Both added pages match, because their titles start with "Page ".
        HelpSearchResult result = backdoor.search( Locale.ENGLISH, "Page " );
        // The records are sorted first, so the TreeMap order inside the plugin does not matter. In
        // reverse order, system-mail comes before login-.
        assertEquals( List.of( "system-mail", "login-" + provider ),
                      result.getRecords().stream().sorted( Collections.reverseOrder() ).map( HelpSearchRecord::getKey ).collect( Collectors.toList() ) );
        // A round trip through JSON must keep the term and equal records.
        HelpSearchResult copy = new Json().fromJson( new Json().toJson( result ), HelpSearchResult.class );
        assertEquals( "Page ", copy.getTerm() );
        assertEquals( result.getRecords(), copy.getRecords() );
        // Equal titles with different keys are not equal, so equality takes the key into account.
        assertNotEquals( new HelpSearchRecord( "Page a", "a" ), new HelpSearchRecord( "Page a", "b" ) );
        // No match gives an empty list, not null.
        assertTrue( backdoor.search( Locale.ENGLISH, "nothing" ).getRecords().isEmpty() );
        // The plugin's TreeMap returns null for an unknown key.
        assertNull( backdoor.getHelpPageForKey( Locale.ENGLISH, "missing" ) );
    }

    /**
     * Reads the help key of a login provider from the settings model of the configuration, through the JSON form of its
     * row actions.
     */
    private static class ConfigStructureHelp {

        /**
         * A row action key has the form provider + ".action". The provider is that key without the
         * suffix, taken from the first row that has a dialog.
         */
        static String firstLoginProvider() {
            return ((String)((Map<?, ?>)dialogRowActions().get( 0 ).get( "action" )).get( "key" )).replace( ".action", "" );
        }

        static String loginHelpKey( String provider ) {
            // findFirst().get() throws NoSuchElementException if the provider has no row with a
            // category.
            Map<?, ?> row = dialogRowActions().stream().filter( r -> ((Map<?, ?>)r.get( "action" )).get( "key" ).equals( provider + ".action" ) ).findFirst().get();
            // The help key sits in the category object of the row's JSON.
            return (String)((Map<?, ?>)row.get( "category" )).get( "helpKey" );
        }

        /** the row actions of the login providers that have a dialog, read back from their JSON */
        private static List<Map<?, ?>> dialogRowActions() {
            // Builds the settings model of the current configuration in English.
            ConfigStructure structure = new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, true, null, null );
            // Only the first item list in group.login is read. Its rows are returned, and any
            // later list is ignored.
            for( ConfigProperty property : structure.getProperties( "group.login" ) ) {
                if( property instanceof ItemListConfigProperty ) {
                    List<Map<?, ?>> rows = new ArrayList<>();
                    for( ConfigRowAction action : ((ItemListConfigProperty)property).getRowActions() ) {
                        // The round trip through JSON turns the action into a Map, so fields are
                        // read by their JSON names.
                        Map<?, ?> row = new Json().fromJson( new Json().toJson( action ), Map.class );
                        // Rows without a category are left out. The rows that remain are the login
                        // providers with a dialog.
                        if( row.get( "category" ) != null ) {
                            rows.add( row );
                        }
                    }
                    return rows;
                }
            }
            // Reached when group.login holds no item list at all.
            throw new IllegalStateException( "no login providers" );
        }
    }
}
