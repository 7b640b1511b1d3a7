package com.inet.plugin;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Decides which of the found plugins may be loaded, see {@link ServerPluginManager#setPluginFilter(PluginFilter)}.
 */
@PublicApi
@FunctionalInterface
public interface PluginFilter
{
    /**
     * Check a plugin before it is loaded.
     *
     * @param plugin the description of the plugin
     * @return true if the plugin may be loaded, false to leave it out
     */
    public boolean accept( @Nonnull ServerPluginDescription plugin );
}
