package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Access to the roots of the system and user preferences and checks whether a node can be read or written.
 */
@InternalApi
public class PreferencesUtils {

    /** The key that is written and removed again to check the write access. */
    private static final String CHECK_KEY = "inet.writeable.check";

    /**
     * No instances.
     */
    private PreferencesUtils() {
    }

    /**
     * Returns the root of the system preferences.
     *
     * @return the root node
     * @throws SecurityException if the access is denied
     */
    @Nonnull
    public static Preferences systemRoot() throws SecurityException {
        return Preferences.systemRoot();
    }

    /**
     * Returns the root of the preferences of the current user.
     *
     * @return the root node
     * @throws SecurityException if the access is denied
     */
    @Nonnull
    public static Preferences userRoot() throws SecurityException {
        return Preferences.userRoot();
    }

    /**
     * Checks whether the node of the system preferences can be read. A node that does not exist yet is readable if the
     * root can be read.
     *
     * @param path the path of the node
     * @return true, if readable
     */
    public static boolean isSystemReadable( @Nonnull String path ) {
        try {
            return isReadable( systemRoot(), path );
        } catch( SecurityException e ) {
            return false;
        }
    }

    /**
     * Checks whether the node of the user preferences can be read. A node that does not exist yet is readable if the
     * root can be read.
     *
     * @param path the path of the node
     * @return true, if readable
     */
    public static boolean isUserReadable( @Nonnull String path ) {
        try {
            return isReadable( userRoot(), path );
        } catch( SecurityException e ) {
            return false;
        }
    }

    /**
     * Checks whether the node of the system preferences can be written, by writing and removing a value.
     *
     * @param path the path of the node
     * @return true, if writeable
     */
    public static boolean isSystemWriteable( @Nonnull String path ) {
        try {
            return isWriteable( systemRoot(), path );
        } catch( SecurityException e ) {
            return false;
        }
    }

    /**
     * Checks whether the node of the user preferences can be written, by writing and removing a value.
     *
     * @param path the path of the node
     * @return true, if writeable
     */
    public static boolean isUserWriteable( @Nonnull String path ) {
        try {
            return isWriteable( userRoot(), path );
        } catch( SecurityException e ) {
            return false;
        }
    }

    /**
     * Returns the path of the package of a class relative to a root, for example "com/inet/lib/util".
     *
     * @param clazz the class
     * @return the relative path
     */
    @Nonnull
    public static String getRelativePrefPath( @Nonnull Class<?> clazz ) {
        return clazz.getPackage().getName().replace( '.', '/' );
    }

    /**
     * Checks the read access of a node.
     *
     * @param root the root
     * @param path the path of the node
     * @return true, if readable
     */
    private static boolean isReadable( @Nonnull Preferences root, @Nonnull String path ) {
        try {
            // Checking existence first keeps a read check from creating the node. A missing node
            // is judged by whether the root can be read.
            Preferences node = root.nodeExists( path ) ? root.node( path ) : root;
            // Reading the keys is what reaches the backing store; a denial shows up as
            // BackingStoreException.
            node.keys();
            return true;
        } catch( BackingStoreException | IllegalStateException e ) {
            return false;
        }
    }

    /**
     * Checks the write access of a node.
     *
     * @param root the root
     * @param path the path of the node
     * @return true, if writeable
     */
    private static boolean isWriteable( @Nonnull Preferences root, @Nonnull String path ) {
        try {
            // Creates the node if missing, and the node stays after the check. Only the probe key
            // is removed.
            Preferences node = root.node( path );
            // A value already stored under CHECK_KEY on this node is overwritten and then removed.
            node.put( CHECK_KEY, "true" );
            try {
                // Write denial usually surfaces only when flushing to the backing store, not on
                // put.
                node.flush();
            } finally {
                // Removed even if the flush fails, so the probe key is never left in the node.
                node.remove( CHECK_KEY );
            }
            // A second flush stores the removal. If the first flush threw, this line is skipped
            // and the method returns false.
            node.flush();
            return true;
        } catch( BackingStoreException | IllegalStateException e ) {
            return false;
        }
    }
}
