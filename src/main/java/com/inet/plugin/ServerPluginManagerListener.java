package com.inet.plugin;

import com.inet.annotations.PublicApi;
import com.inet.plugin.veto.VetoType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension point to follow the start of the server: the initialization of the plugins and the end of the vetoes.
 */
@PublicApi
public interface ServerPluginManagerListener
{
    /**
     * Called after all extensions are registered, before the first plugin is initialized.
     *
     * @param event the event, without plugin id
     */
    public void initStarted( @Nonnull PluginEvent event );

    /**
     * Called after a plugin was initialized.
     *
     * @param event the event with the id of the plugin
     */
    public void pluginInitialized( @Nonnull PluginEvent event );

    /**
     * Called after all plugins are initialized.
     *
     * @param event the event, without plugin id
     */
    public void initFinished( @Nonnull PluginEvent event );

    /**
     * Called when all vetoes of a type are finished.
     *
     * @param type the finished veto type, null if all vetoes are finished and the server is ready
     */
    public void vetoFinished( @Nullable VetoType type );
}
