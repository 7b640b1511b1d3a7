package com.inet.config;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;

/**
 * Stores the values of a configuration in a preferences node. Values that are longer than
 * {@link Preferences#MAX_VALUE_LENGTH} are split into parts, because the preferences can not hold them at once.
 */
public class PreferencesAccessorImpl implements PreferencesAccessor {

    /**
     * Starts the value of a split key (followed by the number of parts) and separates the key from the part number in
     * the keys of the parts.
     */
    private static final char PART = '\u0001';

    private final Preferences prefs;

    /**
     * Create an accessor.
     *
     * @param prefs the node of the configuration
     */
    public PreferencesAccessorImpl( Preferences prefs ) {
        this.prefs = prefs;
    }

    @Override
    @Nullable
    public String get( String key ) {
        String value = prefs.get( key, null );
        int parts = partCount( value );
        if( parts == 0 ) {
            return value;
        }
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < parts; i++ ) {
            builder.append( prefs.get( key + PART + i, "" ) );
        }
        return builder.toString();
    }

    @Override
    public void put( String key, @Nullable String value ) {
        int oldParts = partCount( prefs.get( key, null ) );
        for( int i = 0; i < oldParts; i++ ) {
            prefs.remove( key + PART + i );
        }
        if( value == null ) {
            prefs.remove( key );
        } else if( value.length() <= Preferences.MAX_VALUE_LENGTH && (value.isEmpty() || value.charAt( 0 ) != PART) ) {
            prefs.put( key, value );
        } else {
            int max = Preferences.MAX_VALUE_LENGTH;
            int parts = (value.length() + max - 1) / max;
            for( int i = 0; i < parts; i++ ) {
                prefs.put( key + PART + i, value.substring( i * max, Math.min( value.length(), (i + 1) * max ) ) );
            }
            prefs.put( key, PART + Integer.toString( parts ) );
        }
    }

    @Override
    public String[] keys() throws BackingStoreException {
        List<String> keys = new ArrayList<>();
        for( String key : prefs.keys() ) {
            if( key.indexOf( PART ) < 0 ) {
                keys.add( key );
            }
        }
        return keys.toArray( new String[keys.size()] );
    }

    @Override
    public void clear() throws BackingStoreException {
        prefs.clear();
    }

    @Override
    public void flush() throws BackingStoreException {
        prefs.flush();
    }

    @Override
    public void sync() throws BackingStoreException {
        prefs.sync();
    }

    /**
     * @param value a stored value
     * @return the number of parts if the value marks a split value, else 0
     */
    private static int partCount( @Nullable String value ) {
        if( value == null || value.length() < 2 || value.charAt( 0 ) != PART ) {
            return 0;
        }
        return Integer.parseInt( value.substring( 1 ) );
    }
}
