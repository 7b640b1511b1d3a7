package com.inet.plugin;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The description of a plugin: its id, version, dependencies and class loader, read from the file plugin.properties.
 * A plugin zip has this file at its root; a plugin class given to {@link #create(ServerPlugin, ClassLoader)} has it
 * in its package. The keys:
 * <ul>
 * <li><code>id</code>: the unique id of the plugin (required)</li>
 * <li><code>version</code>: the version as Major.Minor.Build</li>
 * <li><code>entrypoint</code>: the class name of the {@link ServerPlugin} (required in a zip)</li>
 * <li><code>dependencies</code>: ids of the plugins this plugin needs, comma separated</li>
 * <li><code>optionalDependencies</code>: ids of the plugins this plugin uses if they are loaded</li>
 * <li><code>initAfter</code>: ids of the plugins that must be initialized before this plugin</li>
 * <li><code>packages</code>: the packages this plugin provides to the plugins that depend on it</li>
 * <li><code>flags</code>: for example <code>core</code> (always activated) or <code>optional</code> (only activated
 * in the configuration)</li>
 * <li><code>requiredServerVersion</code>: the lowest major version of the server the plugin runs with</li>
 * </ul>
 * The classes of a zip plugin are loaded from the zip itself and from every jar in it.
 */
@PublicApi
public class ServerPluginDescription
{
    private final String id;

    private final String version;

    private final String entrypoint;

    private final List<String> dependencyIds;

    private final List<String> optionalDependencyIds;

    private final List<String> preInitIds;

    private final List<String> flags;

    private final String[] packages;

    private final int requiredServerVersion;

    private final ResourceFile location;

    /**
     * Holds the open channels of the extracted jars, which keep their shared locks.
     */
    private final List<FileChannel> jarLocks = new ArrayList<>();

    /**
     * Not final because create sets it after the constructor has run.
     */
    private ClassLoader classLoader;

    private ServerPlugin serverPlugin;

    /**
     * Read the description of a plugin zip. The jars of the zip are extracted to the temp directory.
     *
     * @param properties the content of the plugin.properties of the zip
     * @param location the zip file
     * @param tmpDir the directory for the extracted jars
     * @throws IOException if the zip can not be read or a jar can not be extracted
     * @throws IllegalArgumentException if the id is missing
     */
    public ServerPluginDescription( @Nonnull Properties properties, @Nonnull ResourceFile location, @Nonnull File tmpDir ) throws IOException
    {
        // The properties are read and checked first, so a zip without id fails before any jar is
        // extracted.
        this( properties, location );
        List<URL> urls = new ArrayList<>();
        // The zip itself comes first in the search path, so its own classes are found before those
        // of the embedded jars.
        urls.add( location.getURL() );
        ArchiveFile archive = location.createArchiveFile();
        try
        {
            for( ZipEntry entry = archive.getNextEntry(); entry != null; entry = archive.getNextEntry() )
            {
                // Jars at any depth of the zip are taken; the name check ignores case, so ".JAR"
                // matches too.
                if( !entry.isDirectory() && entry.getName().toLowerCase().endsWith( ".jar" ) )
                {
                    urls.add( extractJar( archive.getInputStream( entry ), tmpDir ) );
                }
            }
        }
        finally
        {
            // Closed even if an extraction fails; jars extracted before the failure stay in the
            // temp directory with their locks held.
            archive.close();
        }
        // Created only after all jars are known, because the URLs of a URLClassLoader are passed
        // at construction. The parent gives the plugin the classes of the server.
        classLoader = new DependencyClassLoader( id, urls.toArray( new URL[urls.size()] ), LoaderUtils.getUpdateableClassLoader() );
    }

    private ServerPluginDescription( @Nonnull Properties properties, @Nullable ResourceFile location )
    {
        // A missing id and one of only spaces both fail below.
        id = properties.getProperty( "id", "" ).trim();
        if( id.isEmpty() )
        {
            throw new IllegalArgumentException( "The plugin.properties has no id" + (location != null ? ": " + location.getAbsolutePath() : "") );
        }
        version = properties.getProperty( "version", "" ).trim();
        String className = properties.getProperty( "entrypoint", "" ).trim();
        // An empty entrypoint is stored as null, which loadServerPlugin reports as a missing entry
        // point.
        entrypoint = className.isEmpty() ? null : className;
        dependencyIds = split( properties.getProperty( "dependencies" ) );
        optionalDependencyIds = split( properties.getProperty( "optionalDependencies" ) );
        preInitIds = split( properties.getProperty( "initAfter" ) );
        flags = split( properties.getProperty( "flags" ) );
        List<String> packageList = split( properties.getProperty( "packages" ) );
        packages = packageList.toArray( new String[packageList.size()] );
        String serverVersion = properties.getProperty( "requiredServerVersion", "" ).trim();
        // A value that is not a whole number, for example "8.1", makes parseInt throw
        // NumberFormatException and the plugin description is not created. Empty means -1, any
        // server version.
        requiredServerVersion = serverVersion.isEmpty() ? -1 : Integer.parseInt( serverVersion );
        this.location = location;
    }

    /**
     * Create the description of a plugin that is part of the application itself. The plugin.properties is read from
     * the package of the plugin class; the location is the jar or directory the class was loaded from.
     *
     * @param plugin the plugin
     * @param loader the class loader of the plugin, null for the class loader of the plugin class
     * @return the description
     * @throws IOException if the plugin.properties is missing or can not be read
     * @throws IllegalArgumentException if the id is missing
     */
    @Nonnull
    public static ServerPluginDescription create( @Nonnull ServerPlugin plugin, @Nullable ClassLoader loader ) throws IOException
    {
        Class<?> clazz = plugin.getClass();
        // The relative name is looked up in the package of the plugin class.
        InputStream in = clazz.getResourceAsStream( "plugin.properties" );
        if( in == null )
        {
            throw new FileNotFoundException( "plugin.properties in the package of " + clazz.getName() );
        }
        Properties properties = new Properties();
        // Closes the stream after loading, also if load fails.
        try( in )
        {
            properties.load( in );
        }
        ServerPluginDescription description = new ServerPluginDescription( properties, locationOf( clazz ) );
        // The given loader wins; null falls back to the loader of the plugin class.
        description.classLoader = loader != null ? loader : clazz.getClassLoader();
        // The instance is set here, so loadServerPlugin never creates a second one.
        description.serverPlugin = plugin;
        return description;
    }

    /**
     * Get the jar or directory a class was loaded from.
     *
     * @param clazz the class
     * @return the location or null if it is not a local file
     */
    @Nullable
    private static ResourceFile locationOf( @Nonnull Class<?> clazz )
    {
        CodeSource code = clazz.getProtectionDomain().getCodeSource();
        // Classes from a non file URL or without code source have no known location; getLocation
        // then returns null.
        if( code == null || code.getLocation() == null || !"file".equals( code.getLocation().getProtocol() ) )
        {
            return null;
        }
        try
        {
            // toURI decodes escaped characters, for example %20 for a space, that would otherwise
            // end up in the file name.
            return new FileResourceFile( new File( code.getLocation().toURI() ) );
        }
        catch( URISyntaxException e )
        {
            return null;
        }
    }

    /**
     * Copy a jar of the zip to the temp directory. The jar keeps a shared lock while the server runs, so the cleanup
     * of the jar cache leaves it.
     *
     * @param in the content of the jar
     * @param tmpDir the temp directory
     * @return the URL of the extracted jar
     * @throws IOException if the jar can not be written
     */
    private URL extractJar( @Nonnull InputStream in, @Nonnull File tmpDir ) throws IOException
    {
        // createTempFile makes a new unique name on every call, so jars with the same name in one
        // zip, or from earlier runs, are not overwritten. It also creates the empty file, which is
        // why the copy must replace an existing one.
        File jar = File.createTempFile( "plugin-" + id + '-', ".jar", tmpDir );
        Files.copy( in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING );
        // Opened for reading because a shared lock needs a readable channel. The channel stays
        // open in jarLocks, since the lock ends when it is closed.
        FileChannel channel = FileChannel.open( jar.toPath(), StandardOpenOption.READ );
        // tryLock does not wait: if another process holds an exclusive lock it returns null or
        // throws, and the result is not checked here.
        channel.tryLock( 0, Long.MAX_VALUE, true );
        jarLocks.add( channel );
        return jar.toURI().toURL();
    }

    /**
     * Split a comma separated list.
     *
     * @param value the list, may be null
     * @return the trimmed not empty items
     */
    @Nonnull
    private static List<String> split( @Nullable String value )
    {
        List<String> list = new ArrayList<>();
        if( value != null )
        {
            // Empty and blank items are dropped: "a, ,b," gives [a, b].
            for( String item : value.split( "," ) )
            {
                item = item.trim();
                if( !item.isEmpty() )
                {
                    list.add( item );
                }
            }
        }
        // Unmodifiable, so the getters can hand out these lists without copying.
        return Collections.unmodifiableList( list );
    }

    /**
     * Get the id of the plugin.
     *
     * @return the id
     */
    @Nonnull
    public String getId()
    {
        return id;
    }

    /**
     * Get the version as written in the plugin.properties.
     *
     * @return the version, empty if not set
     */
    @Nonnull
    public String getVersionString()
    {
        return version;
    }

    /**
     * Get the version as one number to compare versions: Major * 10^9 + Minor * 10^6 + Build.
     *
     * @return the version number
     */
    public long getVersionNumber()
    {
        Version v = new Version( version );
        // Example: 2.3.45 gives 2,003,000,045. The order is only right while Minor stays below
        // 1000 and Build below 1,000,000; 1.1000.0 equals 2.0.0.
        return v.getMajor() * 1_000_000_000L + v.getMinor() * 1_000_000L + v.getBuild();
    }

    /**
     * Get the ids of the plugins this plugin needs.
     *
     * @return the ids, never null
     */
    @Nonnull
    public List<String> getDependencyIds()
    {
        return dependencyIds;
    }

    /**
     * Get the ids of the plugins this plugin uses if they are loaded.
     *
     * @return the ids, never null
     */
    @Nonnull
    public List<String> getOptionalDependencyIds()
    {
        return optionalDependencyIds;
    }

    /**
     * Get the ids of the plugins that must be initialized before this plugin.
     *
     * @return the ids, never null
     */
    @Nonnull
    public List<String> getPreInitIds()
    {
        return preInitIds;
    }

    /**
     * Get the flags of the plugin, for example "core" or "optional".
     *
     * @return the flags, never null
     */
    @Nonnull
    public List<String> getFlags()
    {
        return flags;
    }

    /**
     * Get the packages this plugin provides to the plugins that depend on it.
     *
     * @return the package names, never null
     */
    @Nonnull
    public String[] getPackages()
    {
        // A copy, so callers cannot change the packages of this description.
        return packages.clone();
    }

    /**
     * Get the lowest major version of the server that the plugin runs with.
     *
     * @return the major version or -1 if any version is allowed
     */
    public int getRequiredServerVersion()
    {
        return requiredServerVersion;
    }

    /**
     * Get the zip, jar or directory of the plugin.
     *
     * @return the location or null if not known
     */
    @Nullable
    public ResourceFile getLocation()
    {
        return location;
    }

    /**
     * Get the class loader of the plugin.
     *
     * @return the class loader
     */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Let the class loader of this plugin load the classes of a package with the class loader of another plugin.
     * Only the class loader of a zip plugin can take dependencies; the class loader of a plugin of the application
     * sees the classes of the server already.
     *
     * @param packageName the package provided by the other plugin
     * @param loader the class loader of the other plugin
     */
    public void addDependency( @Nonnull String packageName, @Nonnull ClassLoader loader )
    {
        // The class loader of a plugin created with create is not a DependencyClassLoader, so the
        // call has no effect for it.
        if( classLoader instanceof DependencyClassLoader )
        {
            ((DependencyClassLoader)classLoader).addDependency( packageName, loader );
        }
    }

    /**
     * Create the {@link ServerPlugin} instance of the entry point with the class loader of the plugin. Does nothing
     * if the instance exists already.
     *
     * @throws ReflectiveOperationException if the class is missing or can not be created
     */
    public void loadServerPlugin() throws ReflectiveOperationException
    {
        // Repeated calls keep the first instance.
        if( serverPlugin == null )
        {
            if( entrypoint == null )
            {
                throw new ClassNotFoundException( "The plugin.properties of '" + id + "' has no entrypoint" );
            }
            // Runs the static initializers of the class. A non-public constructor makes
            // newInstance throw IllegalAccessException. A class that does not implement
            // ServerPlugin throws ClassCastException, which is not a ReflectiveOperationException.
            serverPlugin = (ServerPlugin)Class.forName( entrypoint, true, classLoader ).getDeclaredConstructor().newInstance();
        }
    }

    /**
     * Get the plugin instance.
     *
     * @return the instance, null if {@link #loadServerPlugin()} was not called yet
     */
    @Nullable
    public ServerPlugin getServerPlugin()
    {
        return serverPlugin;
    }

    @Override
    public String toString()
    {
        return id + " (" + version + ")";
    }
}
