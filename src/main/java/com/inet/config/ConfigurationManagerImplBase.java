package com.inet.config;

import com.inet.config.migrator.SchedulerConfigurationMigrator;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.SystemEventLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * core Java configuration
 */
public abstract class ConfigurationManagerImplBase extends ConfigurationManager {

    /**
     * maximum lenght of trimmed config names
     */
    public static final int MAX_LENGTH_OF_TRIMMED_CONFIGURATION_NAME = 500;

    /**
     * Temporary configurations exist only in this map, keyed by name. They never reach the
     * preferences and are gone when the manager is.
     */
    private Map<String, Configuration> tempConfigs = new ConcurrentHashMap<String, Configuration>();

    /**
     * the current configuration, or null if none was explicitly set into memory or loaded from persistent storage.
     */
    protected Configuration currentConfig;

    /**
     * the timestamp of the current configuration when it was loaded or set. Changes in the current configuration are not
     * propagated to persistent storage (unless setCurrent or put is called for the current config).
     */
    protected long timestamp;

    /**
     * list of ConfigurationChangeListeners
     */
    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<ConfigurationChangeListener>();

    /**
     * used by methods such as copy and importFromStream for intermediate steps - in these cases, we will
     * throw just one notification that the value has been changed.
     */
    private boolean suppressEvents;

    private final PreferencesProvider preferencesProvider;

    private List<ConfigurationMigrator> migrators = new CopyOnWriteArrayList<ConfigurationMigrator>();

    /**
     * Used as a weak set of configurations that passed migration. An entry vanishes once its
     * configuration is no longer referenced elsewhere. Iteration needs a lock on this map, as done
     * in addConfigurationMigrator.
     */
    private Map<Configuration, Configuration> migratedConfigs = Collections.synchronizedMap(new WeakHashMap<>());

    private final String preferencesPath;

    /**
     * Create a new configuration manager.
     *
     * @param prefProvider used to handle preferences
     * @param prefPath the path to the preference root for configurations
     */
    public ConfigurationManagerImplBase( PreferencesProvider prefProvider, String prefPath ) {
        preferencesProvider = prefProvider;
        preferencesPath = prefPath;

        // Registered in the constructor so that every configuration this manager migrates runs
        // through it.
        addConfigurationMigrator( new SchedulerConfigurationMigrator() );
    }

    /**
     * @return true if the scope contains SCOPE_USER
     */
    private static boolean hasUserScope( int scope ) {
        // Scopes are treated as bit flags, so getAll can ask for several scopes in one call.
        return ( scope & SCOPE_USER ) != 0;
    }

    @Override
    public void copy( int srcScope, String srcName, int destScope, String destName ) throws SecurityException {
        // Both checks happen before anything is written. A failed copy leaves no half-made
        // destination behind.
        Configuration src = get( srcScope, srcName );
        if( src == null ) {
            throw new IllegalArgumentException( "trying to copy non-existent configuration" );
        }

        if( get( destScope, destName ) != null ) {
            throw new IllegalArgumentException( "trying to copy to already existing configuration" );
        }

        // the events of the intermediate steps are suppressed, the listeners
        // are only notified once about the copy
        Configuration dest = null;
        // create and putAll would each fire their own events. Only the final "copied" event goes
        // out, and finally resets the flag even if create throws, so later events are not lost.
        suppressEvents = true;
        try {
            dest = create( destScope, destName );
            dest.putAll( src.getProperties() );
        } finally {
            suppressEvents = false;
        }

        // Not reached when create or putAll throws, so a failed copy sends no event.
        fireConfigurationChangeEvent( dest, 5 ); // copied
    }

    /**
     * Create a new configuration and add it to the set
     *
     * @param name the name of the configuration. A configuration with this name must not exist yet.
     * @return the new config
     * @throws SecurityException if this caller is not permitted to create a new configuration
     */
    @Override
    @Nonnull
    public Configuration create( int scope, String name ) throws SecurityException {
        // The name is checked before the lookup. See isLegalName for the rules.
        if( !isLegalName( name ) ) {
            throw new IllegalArgumentException( "illegal name: " + name );
        }

        if( get( scope, name ) != null ) {
            throw new IllegalArgumentException( "configuration already exists for scope " + scope + " and name " + name );
        }

        // The order matters. The afterCreate hook runs first, then migration, then persisting, so
        // the stored values already hold migrated content. A configuration that is still empty
        // here is not migrated.
        PreferencesConfiguration newConfig = createConfiguration( scope, name );
        afterCreate( newConfig );
        migrateConfiguration( newConfig );

        if( scope == SCOPE_TEMP ) {
            // Temporary configurations bypass put, so they get no "timestamp" entry here.
            tempConfigs.put( name, newConfig );
        } else {
            // put stamps "timestamp" into the configuration and flushes the preferences before the
            // event below is sent.
            put( scope, name, newConfig ); // ensure that the configuration is persistent right away
        }

        // Fired after storing, so a listener calling get for this name already finds it.
        fireConfigurationChangeEvent( newConfig, 1 ); // created
        return newConfig;
    }

