package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.util.HashMap;

/**
 * The configured log levels of the modules, for example <code>{'Reporting':4,'Config':4}</code>. A module that is not
 * configured has the level {@link #DEFAULT_LEVEL}.
 */
@InternalApi
public class LogLevelsDefaults extends HashMap<String, Integer>
{
    /** The level of a module that is not configured: errors. */
    public static final int DEFAULT_LEVEL = 1;

    private static final long serialVersionUID = 1L;

    /**
     * Get the log level of a module.
     *
     * @param module the name of the module
     * @return the configured level or {@link #DEFAULT_LEVEL}
     */
    @Override
    public Integer get( Object module )
    {
        // A missing key and a key mapped to null both give DEFAULT_LEVEL, so get never returns
        // null. Only containsKey tells them apart.
        Integer level = super.get( module );
        return level != null ? level : Integer.valueOf( DEFAULT_LEVEL );
    }
}
