package com.inet.plugin;

import com.inet.annotations.PublicApi;

import javax.annotation.Nullable;

/**
 * Event of the plugin initialization, sent to the {@link ServerPluginManagerListener}s.
 */
@PublicApi
public class PluginEvent
{
    /**
     * Null means the event concerns all plugins; toString shows this as "all plugins".
     */
    private final String pluginId;

    /**
     * Create an event.
     *
     * @param pluginId the id of the plugin the event is about, null if it is about all plugins
     */
    public PluginEvent( @Nullable String pluginId )
    {
        this.pluginId = pluginId;
    }

    /**
     * Returns the id of the plugin the event is about.
     *
     * @return the plugin id, null if the event is about all plugins
     */
    @Nullable
    public String getPluginId()
    {
        return pluginId;
    }

    @Override
    public String toString()
    {
        // Null is written as "all plugins", so the string never reads "null".
        return "PluginEvent[" + (pluginId == null ? "all plugins" : pluginId) + ']';
    }
}
