/*
 * Compiles small test plugins at run time, packs them into zip files in a temporary plugins
 * folder, and starts the test server over that folder once for all tests. Before the start, the
 * folder and a filter are set on the ServerPluginManager, and the activation map is passed as
 * server properties. The tests then read the state left by that one start, through the static
 * `spm`. They cover the loaded plugins and their class loaders, the recorded cause of each plugin
 * that did not load, extension lookup, dynamic extensions, the veto raised by the user plugin,
 * serialization of plugin classes, and client plugins sent as JSON.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.annotations.JsonData;
import com.inet.classloader.LoaderUtils;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager.PluginLoadFailCause;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;

/**
 * Plugin zips from the plugins folder of the server: loading with dependencies, the causes of plugins that are not
 * loaded, the extension registry, dynamic extensions, vetoes, objects of plugin classes and client plugins.
 */
public class PluginTest {

    /**
     * Source text for the ServerPlugin methods the test plugins leave empty. It is spliced into
     * both plugin classes so each only writes its own registration and uninstall.
     */
    private static final String PLUGIN_METHODS = "public void registerHelp( com.inet.plugin.HelpProviderContainer c ) {}\n"
        + "public void init( com.inet.plugin.ServerPluginManager spm ) {}\n public void reset() {}\n public void restart() {}\n";

