package com.inet.plugin;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * The entry point of a plugin on the server. The {@link ServerPluginManager} calls the methods in this order:
 * {@link #registerHelp(HelpProviderContainer)} (only if the help is available),
 * {@link #registerExtension(ServerPluginManager)}, {@link #init(ServerPluginManager)}; at shutdown {@link #reset()}
 * and {@link #restart()} if the server starts again. {@link #uninstall(boolean)} is called instead when the
 * application is uninstalled.
 * <p>
 * A plugin in a zip names its implementation with the key <code>entrypoint</code> of its plugin.properties; the class
 * needs a public constructor without parameters.
 */
@PublicApi
public interface ServerPlugin
{
    /**
     * Register the extensions of this plugin with {@link ServerPluginManager#register(Class, Object)}. The extensions
     * of other plugins are not available yet.
     *
     * @param spm the plugin manager
     */
    public void registerExtension( @Nonnull ServerPluginManager spm );

    /**
     * Register the help providers of this plugin.
     *
     * @param container the container to add the help providers to
     */
    public void registerHelp( @Nonnull HelpProviderContainer container );

    /**
     * Initialize the plugin. All extensions are registered now and can be requested. The plugins named as pre-init
     * plugins are already initialized.
     *
     * @param spm the plugin manager
     */
    public void init( @Nonnull ServerPluginManager spm );

    /**
     * Stop the plugin when the server shuts down.
     */
    public void reset();

    /**
     * Start the plugin again after a {@link #reset()}.
     */
    public void restart();

    /**
     * Remove what the plugin has installed outside of its own files.
     *
     * @param isFullUninstall true if also the data of the plugin should be removed, false for a minimal cleanup
     */
    public void uninstall( boolean isFullUninstall );
}
