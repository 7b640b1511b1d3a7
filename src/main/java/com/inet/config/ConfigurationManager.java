package com.inet.config;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This manager handles all configurations that may be available. As it is a singleton, a reference to an instance can
 * be acquired by {@link #getInstance()}.
 */
@PublicApi
public abstract class ConfigurationManager
{
    /** Name of the temporary scope */
    static final String NAME_TEMP = "Temp";

    /** Name of the user scope */
    static final String NAME_USER = "User";

    /** Name of the system scope */
    static final String NAME_SYSTEM = "System";

    /** @see Configuration#SCOPE_SYSTEM */
    public static final int SCOPE_SYSTEM = Configuration.SCOPE_SYSTEM;

    /** @see Configuration#SCOPE_USER */
    public static final int SCOPE_USER = Configuration.SCOPE_USER;

    /** @see Configuration#SCOPE_TEMP */
    public static final int SCOPE_TEMP = Configuration.SCOPE_TEMP;

    /**
     * Created lazily by getInstance and stays null until the first call. stopInstance before that
     * call does nothing.
     */
    private static ConfigurationManager instance = null;

    /**
     * These flags are static, so they hold for the whole JVM and not per manager instance. They
     * change only through their setters.
     */
    private static boolean recoveryMode = false;

    private static boolean helpCenterMode = false;

    private static String recoveryConfiguration = null;

    /**
     * Name used for finding the default configuration in this manager. The caller may specify another name.
     * 
     * @see #getCurrent()
     */
    public static String NAME_DEFAULT = "Default";

    /**
     * This is the configuration name of the current temporarily modified default configuration when temporary properties
     * are set and the the default configuration is current.
     */
    public static final String NAME_TEMP_DEFAULT = "<temporary default>";

    /** Property for the command line configuration value */
    public static final String COMMAND_LINE_CONFIG_PROPERTY = "clearreports.config";

    /**
     * Gets the single instance of ConfigurationManager.
     * 
     * @return single instance of ConfigurationManager
     */
    public static ConfigurationManager getInstance()
    {
        // The first call creates the ConfigurationManagerImpl, and every later call returns that
        // same object.
        if( instance == null )
        {
            instance = new ConfigurationManagerImpl();
        }

        return instance;
    }

    /**
     * Clean up the configuration
     */
    static void stopInstance()
    {
        // The instance is not cleared after stopping, so a later getInstance returns the stopped
        // manager.
        if( instance != null )
        {
            instance.stopImpl();
        }
    }

    /**
     * See {@link #stopInstance()}
     */
    abstract void stopImpl();

    /**
     * Copies all properties of a configuration to another.
     * 
     * @param fromScope the scope of the configuration to copy
     * @param fromName the name of the configuration to copy
     * @param toScope the target scope of the configuration
     * @param toName the new name of the target configuration
     * @throws SecurityException if the environment does not allow the requested operation.
     */
    public abstract void copy( int fromScope, String fromName, int toScope, String toName ) throws SecurityException;

    /**
     * Creates a new configuration.
     * 
     * @param scope the scope to be used
     * @param name the name of the configuration to create
     * @return the new config
     * @throws SecurityException if the current user, or the user of the process does not have the required access
     *             rights
     * @throws SecurityException if this configuration already exists or if the name is invalid
     */
    @Nonnull
    public abstract Configuration create( int scope, String name ) throws SecurityException;

    /**
     * Deletes the given Configuration from the configuration directory.
     * 
     * @param config the Configuration to delete
     * @throws SecurityException if the environment does not allow the requested operation.
     */
    public abstract void delete( Configuration config ) throws SecurityException;

    /**
     * Deletes the given named Configuration from the configuration directory.
     * 
     * @param scope the scope of the configuration to delete
     * @param name the name of the configuration to delete
     * @throws SecurityException if the environment does not allow the requested operation.
     * @see #getScopeName(int)
     */
    public abstract void delete( int scope, String name ) throws SecurityException;

    /**
     * Exports the configuration data to an output stream. A structure with name=value pairs can be generated this way
     * and imported via {@link #importFromStream(int, String, InputStream)}.
     * <p>
     * <u>Please note:</u> When a user has write access to the backing store, there should be no security problems
     * regarding the content of this stream.
     * </p>
     *
     * @param scope the scope
     * @param name the name
     * @param out the out
     * @throws SecurityException if the environment does not allow the requested operation.
     * @throws IOException thrown during the data creation
     * @see #getScopeName(int)
     */
    public abstract void exportToStream( int scope, String name, OutputStream out ) throws SecurityException, IOException;

    /**
     * Returns the named configuration or null if this configuration is not known or cannot be loaded due to invalid
     * content.
     * 
     * @param name the name
     * @return the config
     * @throws SecurityException if the environment does not allow the requested operation.
     */
    @Nullable
    public Configuration get( String name ) throws SecurityException
    {
        // Only the first slash splits the name. "User/a/b" gives scope "User" and name "a/b", and
        // a name without a slash is refused with IllegalArgumentException, not SecurityException.
        int pos = name.indexOf( '/' );
        if( pos < 0 )
        {
            throw new IllegalArgumentException(
                "The configuration name must be in the format scope/name, e.g. User/myConfig" );
        }
        String scope = name.substring( 0, pos );
        String configName = name.substring( pos + 1 );
        // Stays -1 if the prefix matches none of the three scope names. The match ignores case, so
        // "user/x" and "USER/x" both select the user scope.
        int scopeId = -1;
        if( scope.equalsIgnoreCase( NAME_USER ) )
        {
            scopeId = Configuration.SCOPE_USER;
        }
        else if( scope.equalsIgnoreCase( NAME_SYSTEM ) )
        {
            scopeId = Configuration.SCOPE_SYSTEM;
        }
        else if( scope.equalsIgnoreCase( NAME_TEMP ) )
        {
            scopeId = Configuration.SCOPE_TEMP;
        }
        // An unknown scope prefix is not rejected here. The -1 is handed on to get(int, String)
        // unchanged.
        return get( scopeId, configName );
    }

    /**
     * Returns the configuration with the specified name and scope. If the configuration could not be loaded, it will be
     * null.
     * <p>
     * Se {@link #getAll(int)}, {@link #setCurrent(Configuration)}
     * </p>
     *
     * @param scope the scope to be used
     * @param name the name of the configuration to get
     * @return the loaded config
     * @throws SecurityException if the environment does not allow the requested operation.
     * @see #getScopeName(int)
     */
    @Nullable
    public abstract Configuration get( int scope, String name ) throws SecurityException;

    /**
     * Returns a list of all Configuration instances from the configuration directory.
     *
     * @param scope the scope of the configuration
     * @return the configurations
     */
    public abstract Configuration[] getAll( int scope );

    /**
     * @return the ip addresses
     */
    public abstract InetAddress[] getAvailableIPAddresses();

    /**
     * Sets the given Configuration as current configuration (the Configuration instance which will be used by the web
     * components).
     * 
     * @param config the Configuration to use as current configuration
     */
    public abstract void setCurrent( Configuration config );

    /**
     * Gets the current Configuration (the Configuration instance which will be used by the web components).
     * 
     * @return the Configuration instance previously set through {@link #setCurrent(Configuration)}. If none is defined
     *         yet, it will be stored and returned. Due to Thread optimization the current configuration may not reflect
     *         changes in the actual config within the first couple of seconds after calling
     *         {@link #setCurrent(Configuration)}. The current method creates an empty one with current user/default name
     *         and SCOPE_USER.
     */
    @Nonnull
    public abstract Configuration getCurrent();

    /**
     * Imports a configuration from an input stream.
     *
     * @param scope the scope
     * @param name the name
     * @param in the input stream
     * @throws SecurityException thrown in case environment does not allow the requested operation
     * @throws IOException thrown in case input stream cannot be read properly
     * @see #getScopeName(int)
     */
    public abstract void importFromStream( int scope, String name, InputStream in )
        throws SecurityException, IOException;

    /**
     * Puts the Configuration to the configuration directory.
     * 
     * @param scope the scope to be used
     * @param name the name of the configuration to place
     * @param config the Configuration to store
     * @throws SecurityException in case environment does not allow the requested operation
     * @see #getScopeName(int)
     */
    public abstract void put( int scope, String name, Configuration config ) throws SecurityException;

    /**
     * Renames a configuration.
     * 
     * @param scope the scope to be used
     * @param name the name of the configuration to rename
     * @param newScope the new scope
     * @param newName the new name of the existing configuration
     * @throws SecurityException in case environment does not allow the requested operation
     * @see #getScopeName(int)
     */
    public abstract void rename( int scope, String name, int newScope, String newName ) throws SecurityException;

    /**
     * This method sets the current temporary properties to the given properties, which means return those properties
     * instead of the current properties until setTemporaryProperties is called again. That temporary props will not be
     * saved, only the real current properties will be saved. This method can be used until
     * setCurrentTemporaryProperties is called again with null.
     * 
     * @param props the props to set or null to remove
     * @return the config where the values are applied on
     */
    public abstract Configuration setTemporaryProperties( Properties props );

    /**
     * This method sets the current temporary properties to the given properties, which means return those properties
     * instead of the current properties until setTemporaryProperties is called again. That temporary props will not be
     * saved, only the real current properties will be saved. This method can be used until
     * setCurrentTemporaryProperties is called again with null. Analog implemented to
     * {@link #setTemporaryProperties(Properties)}
     * 
     * @param urlToProperties a URL which contains the xml properties
     * @return the config where the values are applied on
     * @throws IOException if URL can not be used or invalid
     */
    public abstract Configuration setTemporaryPropertiesFromURL( URL urlToProperties ) throws IOException;

    /**
     * Gets a value indicating whether a config in the specified scope is readable.
     * 
     * @param scope the scope to be used
     * @return true if this scope is read else false
     * @see #getScopeName(int)
     */
    public static boolean isReadable( int scope )
    {
        try
        {
            // Only a SecurityException from the preferences check becomes false. The
            // IllegalArgumentException for an unknown scope leaves the method.
            switch( scope )
            {
                case Configuration.SCOPE_SYSTEM:
                    // System and user scope are checked against the same preferences path, each in
                    // its own tree.
                    return PreferencesUtils.isSystemReadable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_USER:
                    return PreferencesUtils.isUserReadable( "/com/inet/report/config/cc" );
                // Temporary configurations live only in memory, so no permission check applies.
                case Configuration.SCOPE_TEMP:
                    return true; // always accessible
                default:
                    throw new IllegalArgumentException( String.valueOf( scope ) );
            }
        }
        catch( SecurityException e )
        {
            return false;
        }
    }

    /**
     * Gets a value indicating whether a config in the specified scope is writeable.
     * 
     * @param scope the scope to be used
     * @return true if this scope is writable, otherwise false
     * @see #getScopeName(int)
     */
    public static boolean isWriteable( int scope )
    {
        try
        {
            // Same rules as isReadable: a permission failure gives false, and an unknown scope
            // throws.
            switch( scope )
            {
                case Configuration.SCOPE_SYSTEM:
                    return PreferencesUtils.isSystemWriteable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_USER:
                    return PreferencesUtils.isUserWriteable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_TEMP:
                    return true; // always accessible
                default:
                    throw new IllegalArgumentException( String.valueOf( scope ) );
            }
        }
        catch( SecurityException e )
        {
            return false;
        }
    }

    /**
     * Builds a string out of the given scope type constant for use in other methods' scope parameter in the
     * ConfigurationManager.
     * 
     * @param scope the scope to be used
     * @return name of the scope
     */
    public static String getScopeName( int scope )
    {
        // Each test compares for equality. An unknown scope, or a combined mask as accepted by
        // getAll, yields an empty string and no exception.
        StringBuffer path = new StringBuffer();

        if( scope == Configuration.SCOPE_SYSTEM )
        {
            path.append( ConfigurationManager.NAME_SYSTEM );
        }
        if( scope == Configuration.SCOPE_USER )
        {
            path.append( ConfigurationManager.NAME_USER );
        }
        if( scope == Configuration.SCOPE_TEMP )
        {
            path.append( ConfigurationManager.NAME_TEMP );
        }
        return path.toString();
    }

    /**
     * Adds a ConfigurationChangeListener to the ConfigurationManager.
     * 
     * @param listener the listener
     */
    public abstract void addConfigurationChangeListener( ConfigurationChangeListener listener );

    /**
     * Removes a ConfigurationChangeListener from the ConfigurationManager.
     * 
     * @param listener the listener
     */
    public abstract void removeConfigurationChangeListener( ConfigurationChangeListener listener );

    /**
     * <p>
     * Adds a ConfigurationMigrator to the ConfigurationManager. ConfigurationMigrator will be invoked before a
     * configuration is put to the preferences database if newer configuration are imported or the config stored on
     * configuration.xml.
     * </p>
     *
     * @param migrator the migrator interface
     */
    public abstract void addConfigurationMigrator( ConfigurationMigrator migrator );

    /**
     * Removes the given ConfigurationMigrator from the ConfigurationManager.
     * 
     * @param migrator the migrator interface
     */
    public abstract void removeConfigurationMigrator( ConfigurationMigrator migrator );

    /**
     * Returns <code>true</code> if the system is started in recovery mode, else <code>false</code>.
     * <p>
     * Recovery mode is an emergency operation state which reduces the possible actions of the system to a minimum.
     * Especially it should not be used in any normal business cases.
     * </p>
     * <p>
     * During recovery mode, effectively none of the servlets, except the recovery servlet, can be accessed.
     * All other non-recovery servlets will respond with an error condition explaining the situation and pointing
     * to the recovery servlet.
     * </p>
     * @return Returns <code>true</code> if the system is started in recovery mode.
     */
    public static boolean isRecoveryMode()
    {
        return recoveryMode;
    }

    /**
     * Will set the system in recovery mode if <code>isRecovery</code> is <code>true</code>.
     * @param isRecovery Whether the system is in recovery mode or not.
     * @see #isRecoveryMode()
     * @see #getRecoveryConfiguration()
     */
    public static void setRecoveryMode( boolean isRecovery )
    {
        ConfigurationManager.recoveryMode = isRecovery;
    }

    /**
     * Returns whether the application is running as Help Center.
     * @return whether the application is running as Help Center
     */
    public static boolean isHelpCenterMode()
    {
        return helpCenterMode;
    }

    /**
     * Set whether the application is running as Help Center. This must be set early in the
     * application lifecycle.
     * @param isHelpCenter whether the application is running as Help Center
     */
    public static void setHelpCenterMode( boolean isHelpCenter )
    {
        helpCenterMode = isHelpCenter;
    }

    /**
     * Returns the name of the recovery configuration for the system.
     * <p>
     * The recovery configuration is used to provide the best possible overriding configration options
     * in case of a recovery situation. 
     * </p>
     * @return name of the recovery configuration if running in recovery mode, else <code>null</code>.
     * @see #isRecoveryMode()
     * @see #setRecoveryMode(boolean)
     */
    @Nullable
    public static String getRecoveryConfiguration()
    {
        // Returned as last set, independent of recoveryMode. It is null until
        // setRecoveryConfiguration was called.
        return recoveryConfiguration;
    }

    /**
     * Sets the recovery configuration name for the system.
     * @param name Name of the recovery configuration.
     * @see #getRecoveryConfiguration()
     * @see #setRecoveryMode(boolean)
     */
    public static void setRecoveryConfiguration( String name )
    {
        // Not checked against existing configurations. Any name, also null, is kept as given.
        ConfigurationManager.recoveryConfiguration = name;
    }
}