    /**
     * Build the plugin zips of the tests into a folder: "ptest.base" with its classes in a jar, "ptest.user" that needs
     * it, and plugins that can not be loaded for different reasons.
     *
     * @param dir the plugins folder
     * @throws Exception if a plugin can not be built
     */
    public static void buildPlugins( Path dir ) throws Exception {
        // Maps each fully qualified class name to its source. These maps are handed to
        // `PluginZips.compile`.
        Map<String, String> base = new TreeMap<>();
        // Greeter also implements Supplier, so the tests can call `get()` on it without compiling
        // against a plugin class.
        base.put( "ptest.base.Greeter", "package ptest.base;\npublic class Greeter implements com.inet.plugin.NamedExtension, java.util.function.Supplier<String> {\n"
            + "private final String name;\n public Greeter( String name ) { this.name = name; }\n"
            + "public String getExtensionName() { return name; }\n public String get() { return \"Hello from \" + name; }\n}" );
        // The entry point of the base plugin. It registers a Greeter named "base", and its
        // uninstall records the `full` flag in a system property.
        base.put( "ptest.base.BasePlugin", "package ptest.base;\npublic class BasePlugin implements com.inet.plugin.ServerPlugin {\n" + PLUGIN_METHODS
            + "public void registerExtension( com.inet.plugin.ServerPluginManager spm ) { spm.register( com.inet.plugin.NamedExtension.class, new Greeter( \"base\" ) ); }\n"
            + "public void uninstall( boolean full ) { System.setProperty( \"ptest.uninstalled.base\", String.valueOf( full ) ); }\n}" );
        // The base classes are packed into a jar in a separate temporary folder. The jar's bytes
        // go into base.zip under lib/, and the same jar is the class path for compiling the user
        // plugin.
        Path baseClasses = PluginZips.compile( base );
        Path baseJar = PluginZips.archive( Files.createTempDirectory( "jar" ).resolve( "base.jar" ), baseClasses, Map.of() );
        // `packages=ptest.base` is given only here, in the plugin whose classes other plugins use.
        PluginZips.archive( dir.resolve( "base.zip" ), null, Map.of( "plugin.properties",
            "id=ptest.base\nversion=1.0.0\nentrypoint=ptest.base.BasePlugin\npackages=ptest.base\n", "lib/base.jar", Files.readAllBytes( baseJar ) ) );

        Map<String, String> user = new TreeMap<>();
        // A serializable class that exists only in the user plugin. The object stream test writes
        // and reads an instance of it.
        user.put( "ptest.user.Note", "package ptest.user;\npublic class Note implements java.io.Serializable {\n"
            + "private final String text;\n public Note( String text ) { this.text = text; }\n public String toString() { return \"Note: \" + text; }\n}" );
        // The user plugin is its own VetoPower. Its semaphore reads messages from the bundle
        // "ptest.user.Messages" through the plugin's class. Each veto check sets the message key
        // "indexing" with the argument "notes", and a progress of 40.
        user.put( "ptest.user.UserPlugin", "package ptest.user;\nimport com.inet.plugin.veto.*;\n"
            + "public class UserPlugin implements com.inet.plugin.ServerPlugin, VetoPower, java.util.function.Supplier<VetoSemaphore> {\n" + PLUGIN_METHODS
            + "private final VetoSemaphore semaphore = new VetoSemaphore( new com.inet.classloader.I18nMessages( \"ptest.user.Messages\", this ) );\n"
            + "public void registerExtension( com.inet.plugin.ServerPluginManager spm ) {\n"
            + "  spm.register( com.inet.plugin.NamedExtension.class, new ptest.base.Greeter( \"user\" ) );\n"
            + "  spm.register( java.io.Serializable.class, new Note( new ptest.base.Greeter( \"user\" ).get() ) );\n"
            + "  spm.register( VetoPower.class, this );\n}\n"
            + "public VetoSemaphore checkForVeto() { semaphore.setStatusMessage( \"indexing\", \"notes\" ); semaphore.setStatusPercentage( 40 ); return semaphore; }\n"
            + "public VetoType getType() { return VetoType.MIGRATION; }\n public VetoSemaphore get() { return semaphore; }\n"
            + "public void uninstall( boolean full ) { System.setProperty( \"ptest.uninstalled.user\", String.valueOf( full ) ); }\n}" );
        // Compiled against the base jar and declared dependent on ptest.base. The bundle's pattern
        // fills {0} with "notes", giving "Indexing the notes".
        PluginZips.archive( dir.resolve( "user.zip" ), PluginZips.compile( user, baseJar ), Map.of( "plugin.properties",
            "id=ptest.user\nversion=1.2.3\nentrypoint=ptest.user.UserPlugin\ndependencies=ptest.base\n", "ptest/user/Messages.properties", "indexing=Indexing the {0}\n" ) );

        // plugins that are not loaded
        String[][] others = { { "orphan", "dependencies=ptest.missing" }, { "chain", "dependencies=ptest.off" }, { "optional", "flags=optional" },
            { "off", "" }, { "filtered", "" }, { "newer", "requiredServerVersion=2" } };
        for( String[] other : others ) {
            PluginZips.archive( dir.resolve( other[0] + ".zip" ), null, Map.of( "plugin.properties",
                "id=ptest." + other[0] + "\nversion=1.0.0\nentrypoint=ptest.base.BasePlugin\n" + other[1] + "\n" ) );
        }
        // noentry has an id but nothing else, noid has no id at all, and readme.txt is not a zip.
        // Only noentry is expected among the available plugins.
        PluginZips.archive( dir.resolve( "noentry.zip" ), null, Map.of( "plugin.properties", "id=ptest.noentry\n" ) );
        PluginZips.archive( dir.resolve( "noid.zip" ), null, Map.of( "plugin.properties", "version=1.0.0\n" ) );
        Files.writeString( dir.resolve( "readme.txt" ), "not a plugin" );
    }

    /**
     * Set once in `start` and read by every test.
     */
    private static ServerPluginManager spm;

    @BeforeAll
    public static void start() throws Exception {
        Path plugins = Files.createTempDirectory( "plugins" );
        buildPlugins( plugins );
        spm = ServerPluginManager.getInstance();
        spm.setPluginDir( plugins.toString() );
        // The filter receives each plugin's description. Only ptest.filtered is refused, and its
        // recorded cause is FILTER.
        spm.setPluginFilter( description -> !description.getId().equals( "ptest.filtered" ) );
        Properties props = new Properties();
        // JSON map from plugin id to activation flag. `false` switches off ptest.off, which in
        // turn makes ptest.chain fail on its dependency.
        props.setProperty( "plugins.activated", "{\"ptest.off\":false}" );
        TestServer.start( props );
    }

    private static NamedExtension greeter( String name ) {
        // Returns the first registered extension with that name. If there is none, `get()` throws
        // NoSuchElementException.
        return spm.get( NamedExtension.class ).stream().filter( e -> e.getExtensionName().equals( name ) ).findFirst().get();
    }

