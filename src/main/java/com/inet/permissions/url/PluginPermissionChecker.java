package com.inet.permissions.url;

import com.inet.annotations.InternalApi;

import java.net.URL;

/**
 * A check of a plugin that can allow a report location. The checkers are registered as extensions.
 */
@InternalApi
public interface PluginPermissionChecker
{

    /**
     * Check if a report location is allowed by this plugin.
     *
     * @param locationURL the location
     * @return true if the location is allowed; false if the other checks decide
     */
    boolean checkReportLocation( URL locationURL );

}