    protected void afterCreate( Configuration newConfig ) {
        // can be overwritten for private processes
    }

    /**
     * Returns true if this is a valid name for a configuration. Layered implementations are free to impose additional
     * restrictions on names (such as allowing only specific characters or setting maximum lengths).
     *
     * @param name the name to be tested
     * @return true if this name is fine, false otherwise
     */
    public static boolean isLegalName( String name ) {
        // Length is measured after trim, but the name is used untrimmed. " a " is legal and stays
        // " a ", while "   " and any name with '/' are not.
        return name != null && name.trim().length() > 0 && name.trim().length() <= MAX_LENGTH_OF_TRIMMED_CONFIGURATION_NAME
                && name.indexOf( '/' ) == -1;
    }

    /**
     * Delete the given configuration.
     *
     * @param config the configuration to delete
     * @throws SecurityException if this caller is not permitted to delete the configuration
     */
    @Override
    public void delete( Configuration config ) throws SecurityException {
        // Same as delete by scope and name, see there.
        delete( config.getScope(), config.getName() );
    }

    /**
     * Delete configuration with the given scope and name.
     *
     * @param scope the scope of the configuration to be deleted
     * @param name the name of the configuration to be deleted
     * @throws SecurityException if this caller is not permitted to delete the configuration
     */
    @Override
    public void delete( int scope, String name ) throws SecurityException {
        // Deleting is a put of null. It removes the node or temp entry, fires "deleted" only if
        // something existed, and falls back to the default when the current configuration is
        // deleted.
        put( scope, name, null );
    }

    /**
     * Exports the configuration (values, without default values as set using setDefault) to the <code>out</code> output
     * stream.
     *
     * @param srcScope the scope of the config to export
     * @param srcName the name of the config to export
     * @param out the stream where the exported configuration will be saved
     * @throws SecurityException if this caller is not permitted to export the configuration
     * @throws IOException if the output stream cannot be written
     */
    @Override
    public void exportToStream( int srcScope, String srcName, OutputStream out ) throws SecurityException, IOException {
        get( srcScope, srcName ).getProperties().store( out, null );
    }

    /**
     * Get a configuration with the given name and scope
     *
     * @return the configuration, or null if the configuration does not exist.
     * @throws SecurityException if this caller is not permitted to access the configuration
     */
    @Override
    @Nullable
    public Configuration get( int scope, String name ) throws SecurityException {
        // A match on the current configuration returns that very object, so callers see its
        // in-memory values and not a fresh load.
        if( currentConfig != null && currentConfig.getScope() == scope && currentConfig.getName().equals( name ) ) {
            return currentConfig;
        }

        return getFromBackingStore( scope, name );
    }

    /**
     * Retrieve the configuration from the backing store, not from the current configuration or the cache. Use only if
     * you know that the current configuration will not be impacted and/or if you have moved the current configuration to
     * the configuration cache.
     *
     * @param scope the scope of the configuration
     * @param name the name of the configuration
     * @return the configuration, or null if it is not found.
     * @throws SecurityException under the usual security regulations
     */
    protected Configuration getFromBackingStore( int scope, String name ) throws SecurityException {

        // The temporary scope never touches the preferences.
        if( scope == SCOPE_TEMP ) {
            return tempConfigs.get( name );
        }

        try {
            Preferences node = getRootForScope( scope );
            try {
                // nodeExists is checked first because createConfiguration would create a missing
                // node. Each call returns a new configuration object.
                if( !node.nodeExists( name ) ) {
                    return null;
                }
                return createConfiguration( scope, name );
            } catch( BackingStoreException e ) {
                LogManager.getConfigLogger().error( e );
                return null;
            }
        } catch( SecurityException ex ) {
            // If the scope is readable, the SecurityException counts as "not found". Only when the
            // whole scope is unreadable does the exception reach the caller.
            if( preferencesProvider.isReadable( scope ) ) {
                return null;
            } else {
                throw ex; // rethrow SE
            }
        }
    }

    /**
     * Get the root for a given scope.
     * 
     * @param scope the scope
     * @return the root
     */
    protected Preferences getRootForScope( int scope ) {
        return preferencesProvider.getRootForScope( scope );
    }