    @Test
    public void pluginIsLoadedWithItsDependency() throws Exception {
        assertTrue( spm.isPluginLoaded( "ptest.user" ) && spm.isPluginLoaded( "ptest.base" ) );
        assertNull( spm.getPluginLoadError( "ptest.user" ) );
        // For version 1.2.3 the expected number is 1_002_000_003, so in this case each part fills
        // its own group of three digits.
        assertEquals( 1_002_000_003L, spm.getPluginDescription( "ptest.user" ).getVersionNumber() );
        NamedExtension user = greeter( "user" );
        NamedExtension base = greeter( "base" );
        assertEquals( "Hello from user", ((Supplier<?>)user).get() );
        // the class of the dependency comes from the class loader of the plugin that provides it
        assertSame( base.getClass(), user.getClass() );
        // Each plugin has its own DependencyClassLoader, which knows the id of its plugin.
        assertEquals( "ptest.base", ((DependencyClassLoader)base.getClass().getClassLoader()).getPluginId() );
        // The Note registered by the user plugin was loaded by the user plugin's class loader.
        assertEquals( spm.getPluginDescription( "ptest.user" ).getClassLoader(), spm.getSingleInstance( Serializable.class ).getClass().getClassLoader() );
        // With a null loader, `LoaderUtils.classForName` still finds a plugin class, and it is the
        // same class the base plugin's loader gives.
        assertEquals( Class.forName( "ptest.base.Greeter", false, spm.getPluginDescription( "ptest.base" ).getClassLoader() ),
                      LoaderUtils.classForName( "ptest.base.Greeter", null ) );

        // the jars are extracted into the cache folder of the temp folder only while no other user can write into it
        String tmp = System.getProperty( "java.io.tmpdir" );
        // The cache folder name combines a fixed prefix with the user name. The next line makes it
        // writable by everyone.
        Path shared = Files.createTempDirectory( "shared" );
        Path cache = Files.createDirectory( shared.resolve( "com.inet.plugin-" + System.getProperty( "user.name" ) ) );
        Files.setPosixFilePermissions( cache, PosixFilePermissions.fromString( "rwxrwxrwx" ) );
        // Temporarily points `java.io.tmpdir` at the prepared folder. `getTempDir` is called after
        // each permission change and gives different answers.
        System.setProperty( "java.io.tmpdir", shared.toString() );
        try {
            assertNotEquals( cache.toFile(), spm.getTempDir() );
            Files.setPosixFilePermissions( cache, PosixFilePermissions.fromString( "rwx------" ) );
            assertEquals( cache.toFile(), spm.getTempDir() );
        } finally {
            // Restored in `finally`, so later code in the JVM sees the original temporary folder.
            System.setProperty( "java.io.tmpdir", tmp );
        }
    }

    @Test
    public void pluginsThatAreNotLoadedHaveTheirCause() {
        Map<String, Object> causes = new TreeMap<>();
        for( String id : spm.getAvailablePlugins() ) {
            if( id.startsWith( "ptest." ) && !spm.isPluginLoaded( id ) ) {
                Object error = spm.getPluginLoadError( id );
                // Exceptions are reduced to their simple class name, so they can be compared with
                // fixed strings. Enum causes are kept as they are.
                causes.put( id, error instanceof Throwable ? error.getClass().getSimpleName() : error );
            }
        }
        Map<String, Object> expected = new TreeMap<>();
        // ptest.chain's only problem is that its dependency, ptest.off, is disabled. That is still
        // recorded as DEPENDENCY.
        expected.put( "ptest.chain", PluginLoadFailCause.DEPENDENCY );
        expected.put( "ptest.filtered", PluginLoadFailCause.FILTER );
        expected.put( "ptest.newer", PluginLoadFailCause.VERSION );
        expected.put( "ptest.noentry", "ClassNotFoundException" );
        expected.put( "ptest.off", PluginLoadFailCause.DISABLED );
        // The "optional" flag leaves the plugin disabled without any entry in the activation map.
        expected.put( "ptest.optional", PluginLoadFailCause.DISABLED );
        expected.put( "ptest.orphan", PluginLoadFailCause.DEPENDENCY );
        assertEquals( expected, causes );
        // a zip without plugin id is left out
        assertEquals( 9, Arrays.stream( spm.getAvailablePlugins() ).filter( id -> id.startsWith( "ptest." ) ).count() );
    }

