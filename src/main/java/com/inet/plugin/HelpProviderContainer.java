package com.inet.plugin;

import com.inet.annotations.PublicApi;
import com.inet.plugin.help.HelpProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the {@link HelpProvider}s of the plugins in the help phase, see
 * {@link ServerPlugin#registerHelp(HelpProviderContainer)}.
 */
@PublicApi
public class HelpProviderContainer
{
    private final Set<String> pluginIds;

    private final List<HelpProvider> helpProviders = new ArrayList<>();

    /**
     * Create a container.
     *
     * @param pluginIds the ids of the plugins whose help is registered
     * @param helpProviders help providers that are already known, may be null
     */
    HelpProviderContainer( @Nonnull Set<String> pluginIds, @Nullable Collection<HelpProvider> helpProviders )
    {
        // The set is kept, not copied; later changes to it show in isPluginLoaded.
        this.pluginIds = pluginIds;
        if( helpProviders != null )
        {
            // The given providers are copied; the caller's collection is not changed by register.
            this.helpProviders.addAll( helpProviders );
        }
    }

    /**
     * Add a help provider.
     *
     * @param helpProvider the help provider
     */
    public void register( @Nonnull HelpProvider helpProvider )
    {
        // No duplicate check: a provider registered twice is returned twice.
        helpProviders.add( helpProvider );
    }

    /**
     * Check whether the help of the given plugin is registered too. A plugin can add help for the features it offers
     * together with another plugin.
     *
     * @param pluginId the id of the other plugin
     * @return true if the plugin takes part
     */
    public boolean isPluginLoaded( @Nonnull String pluginId )
    {
        return pluginIds.contains( pluginId );
    }

    /**
     * Get the registered help providers in their natural order.
     *
     * @return a new sorted list
     */
    @Nonnull
    public List<HelpProvider> getHelpProviders()
    {
        List<HelpProvider> list = new ArrayList<>( helpProviders );
        // Sorts a copy, so the stored registration order stays and every call gets a list it may
        // change.
        Collections.sort( list );
        return list;
    }
}
