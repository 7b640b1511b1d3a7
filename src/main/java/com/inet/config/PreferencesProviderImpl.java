/*
 * Maps configuration scopes to nodes under one fixed preferences path, and answers the readability
 * and writability checks by delegating to ConfigurationManager's static checks. The system scope
 * yields its node only when that scope is readable and the node exists or the scope is writable;
 * otherwise it throws SecurityException. The user scope returns its node with no permission check,
 * and any other scope is rejected with IllegalArgumentException.
 */
package com.inet.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.logging.LogManager;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Implementation to read and write preferences.
 */
public class PreferencesProviderImpl implements PreferencesProvider {

    private final String prefNodePath;

    /**
     * Create a provider.
     * 
     * @param prefNodePath the prefNode path
     */
    public PreferencesProviderImpl( String prefNodePath ) {
        this.prefNodePath = prefNodePath;
    }

    @Override
    public Preferences getRootForScope( int scope ) throws SecurityException {
        if( scope == ConfigurationManager.SCOPE_SYSTEM ) {
            if( this.isReadable( scope ) ) {
                try {
                    Preferences systemRoot = PreferencesUtils.systemRoot();
                    if( systemRoot.nodeExists( this.prefNodePath ) ) {
                        // no need for write access
                        return systemRoot.node( this.prefNodePath );
                    }

                    if( this.isWriteable( scope ) ) {
                        // not yet existing and writable - create
                        return systemRoot.node( this.prefNodePath );
                    }
                } catch( BackingStoreException e ) {
                    // A BackingStoreException is only logged and then falls through to the
                    // SecurityException below, so callers see a storage failure as missing read
                    // access.
                    LogManager.getConfigLogger().error( e );
                }
            }
            throw new SecurityException( "cannot read from system prefs" );
        } else if( scope == ConfigurationManager.SCOPE_USER ) {
            // Preferences.node creates the node when it is absent.
            return PreferencesUtils.userRoot().node( this.prefNodePath );
        }
        // other scopes are not persistent
        throw new IllegalArgumentException( "trying to sync to non-persistent scope " + scope );
    }

    @Override
    public boolean isReadable( int scope ) {
        return ConfigurationManager.isReadable( scope );
    }

    @Override
    public boolean isWriteable( int scope ) {
        return ConfigurationManager.isWriteable( scope );
    }

}
