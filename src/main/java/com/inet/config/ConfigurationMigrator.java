package com.inet.config;

/**
 * Updates configurations of former versions to the current structure. A migrator is called for every configuration
 * that is loaded or created and must leave an already migrated configuration unchanged.
 *
 * @see ConfigurationManager#addConfigurationMigrator(ConfigurationMigrator)
 */
public interface ConfigurationMigrator
{
    /**
     * Migrates the given configuration.
     *
     * @param config the configuration to update
     */
    void migrate( Configuration config );
}
