package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.OS;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.PreferencesUtils;

import java.net.InetAddress;

/**
 * Utility methods to acquire data for handling the configuration system. This methods should not be used for general
 * data access unless there are no better and general validated methods for what you try.
 */
@InternalApi
public class ConfigurationUtils {

    /**
     * internal node path
     */
    public static final String PREF_NODE_PATH = "/com/inet/report/config/cc";

    /**
     * no instances
     */
    private ConfigurationUtils() {

    }

    /**
     * The result is the scope's name, then "::", then the given name, so the same name in two
     * scopes gives two distinct keys.
     */
    static String buildScopedName( int scope, String name ) {
        StringBuffer prefName = new StringBuffer();
        prefName.append( ConfigurationManager.getScopeName( scope ) );
        prefName.append( "::" );
        prefName.append( name );
        return prefName.toString();
    }

    /**
     * Shuts down the internal storage used by the configuration
     */
    public static void stop() {
        ConfigurationManager.stopInstance();
    }

    /**
     * Checks which scope is defined as default. The algorithm to resolve the scope is:
     * <pre>
     *     - SCOPE_SYSTEM for a Windows system account (<code>$</code>) or the .NET SYSTEM user <br>
     *     - SCOPE_USER if the node exists<br>
     *     - SCOPE_SYSTEM if the node can be created<br>
     *     - SCOPE_USER if the user node can be created<br>
     *     - SCOPE_TEMP for all other cases (e.g. user node can not be accessed)<br>
     * </pre>
     * 
     * @param configName the name of the configuration to check for
     * @return one of SCOPE_* values to define where the configuration must be or is stored
     */
    public static int getDefaultConfigScope( String configName ) {
        // Zero means no system account was detected. Any nonzero value keeps the result away from
        // the user scope below.
        int systemScope = 0;
        if( OS.isWindows() ) {
            // Any failure here, such as a failing host name lookup, leaves systemScope at zero.
            try {
                String user = System.getProperty( "user.name" ).toUpperCase();
                // Both sides are upper-cased, so the match ignores case. The account name must
                // start with the local host name and end in "$".
                if( user.endsWith( "$" ) && user.startsWith( InetAddress.getLocalHost().getHostName().toUpperCase() ) ) {
                    // system account
                    systemScope = ConfigurationManager.SCOPE_SYSTEM;
                } else {
                    if( DotNetUtils.isDotNet() && user.equals( "SYSTEM" ) ) {
                        // .NET running as SYSTEM user
                        systemScope = ConfigurationManager.SCOPE_SYSTEM;
                    }
                }
            } catch( Exception e ) {
                // can't except that
            }
        }
        try {
            // An existing user node wins over the system scope, but only for accounts not detected
            // as system accounts.
            if( systemScope == 0
                && PreferencesUtils.isUserWriteable( PREF_NODE_PATH )
                && PreferencesUtils.userRoot().node( PREF_NODE_PATH ).nodeExists( configName ) ) {
                // an existing user configuration is preferred
                return ConfigurationManager.SCOPE_USER;
            }
        } catch( Throwable e ) {
            // can't except that
        }

        // Reached by system accounts too. The system scope is taken whenever it is writeable.
        if( PreferencesUtils.isSystemWriteable( PREF_NODE_PATH ) ) {
            return ConfigurationManager.SCOPE_SYSTEM;
        }

        try {
            // A system account never falls back to the user scope. It gets the temp scope instead.
            if( systemScope != 0
                || !PreferencesUtils.isUserWriteable( PREF_NODE_PATH ) ) {
                return ConfigurationManager.SCOPE_TEMP;
            }
            return ConfigurationManager.SCOPE_USER;
        } catch( Throwable e ) {
            // can't except that
        }
        // Reached only when the user writeability check throws.
        return ConfigurationManager.SCOPE_TEMP;
    }
}
