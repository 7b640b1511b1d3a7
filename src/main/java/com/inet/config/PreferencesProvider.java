package com.inet.config;

import java.util.prefs.Preferences;

/**
 * Gives access to the preference nodes in which the configurations of the persistent scopes are stored.
 */
public interface PreferencesProvider {

    /**
     * Returns the node whose children are the configurations of the given scope.
     *
     * @param scope {@link Configuration#SCOPE_SYSTEM} or {@link Configuration#SCOPE_USER}
     * @return the root node of the scope
     * @throws SecurityException if the scope can not be accessed
     * @throws IllegalArgumentException if the scope is not persistent
     */
    Preferences getRootForScope( int scope ) throws SecurityException;

    /**
     * Checks whether the configurations of the scope can be read.
     *
     * @param scope the scope
     * @return true if readable
     */
    boolean isReadable( int scope );

    /**
     * Checks whether the configurations of the scope can be written.
     *
     * @param scope the scope
     * @return true if writeable
     */
    boolean isWriteable( int scope );
}
