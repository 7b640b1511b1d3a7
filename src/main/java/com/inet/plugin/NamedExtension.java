package com.inet.plugin;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * An extension that is selected by its name, see
 * {@link ServerPluginManager#getSingleInstanceByName(Class, String, boolean)}. The names of the extensions of one
 * extension point must be unique.
 */
@PublicApi
public interface NamedExtension
{
    /**
     * Get the name of this extension.
     *
     * @return the name, unique for the extension point
     */
    @Nonnull
    public String getExtensionName();
}