    @Test
    public void registeredExtensionsComeBack() {
        List<String> names = spm.get( NamedExtension.class ).stream().map( NamedExtension::getExtensionName ).collect( Collectors.toList() );
        // `containsAll` is used rather than equality, because the server may register further
        // NamedExtensions of its own.
        assertTrue( names.containsAll( List.of( "base", "user" ) ), names.toString() );
        // Exactly one Serializable is registered, so `getSingleInstance` returns the user plugin's
        // Note.
        assertEquals( "Note: Hello from user", spm.getSingleInstance( Serializable.class ).toString() );
        assertSame( greeter( "user" ), spm.getSingleInstanceByName( NamedExtension.class, "user", false ) );
        // When the name is unknown and the last argument is true, the first registered extension
        // is returned.
        assertSame( spm.get( NamedExtension.class ).get( 0 ), spm.getSingleInstanceByName( NamedExtension.class, "nobody", true ) );

        // Without that fallback, an unknown name throws.
        assertThrows( IllegalStateException.class, () -> spm.getSingleInstanceByName( NamedExtension.class, "nobody", false ) );
        // More than one extension throws, and so does none at all. `getOptionalInstance` returns
        // null for none instead.
        assertThrows( IllegalStateException.class, () -> spm.getSingleInstance( NamedExtension.class ) );
        assertThrows( IllegalStateException.class, () -> spm.getSingleInstance( Comparable.class ) );
        assertNull( spm.getOptionalInstance( Comparable.class ) );
        // after the start nothing can be registered
        assertThrows( IllegalStateException.class, () -> spm.register( Runnable.class, () -> {} ) );
    }

    @Test
    public void dynamicExtensionsReachTheirListeners() {
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        List<List<NamedExtension>> heard = new ArrayList<>();
        // After each change the listener receives the full current list for the type. That is why
        // `heard` holds lists.
        dem.registerListener( NamedExtension.class, heard::add );
        NamedExtension dynamic = () -> "dynamic";
        dem.register( NamedExtension.class, dynamic );
        assertEquals( 1, heard.size() );
        // The list handed to the listener also contains the statically registered extensions, such
        // as the base greeter.
        assertTrue( heard.get( 0 ).contains( dynamic ) && heard.get( 0 ).contains( greeter( "base" ) ) );
        assertTrue( dem.get( NamedExtension.class ).contains( dynamic ) );
        // The static registry of the plugin manager does not see dynamically registered
        // extensions.
        assertFalse( spm.get( NamedExtension.class ).contains( dynamic ) );
        dem.unregister( NamedExtension.class, dynamic );
        assertEquals( 2, heard.size() );
        assertFalse( heard.get( 1 ).contains( dynamic ) );
        // removing an unknown extension tells nobody
        dem.unregister( NamedExtension.class, dynamic );
        assertEquals( 2, heard.size() );
        // When no dynamic extension is left, the result is null rather than an empty list.
        assertNull( dem.getDynamicExtensions( NamedExtension.class ) );
    }

