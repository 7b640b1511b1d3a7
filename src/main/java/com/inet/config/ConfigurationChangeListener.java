package com.inet.config;

import java.util.EventListener;

/**
 * A listener that is informed about changes of the configurations.
 *
 * @see ConfigurationManager#addConfigurationChangeListener(ConfigurationChangeListener)
 */
public interface ConfigurationChangeListener extends EventListener
{
    /**
     * Called after a configuration was changed, created, deleted, imported or copied, or after the current
     * configuration was replaced.
     *
     * @param ev the event that describes the change
     */
    void configurationChanged( ConfigurationChangeEvent ev );
}
