package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * The view settings of a user for the configuration, stored as JSON in the user account.
 */
@JsonData
@InternalApi
public class ConfigViewConfig
{
    /**
     * Defaults to false, so view settings without this field mean Normal mode.
     */
    private boolean advanced;

    /**
     * Whether the advanced settings are shown.
     *
     * @return true for the advanced mode
     */
    public boolean isAdvanced()
    {
        return advanced;
    }

    /**
     * Set whether the advanced settings are shown.
     *
     * @param advanced true for the advanced mode
     */
    public void setAdvanced( boolean advanced )
    {
        this.advanced = advanced;
    }
}
