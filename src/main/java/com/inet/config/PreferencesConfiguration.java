package com.inet.config;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration whose values are kept by a {@link PreferencesAccessor}, normally in the Java preferences. Every change
 * is written to the accessor at once and reported to the listeners of the {@link ConfigurationManager}. A system
 * property <code>CC:key</code> overrides the value of the key.
 */
public class PreferencesConfiguration implements Configuration {

    private static final String DESCRIPTION = "description";

    private final PreferencesAccessor prefs;

    private final int scope;

    private final String name;

    /**
     * Create a configuration.
     *
     * @param prefs the storage of the values
     * @param scope the scope, one of the SCOPE constants
     * @param name the name
     */
    public PreferencesConfiguration( @Nonnull PreferencesAccessor prefs, int scope, @Nonnull String name ) {
        this.prefs = prefs;
        this.scope = scope;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    @Nullable
    public String get( String key ) {
        // A system property named CC: plus the key wins over the stored value, e.g. -DCC:foo=1
        // makes get("foo") return "1". Every other method here reads the accessor directly and
        // ignores such overrides.
        String value = System.getProperty( "CC:" + key );
        return value != null ? value : prefs.get( key );
    }

    @Override
    public String get( String key, String defaultValue ) {
        String value = get( key );
        return value != null ? value : defaultValue;
    }

    /**
     * Sets the value of the given key, null removes the key.
     *
     * @param key the key
     * @param value the value
     */
    @Override
    public void put( String key, @Nullable String value ) {
        // Compares with the stored value, not with get(), so a system property override cannot
        // hide a real change. An equal value, or removing a key that has no value, writes nothing
        // and fires no event.
        if( Objects.equals( prefs.get( key ), value ) ) {
            return;
        }
        prefs.put( key, value );
        fireModification( Collections.singletonList( key ) );
    }

    @Override
    public Properties getProperties() {
        Properties props = new Properties();
        for( String key : keys() ) {
            // Only stored values are returned, the description included and system property
            // overrides excluded.
            String value = prefs.get( key );
            if( value != null ) {
                props.setProperty( key, value );
            }
        }
        return props;
    }

    @Override
    public void putAll( Map m ) {
        // All changed keys are reported in one event after the loop; a map without any real change
        // fires none.
        List<String> changed = new ArrayList<>();
        for( Object entry : m.entrySet() ) {
            // A key or value that is not a String throws ClassCastException; entries written
            // before it stay written, without an event.
            String key = (String)((Map.Entry<?, ?>)entry).getKey();
            String value = (String)((Map.Entry<?, ?>)entry).getValue();
            if( !Objects.equals( prefs.get( key ), value ) ) {
                prefs.put( key, value );
                changed.add( key );
            }
        }
        if( !changed.isEmpty() ) {
            fireModification( changed );
        }
    }

    @Override
    @Deprecated
    public void putAll( Map m, boolean clearExisting ) {
        // After clear every non-null value counts as changed, so two events are fired: one for the
        // removed keys and one for the new ones.
        if( clearExisting ) {
            clear();
        }
        putAll( m );
    }

    @Override
    public String getDescription() {
        return prefs.get( DESCRIPTION );
    }

    @Override
    public void setDescription( String description ) {
        put( DESCRIPTION, description );
    }

    @Override
    public void clear() {
        // Keys are read before clearing so the event can name them. An empty configuration fires
        // nothing, and a failed clear is only logged and fires nothing.
        String[] keys = keys();
        if( keys.length == 0 ) {
            return;
        }
        try {
            prefs.clear();
        } catch( BackingStoreException e ) {
            LogManager.getConfigLogger().error( e );
            return;
        }
        List<String> removed = new ArrayList<>();
        Collections.addAll( removed, keys );
        fireModification( removed );
    }

    @Override
    public boolean isEmpty() {
        return keys().length == 0;
    }

    @Override
    public void flush() throws BackingStoreException {
        prefs.flush();
    }

    /**
     * Reloads the values from the backing store, so that changes of other processes become visible.
     *
     * @throws BackingStoreException if the backing store can not be accessed
     */
    public void syncWithBackingStore() throws BackingStoreException {
        prefs.sync();
    }

    /**
     * Returns true if the other configuration has the same scope, name and values. The description is ignored.
     */
    @Override
    public boolean equals( Object other ) {
        if( this == other ) {
            return true;
        }
        if( !(other instanceof Configuration) ) {
            return false;
        }
        Configuration config = (Configuration)other;
        // Values are compared through getProperties of both sides, so system property overrides
        // play no part.
        return scope == config.getScope() && name.equals( config.getName() ) && values( this ).equals( values( config ) );
    }

    @Override
    public int hashCode() {
        // Only scope and name are hashed; equal configurations always share both, which keeps this
        // consistent with equals.
        return 31 * scope + name.hashCode();
    }

    /**
     * Orders the configurations by scope and name.
     */
    @Override
    public int compareTo( Object other ) {
        // An argument that is not a Configuration throws ClassCastException.
        Configuration config = (Configuration)other;
        int diff = Integer.compare( scope, config.getScope() );
        return diff != 0 ? diff : name.compareTo( config.getName() );
    }

    /**
     * Renders the configuration as scope and name, e.g. <code>User/Default</code>.
     */
    @Override
    public String toString() {
        return ConfigurationManager.getScopeName( scope ) + "/" + name;
    }

    /**
     * @return the keys of the stored values, none if the configuration was deleted
     */
    private String[] keys() {
        try {
            return prefs.keys();
        } catch( IllegalStateException e ) {
            // the node of the configuration was removed
            return new String[0];
        } catch( BackingStoreException e ) {
            // A read failure is logged and treated as having no keys, so isEmpty returns true and
            // clear does nothing.
            LogManager.getConfigLogger().error( e );
            return new String[0];
        }
    }

    /**
     * @param config a configuration
     * @return the values of the configuration without its description
     */
    private static Properties values( Configuration config ) {
        Properties props = config.getProperties();
        props.remove( DESCRIPTION );
        return props;
    }

    /**
     * Reports changed keys to the listeners of the configuration manager.
     *
     * @param keys the changed keys
     */
    private void fireModification( List<String> keys ) {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // Listeners are only told when the manager is a ConfigurationManagerImplBase; with any
        // other manager changes are written without an event.
        if( manager instanceof ConfigurationManagerImplBase ) {
            ((ConfigurationManagerImplBase)manager).fireConfigurationModificationEvent( this, keys );
        }
    }
}
