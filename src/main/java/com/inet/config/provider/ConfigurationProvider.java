package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;

import java.util.List;

/**
 * Gives a {@link com.inet.config.structure.ConfigStructure} access to the configurations and to the structure providers
 * of one view on the configuration, e.g. the server configuration or the configuration of an application.
 */
public interface ConfigurationProvider
{
    /**
     * Returns the manager of the configurations.
     *
     * @return the configuration manager
     */
    ConfigurationManager getConfigurationManager();

    /**
     * Returns the structure providers that build the structure of this view.
     *
     * @return the structure providers
     */
    List<ConfigStructureProvider> getStructureProviders();

    /**
     * Returns the context path of the application of this view.
     *
     * @return the context path or null for the server
     */
    String getContextPath();

    /**
     * Returns the key of the application of this view.
     *
     * @return the application key or null for the server
     */
    String getApplicationKey();

    /**
     * Returns the name of the recovery configuration.
     *
     * @return the recovery configuration in the form scope/name, or null
     * @see ConfigurationManager#getRecoveryConfiguration()
     */
    String getRecoveryConfiguration();

    /**
     * Returns whether the configuration runs in recovery mode.
     *
     * @return true in recovery mode
     * @see ConfigurationManager#isRecoveryMode()
     */
    boolean isRecoveryMode();

    /**
     * Returns the name of a scope.
     *
     * @param scope the scope
     * @return the name of the scope
     * @see ConfigurationManager#getScopeName(int)
     */
    String getScopeName( int scope );

    /**
     * Checks whether the configurations of the scope can be read.
     *
     * @param scope the scope
     * @return true if readable
     * @see ConfigurationManager#isReadable(int)
     */
    boolean isReadable( int scope );

    /**
     * Checks whether the configurations of the scope can be written.
     *
     * @param scope the scope
     * @return true if writeable
     * @see ConfigurationManager#isWriteable(int)
     */
    boolean isWriteable( int scope );
}