    /**
     * Get all configurations.
     *
     * @return a list of all configurations.
     */
    @Override
    public Configuration[] getAll( int scope ) {
        ArrayList<Configuration> copy = new ArrayList<Configuration>();

        // Any combination of the three low bits is accepted. 0, negative values and values above 7
        // are refused.
        if( scope <= 0 || scope > 7 ) {
            throw new IllegalArgumentException( "illegal scope: " + scope );
        }

        try {
            if( hasUserScope( scope ) ) {
                // An error here drops the rest of this scope only, and the other scopes are still
                // listed. get can return null for a child, for example after a backing store
                // error, and that null is added as it is.
                String[] names = getRootForScope( SCOPE_USER ).childrenNames();
                for( String element : names ) {
                    copy.add( get( SCOPE_USER, element ) );
                }
            }
        } catch( BackingStoreException e ) {
            LogManager.getConfigLogger().error( e );
        } catch( SecurityException se ) {
            // this Configuration is not readable, give back an empty list
        }
        try {
            if( hasSystemScope( scope ) ) {
                String[] names = getRootForScope( SCOPE_SYSTEM ).childrenNames();
                for( String element : names ) {
                    copy.add( get( SCOPE_SYSTEM, element ) );
                }
            }
        } catch( BackingStoreException e ) {
            LogManager.getConfigLogger().error( e );
        } catch( SecurityException se ) {
            // this Configuration is not readable, give back an empty list
        }

        // Temporary configurations come last, after user and system ones.
        if( hasTempScope( scope ) ) {
            copy.addAll( tempConfigs.values() );
        }

        return copy.toArray( new Configuration[copy.size()] );
    }

