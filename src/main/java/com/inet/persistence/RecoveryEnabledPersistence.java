package com.inet.persistence;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;

/**
 * The specialized Persistence object for the recovery-mode.
 * <p>
 * The {@link Persistence#getInstance()} method returns the location for the default config. In case of startup in the
 * recovery-mode the {@link ConfigurationManager#getRecoveryConfiguration() derived config} might be different.
 * <p>
 * This class provides the instance for the derived config and enables the recovery-mode for the {@link Persistence}.
 */
public class RecoveryEnabledPersistence extends Persistence
{

    /**
     * Separate from the field in Persistence. Without a recovery configuration it holds that same
     * object.
     */
    private static Persistence recoveryInstance;

    /**
     * Constructor.
     *
     * @param appName Name of the application folder
     */
    private RecoveryEnabledPersistence( String appName )
    {
        super( appName, false );
    }

    /**
     * Get the global singelton for the persistent storage. The singelton is dependent to the current configuration. So
     * each configuration (even test configurations) have an own persistent storage. In case of a startup in
     * recovery-mode, derived configurations are respected.
     *
     * @return a persistent storage
     */
    public static Persistence getInstance()
    {
        Persistence result = recoveryInstance;
        if( result == null )
        {
            // Locks the same monitor as Persistence.getInstance, so the two lazy creations never
            // run at the same time.
            synchronized( Persistence.class )
            {
                if( recoveryInstance == null )
                {
                    initInstance();
                }
                result = recoveryInstance;
            }
        }
        return result;
    }

    /**
     * Delete the current recovery instance. This can only be called on maintenance mode. A new instance will be created
     * on the next getInstance call.
     */
    public static synchronized void reset()
    {
        if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
        {
            throw new IllegalStateException( "Reset outside the maintenance mode." );
        }

        // Clears only this field. When it shared the regular instance, Persistence.reset is needed
        // as well to get a new one.
        recoveryInstance = null;
    }

    private static synchronized void initInstance()
    {
        // Unlike Persistence, a missing core plugin id falls back to "Default", and defaultAppName
        // is not consulted.
        String appName = ServerPluginManager.getInstance().getCorePluginId();
        if( appName == null )
        {
            appName = "Default";
        }

        String recoveryConfig = ConfigurationManager.getRecoveryConfiguration();
        if( recoveryConfig != null )
        {
            // Split at the first '/': "User/my/cfg" gives scope "User", name "my/cfg" and the
            // folder part "User_my#47cfg". The scope is used unescaped.
            int sepIdx = recoveryConfig.indexOf( '/' );
            if( sepIdx < 0 )
            {
                throw new IllegalArgumentException(
                        "The configuration name must be in the format scope/name, e.g. User/myConfig: " + recoveryConfig );
            }
            String scope = recoveryConfig.substring( 0, sepIdx );
            String name = recoveryConfig.substring( sepIdx + 1 );
            String configName = scope + "_" + normalizeName( name, false );

            // No cache cleaner is started for this instance.
            recoveryInstance = new RecoveryEnabledPersistence( appName + "_" + configName );
        }
        else
        {
            recoveryInstance = Persistence.getInstance();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Configuration getCurrentConfiguration()
    {
        // Runs from the superclass constructor, so it may not rely on fields of this class. An
        // unknown recovery name falls back to the current configuration.
        if( ConfigurationManager.getRecoveryConfiguration() != null )
        {
            Configuration result =
                    ConfigurationManager.getInstance().get( ConfigurationManager.getRecoveryConfiguration() );
            if( result != null )
            {
                return result;
            }
        }
        return super.getCurrentConfiguration();
    }
}
