package com.inet.plugin;

import com.inet.annotations.PublicApi;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.SystemEventLog;
import com.inet.persistence.Persistence;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.VirtualFile;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.veto.VetoManager;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This {@link #getInstance() singleton} is the non-GUI part of the plugin
 * mechanism. The {@link ServerPluginManagerListener} and {@link ServerPlugin}
 * of the plugins depends from this class and can be deployed only in the server.
 * <p>
 * Possible states of ServerPluginManager in a process of initialization:
 * <ol>
 * <li>{@link ServerPluginManagerState#PRE_INIT}: ServerPluginManager instance is
 * created but initialization has not started yet</li>
 * <li>{@link ServerPluginManagerState#REGISTER}: plugins are being registered</li>
 * <li>{@link ServerPluginManagerState#INIT}: plugins are being initialised</li>
 * <li>{@link ServerPluginManagerState#RESET}: plugins are being reset</li>
 * </ol>
 *
 */
@PublicApi
public class ServerPluginManager
{

    /**
     * if true additional debugging information is written in the debug log level
     */
    public static final boolean DEBUG = DebugUtils.DEBUG;

    /**
     * The ServerPluginManager states.
     * {@link ServerPluginManager#getState()}
     */
    @PublicApi
    public static enum ServerPluginManagerState {

        /**
         * ServerPluginManager instance is created but initialization has not started yet
         */
        PRE_INIT,

        /**
         * Plugins are being registered
         */
        REGISTER,

        /**
         * Plugins are being initialised
         */
        INIT,

        /**
         * Plugins are being reset
         */
        RESET
    };

    /**
     * The failure cause of a plugin. Use getPluginLoadError to get the cause.
     * {@link ServerPluginManager#getPluginLoadError(String)}
     */
    @PublicApi
    public static enum PluginLoadFailCause {

        /**
         * The plugin failed due to a {@link PluginFilter}
         */
        FILTER,

        /**
         * The plugin is disabled in the configuration
         */
        DISABLED,

        /**
         * The plugin is not allowed for this server version
         */
        VERSION,

        /**
         * The plugin report that a dependency is missing. This can be also a plugin that was failed to load.
         */
        DEPENDENCY
    };

    private Map<String, ServerPluginDescription> pluginDescriptions = new HashMap<>();

    private Set<String> loadedPluginIds = pluginDescriptions.keySet();

    private Map<String, Object> loadErrors = new HashMap<>();

    private final ConcurrentHashMap<Class<?>, List<?>> extensions = new ConcurrentHashMap<Class<?>, List<?>>();

    private final ConcurrentHashMap<Class<?>, List<?>> pendingExtensions = new ConcurrentHashMap<Class<?>, List<?>>();

    private ServerPluginManagerState state = ServerPluginManagerState.PRE_INIT;

    private Throwable initError;

    private ResourceFile pluginDir;

    // Major component of the server version, -1 if unknown
    private int serverMajorVersion = -1;

    private String coreId = null;

    private Properties startProperties;

    private PluginFilter pluginFilter;

    /** Singleton instance */
    private static ServerPluginManager instance = null;

    static
    {
        ShutdownManager.add( new ShutdownFinalizer()
        {

            @Override
            public void onShutdown()
            {
                if( instance != null )
                {
                    instance.reset();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int order()
            {
                return -1000000;
            }
        } );

    }

    /**
     * protected constructor
     */
    protected ServerPluginManager()
    {
        // do nothing
    }

    /**
     * @return the {@link #getInstance() singleton} instance of the
     *         ServerPluginManager
     */
    public static ServerPluginManager getInstance()
    {
        if( instance == null )
        {
            // create singleton instance of ServerPluginManager only when needed
            synchronized( ServerPluginManager.class )
            {
                if( instance == null )
                    instance = new ServerPluginManager();
            }
        }
        return instance;
    }

    /**
     * Reset call for all plugins.
     */
    public void reset()
    {
        if( state == ServerPluginManagerState.PRE_INIT || state == ServerPluginManagerState.RESET )
        {
            return;
        }

        LogManager.getConfigLogger().info( "Reset plugins" );
        state = ServerPluginManagerState.RESET;

        // call reset for all loaded plugins 
        if( loadedPluginIds != null )
        {
            for( String id : loadedPluginIds )
            {
                try
                {
                    ServerPluginDescription plugin = pluginDescriptions.get( id );
                    plugin.getServerPlugin().reset();
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error( t );
                }
            }
        }

        SystemEventLog.ServerStopped.log();
    }

    /**
     * Restart call for all plugins. Restart is used when the server move from reset to normal start.
     */
    private void restartPlugins()
    {
        SystemEventLog.ServerRestarted.log();

        state = ServerPluginManagerState.INIT;

        // call restart for all loaded plugins
        if( loadedPluginIds != null )
        {
            LogManager.getConfigLogger().info( "Restart plugins" );
            for( String id : loadedPluginIds )
            {
                try
                {
                    ServerPluginDescription plugin = pluginDescriptions.get( id );
                    plugin.getServerPlugin().restart();
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error( t );
                    if( t instanceof Error )
                    {
                        state = ServerPluginManagerState.RESET;
                        throw (Error)t;
                    }
                }
            }
        }
    }

    /**
     * Method to register an extension that could be (if it's a factory) created
     * for each call to ServerPluginManager.get(Interface.class). The extension
     * should implement the Interface.class.
     *
     * @param interfaceClass a extension interface class
     * @param instance an instance that implement the interface
     * @param <T> the interface type
     */
    public <T> void register( Class<T> interfaceClass, T instance )
    {
        if( state == ServerPluginManagerState.INIT )
        {
            throw new IllegalStateException( state.toString() );
        }
        if( interfaceClass == HelpProvider.class )
        {
            throw new IllegalArgumentException( "Use registerHelp phase to register a HelpProvider" );
        }
        List<T> ext = (List<T>)pendingExtensions.get( interfaceClass );
        if( ext == null )
        {
            ext = new ArrayList<T>();
            pendingExtensions.put( interfaceClass, ext );
        }
        else if( NamedExtension.class.isAssignableFrom( interfaceClass ) )
        {
            String name = ((NamedExtension)instance).getExtensionName();
            if( ext.stream().filter( e -> name.equals( ((NamedExtension)e).getExtensionName() ) ).findFirst().isPresent() )
            {
                throw new IllegalArgumentException( "Cannot register duplicate name '" + name + "' for extension type " + interfaceClass );
            }
        }
        ext.add( instance );

        String interfaceName = interfaceClass.getName();
        String instanceClassName = instance.getClass().getName();
        LogManager.getConfigLogger().debug( "  - " + interfaceName + ": " + instanceClassName );
    }

    /**
     * Get all registered instances of the extension Interface.
     *
     * @param interfaceClass a extension interface class
     * @param <T> the interface type
     * @return list of extensions
     */
    @Nonnull
    public <T> List<T> get( @Nonnull final Class<T> interfaceClass )
    {
        if( DEBUG )
        {
            List dynamicExtensions = DynamicExtensionManager.getInstance().getDynamicExtensions( interfaceClass );
            if( dynamicExtensions != null )
                throw new IllegalStateException( interfaceClass + " has also dynamic extensions. Use the DynamicExtensionManager.\n" + dynamicExtensions );
        }
        return getExtensions( interfaceClass );
    }

    @Nonnull <T> List<T> getExtensions( @Nonnull final Class<T> interfaceClass )
    {
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString(), initError );
        }
        List<?> extList = extensions.get( interfaceClass );
        List<T> ret = new ArrayList<T>();
        if( extList != null )
        {
            //noinspection unchecked
            ret.addAll( (Collection<T>)extList );
        }
        LogManager.getConfigLogger().debug( "get extensions for: " + interfaceClass.getName() + " (" + ret.size() + ')' );
        return ret;
    }

    /**
     * Get the extension Interface instance. The implementation should create
     * only one (singleton) instance for the Interface.
     *
     * @param interfaceClass a extension interface class
     * @param <T> the interface type
     * @return the implementation instance
     * @throws IllegalStateException if the instance count is invalid, eg. 0 or
     *             more than 1
     */
    @Nonnull
    public <T> T getSingleInstance( Class<T> interfaceClass ) throws IllegalStateException
    {
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString(), initError );
        }
        List<T> extension = (List<T>)extensions.get( interfaceClass );
        if( extension == null || extension.size() != 1 )
        {
            StringBuilder message = new StringBuilder( "Instance count for " + interfaceClass + " is: " );
            if( extension == null || extension.size() == 0 )
            {
                message.append( "0\nIt seems that a plugin is missing." );
            }
            else
            {
                message.append( extension.size() );
                message.append( "\nIt seems that there is a duplicate plugin:" );
                message.append( describeClasses( extension ) );
            }
            throw new IllegalStateException( message.toString() );
        }
        LogManager.getConfigLogger().debug( "get extension for: " + interfaceClass.getName() );
        return extension.get( 0 );
    }

    private static <T> Object describeClasses( @Nullable List<T> extension )
    {
        StringBuilder classes = new StringBuilder();
        if( extension != null )
        {
            for( T object : extension )
            {
                classes.append( "\n\t" );
                classes.append( object.getClass() );
                CodeSource code = object.getClass().getProtectionDomain().getCodeSource();
                if( code != null )
                {
                    classes.append( " -> " );
                    classes.append( code.getLocation() );
                }
            }
        }
        return classes;
    }

    /**
     * Get one instance of a {@link NamedExtension} with the given name.
     *
     * @param interfaceClass the extension type to look for
     * @param instanceKey the name of the extension instance
     * @param useDefault <code>true</code> if the first instance should be
     *            returned if no instance with the given name exists,
     *            <code>false</code> if an exception should be thrown in this
     *            case
     * @return the instance of the extension with the given name or the default
     *         instance if no instance with the given name exists and
     *         <code>useDefault == true</code>
     * @throws IllegalStateException if <code>useDefault == false</code> and no
     *             instance with name <code>instanceKey</code> exists
     * @param <T> the type of the interface that extends {@link NamedExtension}
     */
    @Nonnull
    public <T extends NamedExtension> T getSingleInstanceByName( @Nonnull Class<T> interfaceClass, @Nullable String instanceKey,
                                                                 boolean useDefault ) throws IllegalStateException
    {
        List<T> instances = get( interfaceClass );
        return selectExtensionByName( instances, interfaceClass, instanceKey, useDefault );
    }

    @Nonnull
    static <T extends NamedExtension> T selectExtensionByName( List<T> instances, @Nonnull Class<T> interfaceClass, @Nullable String name,
                                                               boolean useDefault )
    {
        for( T inst : instances )
        {
            if( inst.getExtensionName().equals( name ) )
                return inst;
        }
        if( !useDefault )
            throw new IllegalStateException( "No extension with name '" + name + "' found for type '" + interfaceClass + "'" );
        if( instances.size() > 0 )
        {
            T defaultInstance = instances.get( 0 );
            if( LogManager.getConfigLogger().isDebug() )
            {
                // use the default instance if no name exists
                LogManager.getConfigLogger().debug( "No extension with name '" + name + "' found for type '" + interfaceClass
                    + "', returning default instance with name '" + defaultInstance.getExtensionName() + "'" );
            }
            return defaultInstance;
        }
        throw new IllegalStateException( "There is no extension registered for type '" + interfaceClass + "'" );
    }

    /**
     * Get the extension Interface instance. The implementation should create
     * only max one (singleton) instance for the Interface.
     * <p>
     * If there is no such instance registered it returns null.
     * </p>
     *
     * @param interfaceClass a extension interface class
     * @param <T> the interface type
     * @return the implementation instance
     * @throws IllegalStateException if more than one instance is found
     */
    @Nullable
    public <T> T getOptionalInstance( Class<T> interfaceClass ) throws IllegalStateException
    {
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString(), initError );
        }

        List<T> extension = (List<T>)extensions.get( interfaceClass );
        if( extension != null )
        {
            if( extension.size() == 1 )
            {
                LogManager.getConfigLogger().debug( "get extension for: " + interfaceClass.getName() );
                return extension.get( 0 );
            }
            if( extension.size() > 1 )
            {
                throw new IllegalStateException( "Instance count: " + extension.size() + describeClasses( extension ) );
            }
        }

        LogManager.getConfigLogger().debug( "get no extension for: " + interfaceClass.getName() );
        return null;
    }

    private static String getSystemProperty( String key )
    {
        try
        {
            return System.getProperty( key );
        }
        catch( Throwable ex )
        {
            return "<Unknown>";
        }
    }

    private void logSystemInfo( Logger logger )
    {
        if( logger.isInfo() )
        {
            logger.info( "Operating system name:               " + getSystemProperty( "os.name" ) + " " + getSystemProperty( "os.version" ) + " ("
                + getSystemProperty( "os.arch" ) + ")" );
            logger.info( "OS patch:                            " + getSystemProperty( "sun.os.patch.level" ) );
            logger.info( "CPU:                                 " + getSystemProperty( "sun.cpu.isalist" ) );
            logger.info( "Java Runtime Environment vendor:     " + getSystemProperty( "java.vendor" ) );
            logger.info( "Java Runtime Environment version:    " + getSystemProperty( "java.version" ) );
            logger.info( "Java Virtual Machine name:           " + getSystemProperty( "java.vm.name" ) );
            logger.info( "Java Virtual Machine version:        " + getSystemProperty( "java.vm.version" ) );
            logger.info( "Java Virtual Machine info:           " + getSystemProperty( "java.vm.info" ) );
            logger.info( "Java class format version:           " + getSystemProperty( "java.class.version" ) );
            if( DotNetUtils.isDotNet() )
            {
                try
                {
                    Class clazz = Class.forName( "cli.System.Environment" );
                    Method m = clazz.getMethod( "get_Version" );
                    Object runtimeVersion = m.invoke( null );
                    logger.info( ".NET runtime version:                " + runtimeVersion );
                }
                catch( Exception e )
                {
                    logger.error( e );
                }
            }
            logger.info( "Java class path:                     " + getSystemProperty( "java.class.path" ) );
            logger.info( "Java library path:                   " + getSystemProperty( "java.library.path" ) );
            logger.info( "Java default temp dir:               " + getSystemProperty( "java.io.tmpdir" ) );
            logger.info( "Java extension directory:            " + getSystemProperty( "java.ext.dirs" ) );
            long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            logger.info( "Maximum memory:                      " + maxMemory + " MB" );
            logger.info( "File encoding:                       " + getSystemProperty( "file.encoding" ) );
            logger.info( "AWT headless property:               " + getSystemProperty( "java.awt.headless" ) );
            logger.info( "User's account name:                 " + getSystemProperty( "user.name" ) );
            logger.info( "User's region:                       " + getSystemProperty( "user.region" ) );
            logger.info( "User's timezone:                     " + getSystemProperty( "user.timezone" ) );
            logger.info( "Default locale:                      " + Locale.getDefault().toString() );
            logger.info( "User's home directory:               " + getSystemProperty( "user.home" ) );
            logger.info( "User's current working directory:    " + getSystemProperty( "user.dir" ) );
            logger.info( "Current time:                        " + Calendar.getInstance().getTime() );
            ConfigurationManager confManager = ConfigurationManager.getInstance();
            Configuration globalConf = confManager.getCurrent();
            String scopeName = ConfigurationManager.getScopeName( globalConf.getScope() );
            StringBuilder info = new StringBuilder( "Current configuration (scope/name):  " );
            info.append( scopeName ).append( '/' ).append( globalConf.getName() );
            if( scopeName.equalsIgnoreCase( "user" ) )
            {
                info.append( " (User: " ).append( getSystemProperty( "user.name" ) ).append( " )" );
            }
            logger.info( info.toString() );
            if( logger.isDebug() )
                logger.debug( StringFunctions.listProperties( globalConf.getProperties(), "global config" ) );
        }
    }

    /**
     * Method to initialize all internal classes. This method will be synchronized internal.
     *
     * @param core the server plugin description of the outer server. If null then no version number of the server is
     *                 checked.
     * @see ServerPluginDescription
     */
    public void init( ServerPluginDescription core )
    {
        synchronized( this )
        {
            switch( state )
            {
                case PRE_INIT:
                    state = ServerPluginManagerState.REGISTER;
                    break;
                case REGISTER:
                    return;
                case RESET:
                    restartPlugins();
                    return;
                case INIT:
                    throw new IllegalStateException( state.toString() );
                default:
                    break;
            }
        }
        Logger logger = LogManager.getConfigLogger();
        logSystemInfo( logger );
        String version = null;
        if( core != null )
        {
            this.coreId = core.getId();
            version = core.getVersionString();
            this.serverMajorVersion = new Version( version ).getMajor();
        }
        logger.info( "Starting initialization of plugins" + (version != null ? " with server version " + version : "") );

        SystemEventLog.ServerStarted.log();

        ResourceFile pluginDir = this.pluginDir != null ? this.pluginDir : BaseLocator.getBaseDirectory().createChild( "plugins" );
        pluginDescriptions = loadDirectory( pluginDir );
        // also load the plugins from the persistence folder
        File persistedPluginFolder = Persistence.getInstance().getPersistenceFolder().resolve( "plugins" ).toFile();
        pluginDescriptions.putAll( loadDirectory( new FileResourceFile( persistedPluginFolder ) ) );

        if( core != null )
        {
            pluginDescriptions.put( core.getId(), core );
        }

        try
        {
            ServerPluginDescription inetcoreDescription = ServerPluginDescription.create( new InetcoreServerPlugin(), getClass().getClassLoader() );
            pluginDescriptions.put( inetcoreDescription.getId(), inetcoreDescription );
        }
        catch( Exception e )
        {
            ErrorCode.throwAny( e );
        }

        loadedPluginIds = new TreeSet<String>( pluginDescriptions.keySet() );
        checkInitConstraints();
        applyActivationFilters();
        checkDependencies();
        addDependencyPackages();
        if( DEBUG )
            checkCircularDependencies();
        loadServerPlugins();

        mergePendingExtensions();
        registerHelp();
        Iterator<String> idIter = loadedPluginIds.iterator();
        while( idIter.hasNext() )
        {
            String id = idIter.next();
            ServerPluginDescription descr = pluginDescriptions.get( id );
            logger.info( "Registering extensions of '" + descr.getId() + "' (" + descr.getVersionNumber() + ")" );
            try
            {
                descr.getServerPlugin().registerExtension( this );
                mergePendingExtensions();
            }
            catch( Throwable t )
            {
                logPluginFailure( descr, t );
                loadErrors.put( id, t );
                idIter.remove();
            }
            pendingExtensions.clear();
        }

        state = ServerPluginManagerState.INIT;
        notifyListeners( null, false );

        DynamicExtensionManager.getInstance().init();

        Map<String, ServerPluginDescription> loadedPluginDescriptions = new HashMap<>();
        for( String id : loadedPluginIds )
        {
            loadedPluginDescriptions.put( id, pluginDescriptions.get( id ) );
        }
        initPlugins( new ArrayList<>( loadedPluginIds ), loadedPluginDescriptions );
        notifyListeners( null, true );

        // call after all other plugins are initialized...
        VetoManager.getInstance();

        logger.info( "Finished initialization of plugins. " + (pluginDescriptions.size() == 1 ? "1 plugin available."
            : pluginDescriptions.size() + " plugins available.") );
    }

    private void mergePendingExtensions() {
        for(Map.Entry<Class<?>, List<?>> entry : pendingExtensions.entrySet()) {
            List<?> list = extensions.get(entry.getKey());
            if (list == null) {
                @SuppressWarnings("unchecked")
                Class<Object> key = (Class<Object>) entry.getKey();
                @SuppressWarnings("unchecked")
                List<Object> value = (List<Object>) entry.getValue();
                extensions.put(key, value);
            } else {
                ((List<Object>) list).addAll(entry.getValue());
            }
        }
        pendingExtensions.clear();
    }

    /**
     * Get the id of core plugin that have been registered in
     * {@link #init(ServerPluginDescription)} call.
     *
     * @return the id of core plugin or null.
     */
    public String getCorePluginId()
    {
        return coreId;
    }

    private static void logPluginFailure( ServerPluginDescription descr, Throwable t )
    {
        Logger logger = LogManager.getConfigLogger();
        logger.fatal( "Plugin '" + descr.getId() + "' (" + descr.getVersionNumber() + ") failed with " + t.toString() + "." + "Please remove file "
            + (descr.getLocation() != null ? descr.getLocation().getAbsolutePath() : "") + "." );
        logger.fatal( t );
        try
        {
            // allow the spooler to write the message
            Thread.sleep( 100 );
        }
        catch( InterruptedException e )
        {
        }
    }

    /**
     * Recursive plugin init methode to call all plugins in order. The pre-init plugins of a plugin are
     * initialized first.
     *
     * @param pluginIds the plugin ids to init
     * @param descriptions the plugin descriptions to init
     */
    private void initPlugins( List<String> pluginIds, Map<String, ServerPluginDescription> descriptions )
    {
        if( pluginIds.size() == 0 )
            return;
        for( String id : pluginIds )
        {
            ServerPluginDescription descr = descriptions.remove( id );
            if( descr == null ) // already handled through a pre-init dependency
                continue;
            initPlugins( descr.getPreInitIds(), descriptions );
            Logger l = LogManager.getConfigLogger();
            try
            {
                l.info( "Initializing '" + id + "'" );
                descr.getServerPlugin().init( this );
                notifyListeners( id, true );

            }
            catch( Throwable t )
            {
                l.fatal( "Init of plugin '" + descr.getId() + "' failed!" );
                l.fatal( t );
                loadErrors.put( descr.getId(), t );
                if( t instanceof Error )
                {
                    // fatal error, remember it and abort the initialization
                    initError = t;
                    throw (Error)t;
                }
            }
        }
    }

    private void notifyListeners( final String plugin, boolean trueStopFalseStart )
    {
        List<?> receiver = extensions.get( ServerPluginManagerListener.class );
        if( receiver != null )
        {
            PluginEvent event = new PluginEvent( plugin );
            for( ServerPluginManagerListener fireevent : (List<ServerPluginManagerListener>)receiver )
            {
                try
                {
                    if( plugin == null )
                    {
                        if( trueStopFalseStart )
                            fireevent.initFinished( event );
                        else
                            fireevent.initStarted( event );
                    }
                    else
                        fireevent.pluginInitialized( event );
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error( "Error in ServerPluginManagerListener:" );
                    LogManager.getConfigLogger().error( t );
                }
            }
        }
    }

    /**
     * Check the configuration of the loadded plugins and give log warnings if there are missing
     * pre-init plugins that are requiered.
     */
    private void checkInitConstraints()
    {
        if( pluginDescriptions != null )
        {
            Logger l = LogManager.getConfigLogger();
            l.info( "Checking init constraints plugins" );
            for( ServerPluginDescription descr : pluginDescriptions.values() )
            {
                for( String dep : descr.getPreInitIds() )
                {
                    if( !pluginDescriptions.containsKey( dep ) )
                    {
                        l.warn( "Plugin requires to init '" + dep + "' first, but the referenced plugin is not registered." );
                    }
                }
            }
            l.info( "Checking init constraints finished" );
        }
    }

    /**
     * @return temp directory for jar caching unique for this server and OS user
     */
    protected File getTempDir()
    {
        File tmp = null;
        try
        {
            String property = System.getProperty( "java.io.tmpdir" );
            String username = System.getProperty( "user.name" );
            tmp = new File( new File( property ), "com.inet.plugin-" + username );
        }
        catch( SecurityException se )
        {
            // access to properties not allowed
        }
        if( tmp != null && !tmp.exists() )
        {
            if( !tmp.mkdir() )
                tmp = null; // directory could not be created
        }
        else if( tmp != null && !isPrivateDirectory( tmp ) )
        {
            tmp = null; // another user could replace the cached jars
        }
        Logger logger = LogManager.getConfigLogger();
        if( tmp != null )
        {
            logger.info( "Using temp directory for extracting jar cache: " + tmp.getAbsolutePath() );
            // clear old cache data
            clearOldJarCache( tmp, true );
        }
        else
        {
            //try creating in the temp dir itself
            tmp = createTempCacheDir( new File( System.getProperty( "java.io.tmpdir" ) ) );

            //try created in user path
            if( tmp == null )
            {
                tmp = createTempCacheDir( new File( new File( System.getProperty( "user.home" ) ), "com.inet.plugin" ) );
            }
            //try create in current directory
            if( tmp == null )
            {
                tmp = createTempCacheDir( new File( new File( "." ), "com.inet.plugin" ) );
            }

            if( tmp == null )
            {
                logger.fatal( "No temp directory for extracting jar cache was found." );
                //spooler will not wake up to write in this case, thus explicitly stopping
                LogManager.stopSpooler();
                System.exit( 2 );
            }
        }
        return tmp;
    }

    /**
     * Check that an existing directory belongs to the current OS user and that no other user can write into it.
     *
     * @param dir the directory
     * @return true, if only the current user can change the files in the directory
     */
    private static boolean isPrivateDirectory( File dir )
    {
        try
        {
            PosixFileAttributes attributes = Files.readAttributes( dir.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS );
            Set<PosixFilePermission> permissions = attributes.permissions();
            return attributes.isDirectory() && attributes.owner().getName().equals( System.getProperty( "user.name" ) )
                && !permissions.contains( PosixFilePermission.GROUP_WRITE ) && !permissions.contains( PosixFilePermission.OTHERS_WRITE );
        }
        catch( UnsupportedOperationException e )
        {
            return dir.isDirectory(); // a file system without POSIX permissions
        }
        catch( IOException e )
        {
            return false;
        }
    }

    private static File createTempCacheDir( File tmp )
    {
        tmp.mkdirs();
        // test if we have write permission in this directory
        Logger logger = LogManager.getConfigLogger();
        try
        {
            File confirmatoryTmpFile = File.createTempFile( "inetjarcache", ".txt", tmp );
            File tempDir = confirmatoryTmpFile.getParentFile();
            confirmatoryTmpFile.delete();
            if( tempDir != null )
            {
                logger.info( "Using temp directory for extracting jar cache: " + tempDir.getAbsolutePath() );
                clearOldJarCache( tempDir, true );
                return tempDir;
            }
            logger.fatal( "Temp directory for extracting jar cache not found." );
        }
        catch( IOException e )
        {
            logger.fatal( "There are no write permissions to the directory: " + tmp );
            logger.fatal( e );
        }
        return null;
    }

    /**
     * Read all zip files in the given directory and parse the plugin.properties
     * file within them.
     *
     * @param archives the files in the plugin directory
     * @return a map with the plugin ids pointed to the ServerPluginDescription
     */
    protected Map<String, ServerPluginDescription> readPluginsFromDirectory( ResourceFile[] archives )
    {
        Map<String, ServerPluginDescription> plugins = new HashMap<String, ServerPluginDescription>();
        File tmpDir = getTempDir();

        // sort by name for a stable order
        Arrays.sort( archives, new Comparator()
        {
            public int compareByName( ResourceFile f0, ResourceFile f1 )
            {
                return f0.getName().compareToIgnoreCase( f1.getName() );
            }

            public int compare( Object o1, Object o2 )
            {
                return compareByName( (ResourceFile)o1, (ResourceFile)o2 );
            }
        } );

        for( ResourceFile child : archives )
        {
            if( !child.getName().toLowerCase().endsWith( ".zip" ) )
                continue;
            Logger logger = LogManager.getConfigLogger();
            try
            {
                ArchiveFile zip = child.createArchiveFile();
                ZipEntry pluginEntry = zip.getEntry( "plugin.properties" );
                if( pluginEntry != null )
                {
                    logger.info( "Found plugin file: " + zip.getName() );
                    Properties properties = new Properties();
                    try
                    {
                        properties.load( zip.getInputStream( pluginEntry ) );
                        ServerPluginDescription pluginDesc = new ServerPluginDescription( properties, child, tmpDir );
                        ServerPluginDescription old = plugins.put( pluginDesc.getId(), pluginDesc );
                        if( old != null )
                        {
                            // duplicate, show error and use newer plugins
                            logger.error( "Duplicate plugin ID: " + pluginDesc.getId() + " [" + old.getVersionNumber() + "," + pluginDesc.getVersionNumber() + "]" );
                            ClassLoader classLoader0 = old.getClassLoader();
                            ClassLoader classLoader1 = pluginDesc.getClassLoader();
                            if( classLoader0 instanceof URLClassLoader && classLoader1 instanceof URLClassLoader )
                            {
                                logger.error( "\t" + ((URLClassLoader)classLoader0).getURLs()[0] );
                                logger.error( "\t" + ((URLClassLoader)classLoader1).getURLs()[0] );
                            }
                            if( old.getVersionNumber() > pluginDesc.getVersionNumber() )
                            {
                                // the old has the newer version, use the old
                                plugins.put( pluginDesc.getId(), old );
                            }
                        }
                    }
                    catch( Throwable t )
                    {
                        logger.error( t );
                    }
                }
                zip.close();
            }
            catch( IOException e )
            {
                logger.error( e );
            }
        }
        return plugins;
    }

    /**
     * Delete all jars in given directory, if old enough.
     *
     * @param tmp directory to clear
     * @param onlyOld if true, only files that are modified more than 7 days in
     *            the past will be deleted
     */
    private static void clearOldJarCache( File tmp, boolean onlyOld )
    {
        if( tmp == null || !tmp.canRead() )
            return; /* comparisons below would cause NullPointerException*/
        File[] preExistingCache = tmp.listFiles( new FileFilter()
        {
            @Override
            public boolean accept( File pathname )
            {
                if( pathname == null )
                    return false;
                if( pathname.isDirectory() )
                    return false;
                if( pathname.getName().toLowerCase().endsWith( ".jar" ) )
                    return true;
                return false;
            }

        } );

        // one week:
        long defaultTime = 7 * 24 * 60 * 60 * 1000;

        long time = System.currentTimeMillis() - defaultTime;
        if( preExistingCache != null && preExistingCache.length > 0 )
        {
            LogManager.getConfigLogger().info( "Clearing old jar cache." );
            for( File file : preExistingCache )
            {
                try
                {
                    if( !onlyOld || file.lastModified() < time )
                    {
                        RandomAccessFile raf = new RandomAccessFile( file, "rw" );
                        FileChannel channel = raf.getChannel();
                        FileLock lock = null;
                        try
                        {
                            lock = channel.tryLock();
                        }
                        catch( OverlappingFileLockException e )
                        {
                            //do nothing, lock will be null
                        }
                        channel.close();
                        if( lock != null )
                        {
                            file.delete();
                        }
                    }
                }
                catch( Exception ignore )
                {
                    // ignore this error, since a Windows cache file may be in use by another process
                }
            }
        }
    }

    /**
     * Load every zip file in the given directory. The zip is checked for plugin
     * definition. If found the ClassLoader for the zip are generated (but not
     * the classes are loaded!).
     *
     * @param pluginsDir the plugin directory
     * @return map with the ServerPluginDescription to the plugin id
     */
    protected Map<String, ServerPluginDescription> loadDirectory( ResourceFile pluginsDir )
    {
        Logger logger = LogManager.getConfigLogger();
        logger.info( "Searching for plugins in folder '" + pluginsDir.getPath() + "'" );
        if( !pluginsDir.isDirectory() )
        {
            logger.debug( "plugin directory not found! " + pluginsDir.getAbsolutePath() );
            return new HashMap<String, ServerPluginDescription>();
        }
        ResourceFile[] files = pluginsDir.listFiles();
        return readPluginsFromDirectory( files );
    }

    void applyActivationFilters()
    {
        Logger l = LogManager.getConfigLogger();
        if( pluginFilter != null )
        {
            Iterator<String> idIter = loadedPluginIds.iterator();
            while( idIter.hasNext() )
            {
                String id = idIter.next();
                if( !pluginFilter.accept( pluginDescriptions.get( id ) ) )
                {
                    idIter.remove();
                    l.info( "Plugin '" + id + "' can not be used due to being filtered." );
                    loadErrors.put( id, PluginLoadFailCause.FILTER );
                }
            }
        }

        try
        {
            l.info( "Checking activated plugins" );

            ConfigurationManager configManager = ConfigurationManager.getInstance();
            String value = configManager.getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey(), ConfigKey.PLUGINS_ACTIVATED.getDefault() );
            Map<String, Boolean> activated;
            try
            {
                activated = new Json().fromJson( value, Map.class );
            }
            catch( RuntimeException e )
            {
                // invalid configuration value, report it and continue
                activated = new HashMap<String, Boolean>();
                LogManager.getConfigLogger().error( e );
            }

            Iterator<String> idIter = loadedPluginIds.iterator();
            while( idIter.hasNext() )
            {
                String id = idIter.next();
                List<String> flags = pluginDescriptions.get( id ).getFlags();
                Boolean act = activated.get( id );
                boolean activated1 = true;
                if( act == null )
                    activated1 = flags.contains( "core" ) || !flags.contains( "optional" );
                else
                    activated1 = act.booleanValue();

                if( !activated1 )
                {
                    l.info( "Plugin '" + id + "' can not be used due to being deactivated." );
                    idIter.remove();
                    loadErrors.put( id, PluginLoadFailCause.DISABLED );
                }
            }
            l.info( "Activated check finished" );
        }
        catch( Throwable t )
        {
            l.error( t );
        }
    }

    /**
     * Remove all not allowed plugins that need a higher server bersion or where not all dependencies are
     * resolved.
     */
    void checkDependencies()
    {
        Logger l = LogManager.getConfigLogger();

        if( serverMajorVersion >= 0 ) // if (server) version is specified, use it for filtering plugins
        {
            l.info( "Checking required server version of plugins" );
            for( Map.Entry<String, ServerPluginDescription> entry : pluginDescriptions.entrySet() )
            {
                int minVersion = entry.getValue().getRequiredServerVersion();
                if( minVersion >= 0 && minVersion > serverMajorVersion )
                {
                    l.error( "Plugin '" + entry.getKey() + "' can not be used since it requires at leaste server version " + minVersion );
                    loadedPluginIds.remove( entry.getKey() );
                    loadErrors.put( entry.getKey(), PluginLoadFailCause.VERSION );
                }
            }
            l.info( "Allowed check finished" );
        }

        boolean somethingChanged;
        l.info( "Checking plugin dependencies" );
        do
        {
            somethingChanged = false;
            Iterator<String> iter = loadedPluginIds.iterator();
            while( iter.hasNext() )
            {
                String id = iter.next();
                ServerPluginDescription plugin = pluginDescriptions.get( id );
                for( String dep : plugin.getDependencyIds() )
                {
                    if( !loadedPluginIds.contains( dep ) )
                    {
                        l.debug( "Plugin '" + plugin.getId() + "' can not be used due to missing dependency: '" + dep + "'!" );
                        iter.remove();
                        somethingChanged = true;
                        loadErrors.put( id, PluginLoadFailCause.DEPENDENCY );
                        break;
                    }
                }
            }
        }
        while( somethingChanged );
        l.info( "Dependencies check finished" );
    }

    /**
     * All plugins that should init. This are the plugins that loads helpcenter or the plugins that are activated
     * and all dependencies are resolved.
     *
     * @return the ids of the plugins to init, never null
     */
    private Set<String> getInitPluginIds()
    {
        return ConfigurationManager.isHelpCenterMode() ? pluginDescriptions.keySet() : loadedPluginIds;
    }

    void addDependencyPackages()
    {
        for( String id : getInitPluginIds() )
        {
            ServerPluginDescription plugin = pluginDescriptions.get( id );
            addDependencies( plugin, plugin.getDependencyIds(), false );
            addDependencies( plugin, plugin.getOptionalDependencyIds(), true );
        }
    }

    /**
     * Collect the ClassLoader for the given dependencies and add them to the given plugin description. Remeber
     * that a initialisation of a plugin can give a linkage error if the ClassLoader for the Classes in the init
     * methode are not defined in loaded.
     *
     * @param plugin the plugin description that need the packages of the given dependent plugins
     * @param depenencies the plugin ids of the plugins witch defines the needed packages
     * @param optional if true the dependencies are optional (no warning if they are missing)
     */
    private void addDependencies( ServerPluginDescription plugin, List<String> depenencies, boolean optional )
    {
        for( String dep : depenencies )
        {
            ServerPluginDescription provider = pluginDescriptions.get( dep );
            if( provider == null )
            {
                if( !optional )
                    LogManager.getConfigLogger().warn( "Plugin '" + plugin.getId() + "' required dependency is missing: " + dep );
            }
            else
            {
                String[] packages = provider.getPackages();
                if( packages == null || packages.length == 0 )
                    LogManager.getConfigLogger()
                            .warn( "Plugin '" + plugin.getId() + "' depends on '" + dep + "' which provides no packages" );
                else
                    for( String pack : packages )
                    {
                        if( pack.trim().length() > 0 )
                            plugin.addDependency( pack, provider.getClassLoader() );
                    }
            }
        }
    }

    private void checkCircularDependencies()
    {
        Set<String> loop = new HashSet<String>();
        for( String id : getInitPluginIds() )
        {
            visitDependency( new ArrayList<String>(), id, loop );
        }
    }

    private void visitDependency( List<String> p, String visit, Set<String> loop )
    {
        int loopStart = p.indexOf( visit );
        p.add( visit );
        if( loopStart >= 0 )
        {
            if( !loop.contains( visit ) )
            {
                loop.add( visit );
                Logger l = LogManager.getConfigLogger();
                l.debug( "Circular Dependency found" );
                for( int i = loopStart; i < p.size(); i++ )
                {
                    char[] tabs = new char[(i - loopStart) * 4];
                    Arrays.fill( tabs, ' ' );
                    String tab = new String( tabs );
                    l.debug( tab + p.get( i ) + " --> " );
                }
            }
        }
        else
        {
            ServerPluginDescription plugin = pluginDescriptions.get( visit );
            if( plugin != null )
            {
                for( String dep : plugin.getDependencyIds() )
                {
                    visitDependency( p, dep, loop );
                }
                for( String dep : plugin.getOptionalDependencyIds() )
                {
                    visitDependency( p, dep, loop );
                }
            }
        }
        p.remove( p.size() - 1 );
    }

    /**
     * call loadServerPlugin for all plugins
     */
    void loadServerPlugins()
    {
        boolean check = false;
        Logger l = LogManager.getConfigLogger();
        Set<String> finalIds = getInitPluginIds();
        Iterator<String> idIter = finalIds.iterator();
        while( idIter.hasNext() )
        {
            String id = idIter.next();
            ServerPluginDescription descr = pluginDescriptions.get( id );
            l.info( "Load plugin '" + descr.getId() + "' (" + descr.getVersionNumber() + ")" );
            try
            {
                descr.loadServerPlugin();
            }
            catch( Throwable t )
            {
                l.info( "Plugin '" + descr.getId() + "' (" + descr.getVersionNumber() + ") loading failed." );
                l.error( t );
                if( finalIds == loadedPluginIds )
                    idIter.remove();
                else
                    loadedPluginIds.remove( id );
                check = true;
                loadErrors.put( id, t );
            }
        }
        if( check )
            checkDependencies();
    }

    /**
     * Register help for all available plugins and collect all HelpProvider.
     */
    private void registerHelp()
    {
        if( !isPluginLoaded( "help" ) )
        {
            // not support for help, so there is nothing to scan for.
            return;
        }
        LogManager.getConfigLogger().info( "Registering help of plugins" );
        Set<String> finalIds = getInitPluginIds();
        HelpProviderContainer container = new HelpProviderContainer( finalIds, (List<HelpProvider>)extensions.get( HelpProvider.class ) );
        for( String id : finalIds )
        {
            ServerPlugin plugin = pluginDescriptions.get( id ).getServerPlugin();
            if( plugin != null )
                plugin.registerHelp( container );
        }
        List<HelpProvider> filteredHelps = new ArrayList<>( container.getHelpProviders() );
        filteredHelps.sort( Comparator.comparingInt( HelpProvider::getPriority ) );
        for( HelpProvider helpProvider : filteredHelps )
        {
            LogManager.getLogger( "Help" ).debug( "helpProvider = " + helpProvider.getHelpSet() + "\tPrio => " + helpProvider.getPriority() );
        }
        extensions.put( HelpProvider.class, container.getHelpProviders() );
    }

    /**
     * Method to use the plugin zip file from the server at runtime. The plugin can use this methode if it need some files
     * from the plugin installer at runtime (like html files for reports)
     *
     * @param id the id of the plugin
     * @param path the patch in the plugin
     * @return the file or null if the plugin or the path does not exist
     * @throws IOException if the plugin archive can not be read
     */
    public ResourceFile getPluginFile( String id, String path ) throws IOException
    {
        ServerPluginDescription descr = pluginDescriptions.get( id );
        if( descr == null )
            return null;
        ResourceFile file = descr.getLocation();
        ArchiveFile zip = file.createArchiveFile();

        ZipEntry entry = null;
        try
        {
            entry = zip.getEntry( path );
            InputStream stream;
            long timestamp;
            long size;
            if( entry == null )
            {
                if( path.toUpperCase().endsWith( ".CLASS" ) )
                {
                    // return null here to skip the java.lang.LinkageError: duplicate class definition
                    return null;
                }

                // java does not like duplicated zip entries (the server plugin
                // may contains the dependecy packages in classes) so we
                // first search for entries and then use the ClassLoader to
                // read the file (the will find the next entry in the zip)
                stream = descr.getClassLoader().getResourceAsStream( path );
                if( stream == null )
                    return null;
                timestamp = file.lastModified();
                size = stream.available();
            }
            else
            {
                InputStream s = zip.getInputStream( entry );
                stream = new InputStream()
                {
                    @Override
                    public int read( byte[] b ) throws IOException
                    {
                        return s.read( b );
                    }

                    @Override
                    public synchronized void reset() throws IOException
                    {
                        s.reset();
                    }

                    @Override
                    public synchronized void mark( int readlimit )
                    {
                        s.mark( readlimit );
                    }

                    @Override
                    public boolean markSupported()
                    {
                        return s.markSupported();
                    }

                    @Override
                    public long skip( long n ) throws IOException
                    {
                        return s.skip( n );
                    }

                    @Override
                    public int available() throws IOException
                    {
                        return s.available();
                    }

                    @Override
                    public void close() throws IOException
                    {
                        s.close();
                        zip.close();
                    }

                    @Override
                    public int read( byte[] b, int off, int len ) throws IOException
                    {
                        return s.read( b, off, len );
                    }

                    @Override
                    public int read() throws IOException
                    {
                        return s.read();
                    }
                };
                timestamp = entry.getTime();
                size = entry.getSize();
            }
            return new VirtualFile( path, timestamp, stream, size );
        }
        finally
        {
            if( entry == null )
                zip.close();
        }
    }

    /**
     * Verify if the plugin is loaded successfully. The report in the webclient
     * and other UI to support a plugin can be disabled if the plugin is not
     * loaded.
     *
     * @param id the id of the plugin
     * @return true - if the plugin is available on server and successfully
     *         loaded.
     */
    public boolean isPluginLoaded( String id )
    {
        return loadedPluginIds.contains( id );
    }

    /**
     * Get the error or restriction that failed the load of the plugin. Use isPluginLoaded to explicitly check if the
     * plugin exists.
     * <p>
     * If the cause is a Throwable then return is the Throwable, else the PluginLoadFailCause.
     *
     * @param id the id of the plugin
     * @return null if the plugin is loaded, the PluginLoadFailCause or the Throwable. 
     * @see PluginLoadFailCause
     */
    public Object getPluginLoadError( String id )
    {
        return loadErrors.get( id );
    }

    /**
     * Get all plugin ids that are loaded successfully.
     *
     * @return the plugin ids
     * @see #isPluginLoaded(String)
     */
    public String[] getLoadedPlugins()
    {
        return loadedPluginIds.toArray( new String[loadedPluginIds.size()] );
    }

    /**
     * Get all plugin id's that are found during the startup.
     *
     * @return the plugin id's
     */
    public String[] getAvailablePlugins()
    {
        return pluginDescriptions.keySet().toArray( new String[pluginDescriptions.size()] );
    }

    /**
     * Set the plugin dir for all plugins that are included in the normal server layout
     * and the core plugin. This method is only allowed between construction and first init.
     *
     * @param pluginDir plugin dir
     */
    public void setPluginDir( String pluginDir )
    {
        setPluginDir( new FileResourceFile( pluginDir ) );
    }

    /**
     * Set the plugin dir for all plugins that are included in the normal server layout
     * and the core plugin. This method is only allowed between construction and first init.
     *
     * @param pluginDir plugin dir
     */
    public void setPluginDir( ResourceFile pluginDir )
    {
        if( state == ServerPluginManagerState.INIT )
        {
            throw new IllegalStateException( "setPluginDir is only allowed before INIT state" );
        }
        // if we already have a plugin dir for the initial init, then do not update the plugin dir for the second init.
        if( this.pluginDir != null && pluginDir != null )
        {
            return;
        }
        this.pluginDir = pluginDir;
    }

    /**
     * Set a plugin filter to avoid loading filtered plugins.
     * <p>
     * The filter is only allowed to be set at start.
     *
     * @param filter filter to use
     */
    public void setPluginFilter( PluginFilter filter )
    {
        this.pluginFilter = filter;
    }

    /**
     * Get the current manager state.
     *
     * @return the state
     */
    public ServerPluginManagerState getState()
    {
        return state;
    }

    /**
     * Return the throwable that could exist when the {@link #getState()} abort with a {@link ServerPluginManagerState#RESET}.s
     *
     * @return the throwable if an error occur or null
     */
    public Throwable getThrowable()
    {
        return initError;
    }

    /**
     * Get the plugin description by a given id. If the plugin does not exist then null is returned.
     *
     * @param id plugin id
     * @return the plugin description or null
     */
    public ServerPluginDescription getPluginDescription( String id )
    {
        return pluginDescriptions.get( id );
    }

    /**
     * Many server plugins need some start parameter properties. We create the properties only in the case that they are really used.
     *
     * @return the start properties, never null
     */
    @Nonnull
    public Properties getStartProperties()
    {
        if( startProperties == null )
        {
            startProperties = new Properties();
        }
        return startProperties;
    }

    /**
     * Loads available plugins and calls their uninstall methods.
     * Note: it is allowed to execute plugin uninstall tasks if ServerPluginManager is in
     * {@link ServerPluginManagerState#PRE_INIT} state only.
     *
     * @param core if core plugin is among the plugins that should be uninstalled it should be passed here to avoid its
     *             loading from plugin directory. Can be null.
     * @param isFullUninstall passed to the uninstall task of each plugin
     * @throws IllegalStateException if ServerPluginManager state is not {@link ServerPluginManagerState#PRE_INIT}
     */
    public void uninstall( ServerPluginDescription core, boolean isFullUninstall )
    {
        if ( state != ServerPluginManagerState.PRE_INIT )
        {
            throw new IllegalStateException(
                "Uninstall tasks of available plugins can be executed only when ServerPluginManager's state is PRE_INIT." );
        }

        Logger logger = LogManager.getConfigLogger();
        pluginDescriptions = loadDirectory( pluginDir != null ? pluginDir : BaseLocator.getBaseDirectory().createChild( "plugins" ) );

        if( core != null )
        {
            this.coreId = core.getId();
            pluginDescriptions.put( core.getId(), core );
        }

        loadedPluginIds = new TreeSet<String>( pluginDescriptions.keySet() );
        
        checkDependencies();
        addDependencyPackages();

        logger.info( "Starting execution of uninstall tasks of available plugins." );
        for( String id : loadedPluginIds )
        {
            ServerPluginDescription descr = pluginDescriptions.get( id );
            try
            {
                descr.loadServerPlugin();
            }
            catch( Throwable t )
            {
                logger.error( "Error occurred during loading plugin " + id + ". Execution of uninstall tasks for that plugin will be skipped." );
                logger.error( t );
                continue;
            }

            try
            {
                logger.info( "Executing uninstall task of '" + descr.getId() + "' (" + descr.getVersionNumber() + ")." );
                descr.getServerPlugin().uninstall( isFullUninstall );
            }
            catch( RuntimeException ex )
            {
                logger.error( "Error occurred during uninstall of plugin " + id + "" );
                logger.error( ex );
            }
        }
        logger.info( "Finished execution of uninstall tasks of available plugins." );
    }

}
