package com.inet.lib.core;

import com.inet.annotations.InternalApi;

import java.util.Locale;

/**
 * The operating system the Java VM runs on.
 */
@InternalApi
public class OS {

    /** The lower case name of the operating system, from the system property "os.name". */
    private static final String NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );

    /**
     * No instances.
     */
    private OS() {
    }

    /**
     * Returns whether the program runs on Windows.
     * @return true on Windows
     */
    public static boolean isWindows() {
        // NAME is lower-cased with Locale.ROOT, so "Windows 11" matches. A missing property gives
        // "", so both checks return false.
        return NAME.startsWith( "windows" );
    }

    /**
     * Returns whether the program runs on macOS.
     * @return true on macOS
     */
    public static boolean isMac() {
        // For example, "Mac OS X" becomes "mac os x" and matches.
        return NAME.startsWith( "mac" ) || NAME.startsWith( "darwin" );
    }
}