    /**
     * @return an array of all InetAddresses available for this client.
     */
    @Override
    public InetAddress[] getAvailableIPAddresses() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // addresses of a Hyper-V Virtual Ethernet Adapter are used only if no other address was found
            List<InetAddress> addresses = new ArrayList<>();
            // Kept apart so that addresses of this adapter are used only as a fallback.
            List<InetAddress> hyperVAddresses = new ArrayList<>();
            while( networkInterfaces.hasMoreElements() ) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                while( inetAddresses.hasMoreElements() ) {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    // Only IPv4 addresses that are not loopback are collected.
                    if( ( inetAddress instanceof Inet4Address ) && !inetAddress.isLoopbackAddress() ) {
                        // An interface without a display name counts as a normal adapter.
                        if( networkInterface.getDisplayName() != null
                                && networkInterface.getDisplayName().startsWith( "Hyper-V Virtual Ethernet Adapter" ) ) {
                            hyperVAddresses.add( inetAddress );
                        } else {
                            addresses.add( inetAddress );
                        }
                    }
                }
            }
            // Hyper-V addresses are used only when no other address was found.
            if( addresses.isEmpty() ) {
                addresses.addAll( hyperVAddresses );
            }
            // Still empty: every interface and its addresses are logged, and an empty array is
            // returned.
            if( addresses.isEmpty() ) {
                Logger configLogger = LogManager.getConfigLogger();
                configLogger.error( "No IPv4 address found for this system." );
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while( interfaces.hasMoreElements() ) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    configLogger.error( "\t" + networkInterface );
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while( inetAddresses.hasMoreElements() ) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        configLogger.error( "\t\t" + inetAddress );
                    }
                }
            }
            return addresses.toArray( new InetAddress[addresses.size()] );
        } catch( SocketException se ) {
            LogManager.getConfigLogger().error( se );
            // A socket failure gives an empty array and does not throw.
            return new InetAddress[0];
        }
    }

    /**
     * Set the current configuration to a given configuration. Hence forward, get(Configuration.CURRENT_CONFIGURATION)
     * will return this configuration.
     *
     * @param cfg the configuration to set as the current configuration, or null to reset the current configuration to
     *            NAME_DEFAULT (which will be created if necessary)
     * @exception SecurityException if the caller is not authorized to perform this operation
     */
    @Override
    public void setCurrent( Configuration cfg ) {
        // Set before the null check. When cfg is null, the lookups in resolveDefaultConfiguration
        // see no current configuration and read from the store.
        this.currentConfig = cfg;
        if( cfg == null ) {
            LogManager.getConfigLogger().debug( "setCurrent(null) was called" );
            // The timestamp is reset when falling back to the default.
            timestamp = 0L;

            // This can call setCurrent itself, namely for a configuration named by a system
            // property. In that case "current changed" is fired twice.
            cfg = resolveDefaultConfiguration();
            LogManager.getConfigLogger().status( "Setting current configuration to: " + getScopeName( cfg.getScope() ) + "/" + cfg.getName() );
        } else {
            int scope = cfg.getScope();
            String name = cfg.getName();
            // The temporary copy from setTemporaryProperties is made current silently.
            if( scope != SCOPE_TEMP || !name.equals( "<temp copy>" ) ) {
                LogManager.getConfigLogger().status( "Setting current configuration to: " + getScopeName( scope ) + "/" + name );
            }
        }
        // Migration runs before the configuration is published and before the event, so listeners
        // see migrated values.
        migrateConfiguration( cfg );
        // Assigned again because cfg may have been replaced by the default above.
        this.currentConfig = cfg;
        // Fired on every call, even if cfg already was the current configuration.
        fireConfigurationChangeEvent( cfg, 0 ); // current changed
    }

    /**
     * Returns the current configuration. If there isn't one set, creates the default config (either found in persistent
     * storage or new, if there isn't one previously found) and sets that as the current config.
     *
     * @return the current configuration
     */
    @Override
    @Nonnull
    public Configuration getCurrent() {
        // Read once, so a concurrent setCurrent does not change what this call returns.
        Configuration cfg = currentConfig;

        try {
            if( cfg == null ) {
                LogManager.getConfigLogger().debug( "currentConfig was null" );

                // The stored "timestamp" of the default is adopted before it becomes current.
                cfg = resolveDefaultConfiguration();

                // save the timestamp for the default configuration
                String property = cfg.get( "timestamp" );
                if( property != null ) {
                    timestamp = Long.valueOf( property );
                }
                setCurrent( cfg );
            }
        } catch( Throwable e ) {
            try {
                LogManager.getConfigLogger().error( e );
            } catch( Throwable e2 ) {
                e.printStackTrace( System.err );
            }
        }

        return cfg;
    }

    /**
     * Returns the default configuration.
     * 
     * @return the configuration
     */
    /*
     * To resolve the default configuration, the following steps are taken:
     * 1. check for a configuration-properties
     * 2. else check for an existing default configuration
     * 3. else create the default configuration
     * And of course, if no configuration can be found and no new configuration can be created, we do not have much of a choice besides to create something temporarily.
     */
    @Nonnull
    private Configuration resolveDefaultConfiguration() {
        // A configuration named by the system properties takes precedence over the default name.
        Configuration config = getConfigurationFromProperties();
        if( config != null ) {
            setCurrent( config );
            return config;
        }

        // The same scope is used for the lookup and, if writable, for creating the default.
        int scope = ConfigurationUtils.getDefaultConfigScope( NAME_DEFAULT );
        config = get( scope, NAME_DEFAULT );
        if( config != null ) {
            return config;
        }
        // A temporary default made earlier by this manager is reused rather than created again.
        config = get( SCOPE_TEMP, "<temporary default>" );
        if( config != null ) {
            return config;
        }

        Logger configLogger = LogManager.getConfigLogger();
        configLogger.setLogLevel( 3 );
        // A persistent default is created only where the provider allows writing. Otherwise the
        // default is temporary and lives only in memory.
        if( preferencesProvider.isWriteable( scope ) ) {
            configLogger.warn( "No '" + NAME_DEFAULT + "' configuration could be found! Creating it now." );
            config = create( scope, NAME_DEFAULT );
        } else {
            configLogger.warn( "No '" + NAME_DEFAULT + "' configuration could be found! Creating a default, temporary(!) configuration called " + "<temporary default>" + "..." );
            config = create( SCOPE_TEMP, "<temporary default>" );
        }
        return config;
    }

    /*
     * 1. search for system properties clearreports.config (format is eg. "TEMP/myconfig", "SYSTEM/myconfig" or
     * "USER/default") and set that configuration (if possible and it exists)
     * 2. else search for system property clearreports.configfile and import the referenced file and set that configuration
     * (if possible)
     * 3. otherwise, return null for normal behaviour
     */
    private Configuration getConfigurationFromProperties() {
        String systemProperty;
        String configFile;
        try {
            // Where reading properties is not permitted, both count as unset.
            systemProperty = System.getProperty( "clearreports.config" );
            configFile = System.getProperty( "clearreports.configfile" );
        } catch( SecurityException se ) {
            systemProperty = null;
            configFile = null;
        }

        Logger configLogger = LogManager.getConfigLogger();

        // read clearreports.config
        if( systemProperty != null ) {
            // 0 means no scope prefix was recognized.
            int scope = 0;

            // Only the prefix is checked, ignoring case, and the name after the first slash is
            // trimmed. For example "system / Main " gives the system scope and name "Main".
            String propUpper = systemProperty.toUpperCase();
            if( propUpper.startsWith( "SYSTEM" ) ) {
                scope = SCOPE_SYSTEM;
            } else if( propUpper.startsWith( "USER" ) ) {
                scope = SCOPE_USER;
            } else if( propUpper.startsWith( "TEMP" ) ) {
                scope = SCOPE_TEMP;
            }

            if( scope != 0 ) {
                int slashIndex = systemProperty.indexOf( '/' );
                if( slashIndex != -1 ) {
                    String configName = systemProperty.substring( slashIndex + 1 ).trim();

                    configLogger.status( "setting configuration from system property: " + systemProperty );
                    try {
                        // scope is one of the three constants here, so isReadable cannot throw
                        // IllegalArgumentException.
                        if( !isReadable( scope ) ) {
                            configLogger.error( "scope '" + getScopeName( scope ) + "' not readable!!!" );
                        } else {
                            Configuration newConfig = get( scope, configName );
                            if( newConfig != null ) {
                                return newConfig;
                            } else {
                                configLogger.warn( "No config could be found at '" + systemProperty + "'!!!" );

                                // A missing configuration is created if the scope is writable.
                                // Otherwise the method goes on to clearreports.configfile.
                                if( isWriteable( scope ) ) {
                                    configLogger.info( "Create the configuration '" + systemProperty + "'!!!" );
                                    return create( scope, configName );
                                } else {
                                    configLogger.warn( "The scope '" + getScopeName( scope ) + "' is not writable!!!" );
                                }
                            }
                        }
                    } catch( SecurityException ex ) {
                        configLogger.error( "encountered SecurityException while trying to access " + systemProperty + "!" );
                        configLogger.error( ex );
                    }
                } else {
                    configLogger.error( "no slash found in '" + systemProperty + "' - ClearReports.config should have a form such as 'USER/myconfig'" );
                }
            } else {
                configLogger.error( "scope could not be parsed from '" + systemProperty + "' - ClearReports.config should start with 'SYSTEM' or 'USER', e.g. 'USER/myconfig'" );
            }
        }

        // read clearreports.configfile
        if( configFile != null ) {
            // Reached only when clearreports.config produced no configuration.
            URL url = IOFunctions.getURLFromString( configFile );
            if( url != null ) {
                try {
                    configLogger.status( "manually importing " + configFile + " and using as configuration..." );
                    InputStream stream = url.openStream();

                    // A fixed temporary name, so a later import replaces the earlier one.
                    String configName = "<imported config>";
                    importFromStream( SCOPE_TEMP, configName, stream );
                    // The cast holds because temporary entries are stored as TempConfiguration,
                    // which createConfiguration returns as a PreferencesConfiguration.
                    return (PreferencesConfiguration)get( SCOPE_TEMP, configName );
                } catch( IOException e ) {
                    LogManager.getConfigLogger().error( e );
                } catch( SecurityException se ) {
                    LogManager.getConfigLogger().error( se );
                }
            } else {
                LogManager.getConfigLogger().error( "could not find properties file at location given: " + configFile );
            }
        }

        // if system properties are not defining plausible values, then just use default settings.
        return null;
    }

    /**
     * Import configuration (with all values and default values) from the input stream in as a configuration for the
     * given scope and name.
     *
     * @param destScope the destination scope
     * @param destName the destination name
     * @param in the stream containing the imported properties
     * @exception SecurityException if this caller is not permitted to import the configuration
     * @exception IOException if there is a problem reading the input stream
     */
    @Override
    public void importFromStream( int destScope, String destName, InputStream in ) throws SecurityException, IOException {
        Properties importedProperties = new Properties();
        // Properties.load reads the key=value format in ISO 8859-1.
        importedProperties.load( in );

        // extra clean to always prevent other configuration from beeing imported 
        for( String key : importedProperties.stringPropertyNames() ) {
            // stringPropertyNames is a separate set, so removing keys from the properties inside
            // this loop does not disturb the iteration.
            if( key.contains( "/" ) ) {
                importedProperties.remove( key );
            }
        }

        Configuration cfg = null;
        suppressEvents = true;
        try {
            // createConfiguration is used rather than create. An existing configuration with this
            // name is overwritten by put instead of being refused, and no "created" event is sent.
            cfg = createConfiguration( destScope, destName );
            cfg.putAll( importedProperties );

            // Migrated before put so the stored values already hold the migration.
            migrateConfiguration( cfg );
            put( destScope, destName, cfg );
        } finally {
            suppressEvents = false;
        }

        // A single "imported" event. It is not sent if loading or storing threw.
        fireConfigurationChangeEvent( cfg, 4 ); // imported
    }

    /**
     * Put a configuration with the given scope under the given name. If there is already a configuration with this
     * name, it'll be overwritten - the old configuration is gone for good. If config is null, the given name will be
     * deleted from the set of persistent configurations.
     *
     * @param scope the scope of the configuration
     * @param name the name of the configuration
     * @param config the configuration to be saved, or null if this name should be deleted from persistent storage
     * @throws SecurityException if this caller is not permitted to access the given name
     */
    @Override
    public void put( int scope, String name, Configuration config ) throws SecurityException {
        // The caller's configuration is changed: it gets the manager's current timestamp, which is
        // 0 until a timestamp was loaded.
        if( config != null ) {
            // for every put, we set the timestamp
            config.put( "timestamp", String.valueOf( timestamp ) );
        }

        Configuration oldConfig;
        if( scope == SCOPE_TEMP ) {
            if( config == null ) {
                oldConfig = tempConfigs.remove( name );
                migratedConfigs.remove( oldConfig );
            } else {
                // copy the values into a temp configuration with the given name, unless it already is one
                if( !(config instanceof TempConfiguration) || !name.equals( config.getName() ) ) {
                    TempConfiguration tempConfig_ = new TempConfiguration( name );
                    tempConfig_.putAll( config.getProperties() );
                    config = tempConfig_;
                }

                oldConfig = config;
                tempConfigs.put( name, config );
            }
        } else {
            // Read before overwriting so a deletion can still report the old configuration.
            oldConfig = get( scope, name );

            try {
                Preferences root = getRootForScope( scope );

                if( config != null ) {
                    Properties props = config.getProperties();
                    if( root.nodeExists( name ) ) {
                        // clear the old preferences that may have existed here before
                        root.node( name ).clear();
                    }
                    // replacePreferences clears the node again and writes every property through
                    // the accessor.
                    replacePreferences( root.node( name ), props );
                } else {
                    if( root.nodeExists( name ) ) {
                        // removeNode drops the configuration node together with all its children.
                        root.node( name ).removeNode();
                    }
                    migratedConfigs.remove( oldConfig );
                }

                // this is required to force changes to disk immediately
                root.flush();
            } catch( BackingStoreException e ) {
                // Backing store failures are logged, and put returns normally.
                LogManager.getConfigLogger().error( e );
            }
        }
        // When the current configuration was replaced it is reloaded from the store. When it was
        // deleted, the default takes its place.
        if( currentConfig != null && currentConfig.getName().equals( name ) && currentConfig.getScope() == scope ) {
            if( config != null ) {
                // we set a new config and now update the local references as well - do we have to call setCurrent again?
                currentConfig = getFromBackingStore( scope, name );
                // Usually equals the timestamp just written by this put. A differing stored value
                // is adopted.
                String property = currentConfig.get( "timestamp" );
                if( property != null ) {
                    long buildstamp = Long.valueOf( property );
                    if( timestamp != buildstamp ) {
                        this.timestamp = buildstamp;
                    }
                }
            } else {
                setCurrent( null );
            }
        }

        // Only a deletion of an existing configuration fires here. Storing a configuration sends
        // no event from put.
        if( config == null && oldConfig != null ) {
            fireConfigurationChangeEvent( oldConfig, 3 ); // deleted
        }
    }

    /**
     * Rename an existing configuration. The destination configuration must not exist yet.
     *
     * @param srcScope the scope of the configuration to be renamed
     * @param srcName the name of the configuration
     * @param destScope the target scope of the renamed configuration
     * @param destName the new name of the configuration
     * @throws SecurityException if this caller is not permitted to perform this operation
     */
    @Override
    public void rename( int srcScope, String srcName, int destScope, String destName ) throws SecurityException {
        // Events "copied" then "deleted" are fired. A failed copy leaves the source untouched, and
        // an existing destination is refused by copy.
        copy( srcScope, srcName, destScope, destName );
        delete( srcScope, srcName );
    }

    /**
     * Sets up a temporary configuration which is initialized with the properties found at the property object.The
     * temporary configuration is immediately put into service, i.e. when the last call returns,
     * getUserConfiguration().get("key") will return the value of property "key" found in props (if it exists).
     *
     * @param props the properties to set into a new temporary configuration.
     * @return the newly created configuration.
     */
    @Override
    public Configuration setTemporaryProperties( Properties props ) {
        // Always the same temporary name, so each call replaces the previous temporary copy. It
        // bypasses put and gets no timestamp.
        Configuration cfg = createConfiguration( SCOPE_TEMP, "<temp copy>" );
        tempConfigs.put( "<temp copy>", cfg );
        cfg.putAll( props );
        // Becomes current at once. setCurrent does not log this name.
        setCurrent( cfg );
        return cfg;
    }

    /**
     * Sets up a temporary configuration which is initialized with the properties found at the propsURL.
     *
     * @param propsURL the URL where the properties should be loaded from
     * @return Configuration the newly created configuration
     * @throws IOException if propsURL could not be read
     */
    @Override
    public Configuration setTemporaryPropertiesFromURL( URL propsURL ) throws IOException {
        Properties props = new Properties();
        // The stream is closed even when load fails.
        try( InputStream stream = propsURL.openStream() ) {
            props.load( stream );
        }

        // temporary configuration
        return setTemporaryProperties( props );
    }

    /*
     * Internal implementation from here on
     */

    /**
     * Create a configuration object with a suitable implementation for the given parameters.
     *
     * @param scope the scope of the new configuration
     * @param name the name of the new configuration
     * @return the newly-created configuration object
     */
    @Nonnull
    protected PreferencesConfiguration createConfiguration( int scope, String name ) {
        PreferencesConfiguration config;

        if( scope == SCOPE_TEMP ) {
            config = new TempConfiguration( name );
        } else {
            // Preferences.node creates a missing node. That is why create and getFromBackingStore
            // check for existence before calling this.
            PreferencesAccessor prefAccess = createPreferencesAccessor( getRootForScope( scope ).node( name ) );
            config = new PreferencesConfiguration( prefAccess, scope, name );
        }

        return config;
    }

    /**
     * Migrate an existing configuration from an old to a new version.
     */
    private void migrateConfiguration( Configuration configuration ) {
        // for all NON WRITE ABLE configurations we skip the migration to keep it clean 
        if( !preferencesProvider.isWriteable( configuration.getScope() ) ) {
            // Skipped configurations are not recorded either, so migrators added later do not
            // touch them.
            return;
        }
        // An empty configuration is not recorded, so migrators added later skip it.
        if( configuration.isEmpty() ) {
            // don't migrate an empty configuration. We need configuration with content that can be updated,
            // otherwise the migration doesn't make much sense
            return;
        }
        for( ConfigurationMigrator migrator : migrators ) {
            migrator.migrate( configuration );
        }
        // Recorded so that migrators added later also run on this configuration.
        migratedConfigs.put( configuration, configuration );
    }

    protected PreferencesAccessor createPreferencesAccessor( Preferences prefs ) {
        return new PreferencesAccessorImpl( prefs );
    }

    protected void replacePreferences( Preferences toReplace, Properties properties ) throws BackingStoreException {
        // Cleared first so that keys absent from properties do not survive.
        toReplace.clear();

        PreferencesAccessor prefAccess = createPreferencesAccessor( toReplace );
        Iterator<?> it = properties.keySet().iterator();
        while( it.hasNext() ) {
            // Keys must be Strings. Any other key type throws ClassCastException.
            String key = (String)it.next();
            prefAccess.put( key, properties.getProperty( key ) );
        }
        toReplace.flush();
    }

    /**
     * @return true if the given scope contains SCOPE_TEMP
     */
    private static boolean hasTempScope( int scope ) {
        return ( scope & SCOPE_TEMP ) != 0;
    }

    /**
     * @return true if the given scope contains SCOPE_SYSTEM
     */
    private static boolean hasSystemScope( int scope ) {
        return ( scope & SCOPE_SYSTEM ) != 0;
    }

    /**
     * Add a <code>ConfigurationChangeListener</code>.
     *
     * @param l the new listener
     * @throws IllegalArgumentException if l is <code>null</code>
     */
    @Override
    public void addConfigurationChangeListener( ConfigurationChangeListener l ) {
        if( l == null ) {
            throw new IllegalArgumentException( "null is not allowed as a listener" );
        }
        // Duplicates are judged by equals and refused with an exception.
        if( listeners.contains( l ) ) {
            throw new IllegalArgumentException( "listener has already been added" );
        }
        listeners.add( l );
    }

    /**
     * Remove a <code>ConfigurationChangeListener</code>.
     *
     * @param l the listener to be removed
     * @throws IllegalArgumentException if l is <code>null</code>
     */
    @Override
    public void removeConfigurationChangeListener( ConfigurationChangeListener l ) {
        if( l == null ) {
            throw new IllegalArgumentException( "null can not be removed" );
        }
        // Removing a listener that was never added is ignored.
        listeners.remove( l );
    }

    /**
     * Fires a change on this configuration if listeners have been added. The current configuration specified internally
     * is compared to cfg and also fired with the event if equals. An event is
     * not fired if <code>suppressEvents</code> is <code>true</code>.
     *
     * @param configuration the configuration
     * @param operation the operation, one of CREATED, COPIED, etc.
     */
    protected void fireConfigurationChangeEvent( Configuration configuration, int operation ) {
        // Suppressed events are dropped and not sent later.
        if( suppressEvents ) {
            return;
        }

        boolean isCurrent = isCurrentConfiguration( configuration );

        dispatchChangeEvent( new ConfigurationChangeEvent( configuration, isCurrent, operation ) );
    }

    /**
     * dispatch a change event to all listeners.
     *
     * @param evt the event to send
     */
    private void dispatchChangeEvent( ConfigurationChangeEvent evt ) {
        RuntimeException re = null;
        // the content of the listeners array must be static, even if there's an exception
        // in one of the listener calls - that is why we're using the array here
        for( ConfigurationChangeListener configChange : listeners.toArray( new ConfigurationChangeListener[0] ) ) {
            try {
                configChange.configurationChanged( evt );
            } catch( RuntimeException t ) {
                // Every listener is called, and only the first failure is kept for rethrowing.
                // Later failures are only logged.
                if( re == null ) {
                    re = t;
                }
                // just log that there has been a problem, but don't stop the loop
                // in passing on the event
                LogManager.getConfigLogger().error( t );
            }
        }
        if( re != null ) {
            // rethrow the first exception we have encountered
            throw re;
        }
    }

    /**
     * Fires a modification of this configuration.
     *
     * @param configuration the configuration
     * @param names the names of the changed properties
     */
    protected void fireConfigurationModificationEvent( Configuration configuration, List<String> names ) {
        if( suppressEvents ) {
            return;
        }

        boolean isCurrent = isCurrentConfiguration( configuration );

        dispatchChangeEvent( new ConfigurationModificationEvent( configuration, isCurrent, names ) );

        // The system event log records changes of the current configuration only, and never of a
        // temporary one.
        if( isCurrent ) {
            if( configuration.getScope() != SCOPE_TEMP ) {
                // One name is quoted, several are logged as the list. For example ["a"] gives "a"
                // in quotes, while ["a","b"] stays a list.
                Object details = names.size() == 1 ? "\"" + names.get( 0 ) + "\"" : names;
                SystemEventLog.ConfigurationChanged.log( details );
            }
        }
    }

    /**
     * @param c a Configuration,
     * @return true if c has the scope and name of the current configuration; for a temporary configuration only if
     *         c is precisely the current configuration object. False otherwise.
     */
    private boolean isCurrentConfiguration( Configuration c ) {
        // Scope and name are compared. A temporary configuration must also be the same object,
        // because put may store a copy under the same name.
        boolean isCurrent = currentConfig != null && currentConfig.getScope() == c.getScope() && currentConfig.getName().equals( c.getName() );

        if( c.getScope() == SCOPE_TEMP ) {
            // if we are dealing with a temporary config, only return true if this is
            // precisely the current config.
            isCurrent &= c == currentConfig;
        }
        return isCurrent;
    }

    /**
     * Adds an implementation of ConfigurationMigrator.
     * 
     * @param configurationMigrator an implementation of ConfigurationMigrator.
     */
    @Override
    public void addConfigurationMigrator( ConfigurationMigrator configurationMigrator ) {
        if( configurationMigrator == null ) {
            throw new IllegalArgumentException( "null is not allowed as a migrator" );
        }

        // Appended, so it runs after the migrators added before it on future migrations.
        migrators.add( configurationMigrator );

        // need to remigrate already loaded configurations with the added migrator.

        // We copy the migratedConfig reference to prevent ConcurrentModificationExceptions
        // (since we can't lock them to just this long operation)
        Configuration[] configs;
        // A snapshot is taken under the map's lock. The migration itself runs outside it.
        synchronized( migratedConfigs ) {
            configs = migratedConfigs.keySet().toArray( new Configuration[migratedConfigs.size()] );
        }

        for( Configuration config : configs ) {
            if( config != null ) {
                configurationMigrator.migrate( config );
            }
        }
    }

    /**
     * Methode will be called to remove a ConfigurationMigrator.
     * 
     * @param configurationMigrator an implementation of ConfigurationMigrator
     */
    @Override
    public void removeConfigurationMigrator( ConfigurationMigrator configurationMigrator ) {
        // Changes this migrator already made to configurations stay in place.
        migrators.remove( configurationMigrator );
    }

    @Override
    public void stopImpl() {
        // nothing to do for stop 
    }
}
