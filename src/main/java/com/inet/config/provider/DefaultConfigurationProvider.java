/*
 * Provides the server-wide configuration view. It passes manager, recovery and scope queries to
 * static ConfigurationManager methods and reports no context path or application key. It also
 * builds, once and shared across instances, the ordered list of structure providers that
 * ConfigStructure iterates.
 */
package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreComponentsStructureProvider;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Default view on the server configuration, using the core providers and all structure providers without an
 * application key.
 */
public class DefaultConfigurationProvider implements ConfigurationProvider
{

    /**
     * The field is static, so every instance shares it. It stays null until the first
     * getStructureProviders call and is not reset anywhere in this class.
     */
    private static List<ConfigStructureProvider> structureProviders;

    @Override
    public ConfigurationManager getConfigurationManager()
    {
        return ConfigurationManager.getInstance();
    }

    @Override
    public List<ConfigStructureProvider> getStructureProviders()
    {
        // Double-checked lazy initialisation: the field is read once into a local and checked
        // again under the lock on ConfigStructure.class. This way, concurrent first callers build
        // the list only once, and later callers return the cached list without locking.
        List<ConfigStructureProvider> providers = structureProviders;
        if( providers == null )
        {
            synchronized( ConfigStructure.class )
            {
                if( structureProviders == null )
                {
                    providers = new ArrayList<>();
                    for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) )
                    {
                        // Only plugin providers without an application key belong to this default
                        // view.
                        if( provider.getApplicationKey() == null )
                        {
                            providers.add( provider );
                        }
                    }
                    // add the core providers as first in the list
                    providers.add( 0, CoreSystemStructureProvider.INSTANCE );
                    providers.add( 1, CoreSecurityStructureProvider.INSTANCE );
                    // Inserting at 0, 1 and 2 after the loop puts the system, security and
                    // components core providers ahead of all plugin providers. Because callers
                    // iterate in list order, the core providers are asked first, for example when
                    // the first non-null select list wins.
                    providers.add( 2, new CoreComponentsStructureProvider() );
                    // cache result
                    structureProviders = providers;
                }
                else
                {
                    providers = structureProviders;
                }
            }
        }
        return providers;
    }

    @Override
    public String getContextPath()
    {
        // A null context path and a null application key mark this as the default, non-application
        // view.
        return null;
    }

    @Override
    public String getApplicationKey()
    {
        return null;
    }

    @Override
    public String getRecoveryConfiguration()
    {
        return ConfigurationManager.getRecoveryConfiguration();
    }

    @Override
    public boolean isRecoveryMode()
    {
        return ConfigurationManager.isRecoveryMode();
    }

    @Override
    public String getScopeName( int scope )
    {
        return ConfigurationManager.getScopeName( scope );
    }

    @Override
    public boolean isReadable( int scope )
    {
        return ConfigurationManager.isReadable( scope );
    }

    @Override
    public boolean isWriteable( int scope )
    {
        return ConfigurationManager.isWriteable( scope );
    }
}