    @Test
    public void vetoHoldsUntilReleased() throws Exception {
        // The plugin class is only known at run time, so it is picked by class name. Its semaphore
        // is reached through Supplier.
        VetoPower power = spm.get( VetoPower.class ).stream().filter( p -> p.getClass().getName().equals( "ptest.user.UserPlugin" ) ).findFirst().get();
        @SuppressWarnings( "unchecked" )
        VetoSemaphore semaphore = ((Supplier<VetoSemaphore>)power).get();
        VetoManager vetoes = VetoManager.getInstance();
        Thread.sleep( 200 );
        // The veto is expected to be active 200 ms after the test begins.
        assertTrue( vetoes.isCurrentlyVetoed() );
        // the status as the clients get it
        Map<?, ?> status = new Json().fromJson( new Json().toJson( vetoes.getCurrentVeto() ), HashMap.class );
        assertEquals( "Indexing the notes\n", status.get( "message" ) );
        double progress = ((Number)status.get( "progress" )).doubleValue();
        // The plugin set 40, but only the open range from 0 to 100 is checked.
        assertTrue( progress > 0 && progress < 100, String.valueOf( progress ) );
        // the message bundle of the plugin was loaded with the class loader of the plugin
        assertTrue( LoaderUtils.getLoadedBundles().get( "ptest.user" ).contains( "ptest.user.Messages" ) );

        // Completing the semaphore ends the veto. The loop below waits for that, for at most 200 ×
        // 25 ms, about five seconds.
        semaphore.complete( null );
        for( int i = 0; i < 200 && vetoes.isCurrentlyVetoed(); i++ ) {
            Thread.sleep( 25 );
        }
        assertFalse( vetoes.isCurrentlyVetoed() );
        assertNull( vetoes.getCurrentVeto() );

        // A null message source is refused, and so is an empty message key.
        assertThrows( IllegalArgumentException.class, () -> new VetoSemaphore( null ) );
        assertThrows( IllegalArgumentException.class, () -> semaphore.setStatusMessage( "" ) );
        // A percentage above 100 is clamped: 150 reads back as 100.
        semaphore.setStatusPercentage( 150 );
        assertEquals( 100, semaphore.getStatusPercentage() );
    }

    @Test
    public void objectOfAPluginClassIsReadBack() throws Exception {
        Serializable note = spm.getSingleInstance( Serializable.class );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The cache streams carry plugin classes. The input stream can find the Note class, which
        // lives only in the user plugin's class loader.
        try( ObjectOutputStream out = new ObjectStreams.CacheObjectOutputStream( bytes ) ) {
            out.writeObject( note );
        }
        try( ObjectStreams.CacheObjectInputStream in = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            Object copy = in.readObject();
            // Note does not override `equals`, so the copy, a new object, differs from the
            // original.
            assertNotEquals( note, copy );
            assertEquals( note.getClass(), copy.getClass() );
            assertEquals( "Note: Hello from user", copy.toString() );
            // `lastResolvedClass` reports the class the input stream resolved for the object it
            // just read.
            assertSame( note.getClass(), in.lastResolvedClass() );
        }
        // a plain object stream does not know the class of the plugin
        try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            // A plain ObjectInputStream resolves classes without the plugin class loaders, so the
            // Note class cannot be found.
            assertThrows( ClassNotFoundException.class, in::readObject );
        }
    }

    /** an extension that a client plugin sends */
    @JsonData
    public static class ColorExtension extends AbstractExtension {
        /**
         * Read directly by the test below, which the enclosing class may do with a private field
         * of its nested class.
         */
        private String color;

        ColorExtension() {
        }

        ColorExtension( String color ) {
            this.color = color;
        }
    }

    @Test
    public void clientPluginTravelsAsJson() {
        ArrayList<AbstractExtension> extensions = new ArrayList<>( List.of( new ColorExtension( "red" ), new ColorExtension( "blue" ) ) );
        // The id, given twice, the jar name and the extensions are written to JSON and read back
        // below.
        String json = new Json().toJson( new ClientPlugin( "ptest.client", "ptest.client", "client.jar", extensions ) );
        ClientPlugin plugin = new Json().fromJson( json, ClientPlugin.class );
        assertEquals( "ptest.client", plugin.getID() );
        assertEquals( "client.jar", plugin.getJarFile() );
        // Each entry of `getExtensions` wraps the extension object, which `getExtension` returns
        // after reading from JSON.
        assertEquals( List.of( "red", "blue" ), plugin.getExtensions().stream().map( c -> ((ColorExtension)c.getExtension()).color ).collect( Collectors.toList() ) );

        // an extension whose class is unknown on the client is left out
        ClientPlugin unknown = new Json().fromJson( json.replace( ColorExtension.class.getName(), "ptest.client.Missing" ), ClientPlugin.class );
        assertNull( unknown.getExtensions().get( 0 ).getExtension() );
    }
}
