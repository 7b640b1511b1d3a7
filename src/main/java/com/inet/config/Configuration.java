package com.inet.config;

import com.inet.annotations.PublicApi;

import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;

/**
 * A Configuration is used to describe the settings of the report server.
 * 
 * @see ConfigurationManager
 */
@PublicApi
public interface Configuration extends Comparable
{
    /**
     * A constant which represents visibility on a per system basis.
     * 
     * @see #getScope()
     */
    int SCOPE_SYSTEM = 1;

    /**
     * A constant which represents visibility on a per user basis.
     * 
     * @see #getScope()
     */
    int SCOPE_USER = 2;

    /**
     * A constant which represents a configuration is for temporary use only and cannot be saved. The option to save it
     * will be provided by the user interface, to ask if it should be saved. Once saved, the scope will change to
     * SCOPE_USER.
     * 
     * @see #getScope()
     */
    int SCOPE_TEMP = 4;

    /**
     * <p>
     * This is the default name for temporary configuration instances which need not be cached on drive.
     * </p>
     *
     * @see #getName()
     */
    String NAME_TEMP = "<temp copy>";

    /**
     * <p>
     * Returns a human readable name of the specific configuration instance.
     * </p>
     *
     * @return the name
     */
    String getName();

    /**
     * <p>
     * Returns a constant which describes if the configuration is active on per user or per system basis. The system
     * scope (SCOPE_SYSTEM) defines that the configuration component should be visible for every user of the operating
     * system. By default this is only allowed for administrative users. The user scope (SCOPE_USER) describes that the
     * configuration component should be only visible for the currently logged user of the operating system.
     * </p>
     *
     * @return the scope
     */
    int getScope();

    /**
     * Returns the value for a given key.
     * <p>
     * The behavior depends on the implementation of this interface.
     * </p>
     * 
     * @param key the key
     * @return the value
     */
    String get( String key );

    /**
     * Returns the value for a given key.
     * <p>
     * The behavior depends on the implementation of this interface.
     * </p>
     * 
     * @param key the key
     * @param defaultValue the default value to return if this key was not found
     * @return the value
     */
    String get( String key, String defaultValue );

    /**
     * Returns the value for a given key.
     * <p>
     * The behavior depends on the implementation of this interface.
     * </p>
     * 
     * @param key the key
     * @return the value
     */
    default String get( ConfigKey key )
    {
        // Falls back to the key's own default when the configuration has no entry for it. This is
        // the same lookup ConfigValue uses before converting.
        return get( key.getKey(), key.getDefault() );
    }

    /**
     * Returns the value for a given key converted to the the type by the
     * {@link ConfigKey#convert(String)} method.
     * 
     * @param <T> the return type
     * @param key the key
     * @return the value converted to the correct type
     * @throws IllegalArgumentException if the value could not be parsed
     */
    default <T> T getValue( ConfigKey key )
    {
        // Unlike get(ConfigKey), this passes no default. For a missing key, convert receives
        // whatever get(String) returns for that key, which may differ from the key's default, and
        // may throw IllegalArgumentException.
        return key.convert( get( key.getKey() ) );
    }

    /**
     * Sets the value of the given key for this configuration.
     * 
     * @param key the key
     * @param value the value
     */
    void put( String key, String value );

    /**
     * Sets the value of the given key for this configuration.
     * 
     * @param key the key
     * @param value the value
     */
    default void put( @Nonnull ConfigKey key, String value )
    {
        // Stores under the key's string name only. The key's default and converter play no part in
        // writing.
        put( key.getKey(), value );
    }

    /**
     * Returns the properties of the configuration.
     * 
     * @return the properties
     */
    Properties getProperties();

    /**
     * <p>
     * Renders the configuration into a text.
     * </p>
     *
     * @see java.lang.Object#toString()
     */
    @Override
    String toString();

    /**
     * Puts all of the elements from the specified Map into this {@link Configuration}.
     * 
     * @param m the map to transform to a configuration
     * @throws ClassCastException when the keys in the map are not Strings or when the `m' null, an invalid key or value,
     *             and it can't (completely) overwrite the existing Config
     */
    void putAll( Map m );

    /**
     * Puts all of the elements from the specified Map into this {@link Configuration}.
     * 
     * @param m the map to transform to a configuration
     * @param clearExisting if the current configuration should be cleared
     * @throws ClassCastException when the keys in the map are not Strings or when the `m' null, an invalid key or value,
     *             and it can't (completely) overwrite the existing Config
     * @deprecated use {@link #putAll(Map)} with {@link #clear()}
     */
    @Deprecated
    void putAll( Map m, boolean clearExisting );

    /**
     * Returns the description of this configuration.
     * 
     * @return the description
     */
    String getDescription();

    /**
     * Sets the description.
     * 
     * @param description the description
     */
    void setDescription( String description );

    /**
     * Returns true if this Config object is hold the same values as the other object.  Decription and locale of the other
     * configuration will be ignored.
     *
     * @param other object that is compared with this configuration
     * @return true if this Config object is hold the same values as the other object.  Decription and locale of the
     *         other configuration will be ignored.
     */
    @Override
    boolean equals( Object other );

    /**
     * See {@link Comparable#compareTo(Object)}
     *
     * @see java.lang.Comparable#compareTo(Object)
     * @param other the compared object
     * @return the result of comparison
     */
    @Override
    int compareTo( Object other );

    /**
     * Removes all save elements of this config.
     */
    void clear();

    /**
     * @return true if this configuration is empty
     */
    boolean isEmpty();
    
    /**
     * Flush the configuration to the backend storage.
     * @throws BackingStoreException if the backend storage fails
     */
    void flush() throws BackingStoreException;
}
