package com.inet.shared.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Checks if the system is running in the production environment or in a source based environment.
 */
public class ProductionEnvironmentCheck {

    /**
     * This is evaluated once, at class load, relative to the working directory. A sibling
     * InetServerCore directory marks a source environment, and moving the directory later has no
     * effect.
     */
    private static boolean production = !Files.isDirectory( Paths.get( "../InetServerCore" ) );

    /**
     * Check if this code is running in the production environment or if it is run in a source based environment.
     *
     * @return true, if it if in the production environment. False if it runs from source environment.
     */
    public static boolean inProduction()
    {
        return production;
    }
}
