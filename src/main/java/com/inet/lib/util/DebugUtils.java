package com.inet.lib.util;

import com.inet.annotations.InternalApi;

/**
 * Debug settings of the running program.
 */
@InternalApi
public class DebugUtils {

    /**
     * True if the program was started with the system property "debug" (for example <code>-Ddebug</code> or
     * <code>-Ddebug=true</code>). In debug mode the server runs in a single process and some checks are stricter.
     */
    public static final boolean DEBUG = isDebug( System.getProperty( "debug" ) );

    /**
     * No instances.
     */
    private DebugUtils() {
    }

    /**
     * Evaluate the value of the debug property.
     * @param value the value, null if not set
     * @return true if the property is set and not "false"
     */
    private static boolean isDebug( String value ) {
        // Any value except "false" enables debug, ignoring case and surrounding spaces, so
        // -Ddebug=FALSE turns it off.
        return value != null && !"false".equalsIgnoreCase( value.trim() );
    }
}
