package com.inet.config;

import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;
import com.inet.thread.ThreadUtils;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import javax.crypto.Cipher;

/**
 * the default implementation to find well know configurations. Normaly this will used {@link PreferencesProviderImpl}.
 */
public class ConfigurationManagerImpl extends ConfigurationManagerImplBase
{

    /**
     * flag that is set if the manager is stopping
     */
    private boolean stopping = false;

    /**
     * the current thread that checks on distributed pref
     */
    private MonitorThread monitorThread = new MonitorThread();

    /**
     * The default implementation to find the prefs
     */
    public ConfigurationManagerImpl()
    {
        // The same path is passed to the provider and to the base class, so both refer to one
        // preferences node.
        this( new PreferencesProviderImpl( "/com/inet/report/config/cc" ),
            "/com/inet/report/config/cc" );
    }

    /**
     * the constructor to find the prefs on an alternative location.
     * 
     * @param prefNodePath the location
     */
    public ConfigurationManagerImpl( String prefNodePath )
    {
        this( new PreferencesProviderImpl( prefNodePath ), prefNodePath );
    }

    /**
     * the constructor to find the prefs by an prefs provider.
     * 
     * @param prefProvider the provider
     * @param prefNodePath the location
     */
    private ConfigurationManagerImpl(PreferencesProvider prefProvider, String prefNodePath)
    {
        super( prefProvider, prefNodePath );
        // Started only after the base constructor has finished, so the thread never sees a
        // half-built manager.
        monitorThread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopImpl()
    {
        // Set before the thread is stopped. The resulting interrupt then ends the monitor loop
        // without a warning.
        stopping = true;
        ThreadUtils.stopThread( monitorThread );
    }

    /**
     * This method adds a trial license key to the current configuration if no valid license for the running
     * application version is available.
     */
    void resolveDefaultConfiguration()
    {
        try
        {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            // Polls once per second, at most 300 times, so it waits up to 300 s for INIT. After
            // that it carries on with whatever state the plugin manager has.
            for( int i = 0; i < 300; i++ )
            {
                if( pluginManager.getState() == ServerPluginManager.ServerPluginManagerState.INIT )
                {
                    break;
                }
                Thread.sleep( 1000 );
            }
            ApplicationDescription appDescr = pluginManager.getSingleInstance( ApplicationDescription.class );
            String appId = appDescr.getApplicationName();
            int version = appDescr.getVersion().getMajor();

            Configuration config = getCurrent();
            String licenseKeys = config.get( ConfigKey.LICENSEKEY.getKey(), "" );
            ConfigKeyParser c = new ConfigKeyParser();
            // Stops at the first valid license. For this application, any non-trial license also
            // stops it. So does a trial with no version, or a trial whose version has the same
            // major number. Licenses of other applications are skipped.
            for( LicenseInfo license : c.validate( licenseKeys ) )
            {
                if( license.isValid() )
                {
                    // do nothing if the license key is currently valid
                    return;
                }
                Map attributes = license.getAttributes();
                if( !appId.equals( attributes.get( "app" ) ) )
                {
                    continue;
                }
                if( !license.isTrial() )
                {
                    // do nothing because is a valid key
                    return;
                }
                String ver = (String)attributes.get( "version" );
                if( ver == null )
                {
                    return;
                }
                if( version == new Version( ver ).getMajor() )
                {
                    return;
                }
            }

            String key = CoreSystemStructureProvider.requestTrialLicenseKey();
            // A plain substring test, so a key already present anywhere in the list is not added
            // twice.
            if( licenseKeys.contains( key ) )
            {
                return;
            }
            if( licenseKeys.isEmpty() )
            {
                licenseKeys = key;
            }
            else
            {
                // The new key goes first in the comma-separated list. For example, "A,B" becomes
                // "K,A,B".
                licenseKeys = key + "," + licenseKeys;
            }
            config.put( ConfigKey.LICENSEKEY.getKey(), licenseKeys );
        }
        catch( Throwable t )
        {
            // Any failure here is only logged. The monitor thread still goes on to its polling
            // loop.
            LogManager.getConfigLogger().error( t );
        }
    }

    /**
     * a thread that checks remote prefs backend for reload changes
     */
    private class MonitorThread extends Thread
    {

        MonitorThread()
        {
            super( "Configuration change monitor" );
            // A daemon thread, so it does not keep the JVM alive at shutdown.
            setDaemon( true );
        }

        @Override
        public void run()
        {
            LogID.setID( "ConfMon" );
            try
            {
                // Every failure in this block is swallowed, so startup of the monitor never
                // depends on crypto or license parsing succeeding.
                removeCryptoRestrictions();
                // test for JCE with strong encryption, we require for decryption at boot time that they are
                // already loaded
                Cipher.getInstance( "RSA" );

                // Read once into a local, so the null check and the use refer to the same object
                // even if currentConfig changes meanwhile.
                Configuration config = currentConfig;
                if( config != null )
                {
                    String strValue = config.get( ConfigKey.LICENSEKEY.getKey() );
                    new ConfigKeyParser().parse( strValue );
                }
            }
            catch( Throwable t )
            {
                // it is no problem if this is not possible
            }
            resolveDefaultConfiguration();
            while( true )
            {
                try
                {
                    // Checks the backing store every 30 seconds.
                    Thread.sleep( 30000 );
                }
                catch( InterruptedException e )
                {
                    if( !stopping )
                    {
                        LogManager.getConfigLogger().warn( e );
                    }
                    return;
                }
                if( stopping )
                {
                    return;
                }

                // Sync with the backing store so the timestamp is up to date
                // If another vm has changed the configuration this call would do nothing but reloading
                // the existing configuration from the backing store. The timestamp would be up to date afterwards
                // but the content of the configuration would not have changed.
                PreferencesConfiguration config = (PreferencesConfiguration)currentConfig;
                if( config == null )
                {
                    continue;
                }
                try
                {
                    // A failed sync is only logged. The timestamp is then read from the values
                    // already held.
                    config.syncWithBackingStore();
                }
                catch( BackingStoreException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
                catch( SecurityException e )
                {
                    LogManager.getConfigLogger().error( e );
                }

                // Compare the last modified time with the current timestamp
                String strValue = config.get( "timestamp" );
                if( strValue == null )
                {
                    // the timestamp was not set
                    // We first must set the timestamp for this configuration
                    // then we can make any comparison
                    continue;
                }

                // A non-numeric timestamp throws NumberFormatException. It is not caught and ends
                // the monitor thread.
                long value = Long.valueOf( strValue );
                if( timestamp != value )
                {
                    LogManager.getConfigLogger().debug( "timestamp has changed ... fetching new configuration" );
                    // Updated before reloading. If the reload returns null, it is not retried
                    // until the stored timestamp changes again.
                    timestamp = value;
                    int scope = config.getScope();
                    String name = config.getName();
                    Configuration newConfig = getFromBackingStore( scope, name );
                    if( newConfig != null )
                    {
                        currentConfig = newConfig;
                        // Event type 0 makes ConfigValue and ConfigValues reapply every key from
                        // the new configuration.
                        fireConfigurationChangeEvent( newConfig, 0 );
                    }
                }
            }
        }

        private void removeCryptoRestrictions()
        {
            // From Java 9 on, the security property is enough. Older versions need the reflective
            // change below.
            if( Version.getJavaVersion().getMajor() >= 9 )
            {
                try
                {
                    // Java 9 and later allow the unlimited policy by a security property
                    Security.setProperty( "crypto.policy", "unlimited" );
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().warn( t );
                }
            }
            else
            {
                try
                {
                    // remove the default Policy
                    Field field = Class.forName( "javax.crypto.JceSecurity" ).getDeclaredField( "isRestricted" );
                    field.setAccessible( true );
                    Field modifiersField = Field.class.getDeclaredField( "modifiers" );
                    modifiersField.setAccessible( true );
                    // clear the final modifier
                    modifiersField.setInt( field, field.getModifiers() & ~0x10 );
                    field.set( null, Boolean.FALSE );
                }
                catch( Throwable t )
                {
                    // the policy can only be set if the JCE is installed, else it will be thrown an exception
                    LogManager.getConfigLogger().warn( t );
                }
            }
        }
    }
}
