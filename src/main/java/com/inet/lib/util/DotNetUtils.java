package com.inet.lib.util;

import java.awt.Toolkit;

/**
 * DotNET tools.
 */
public class DotNetUtils {

    /**
     * Computed once at class load from the AWT toolkit's class name. A name starting with "cli"
     * counts as dotnet.
     */
    private static final boolean DOTNET = Toolkit.getDefaultToolkit().getClass().getName().startsWith("cli");

    private DotNetUtils() {
        // nothing to do
    }

    /**
     * Check if we are running on DotNet. Please use this function to enable workarounds for dotnet if needed.
     * 
     * @return true if we are running on dotnet.
     */
    public static final boolean isDotNet() {
        return DOTNET;
    }

}
