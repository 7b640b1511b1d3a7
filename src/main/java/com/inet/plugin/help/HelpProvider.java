package com.inet.plugin.help;

import com.inet.annotations.InternalApi;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a help set of a plugin. Help providers are registered in the help phase of the plugins and ordered by
 * their priority.
 */
@InternalApi
public interface HelpProvider extends Comparable<HelpProvider>
{
    /**
     * Get the resource path of the help set, beginning with a '/'.
     *
     * @return the path
     */
    @Nonnull
    public String getHelpSetPath();

    /**
     * Get the URL of the help set.
     *
     * @return the URL or null if the help set was not found
     */
    @Nullable
    public URL getHelpSet();

    /**
     * Get the resource path of the package of the help set, beginning and ending with a '/'.
     *
     * @return the package path
     */
    public String getHelpPackage();

    /**
     * Get the order priority. Smaller values come first.
     *
     * @return the priority
     */
    public int getPriority();

    /**
     * Check whether the page should be shown to the current user.
     *
     * @param helpPage a page of this help set
     * @return true if visible
     */
    public boolean isVisible( @Nonnull HelpPage helpPage );
}
