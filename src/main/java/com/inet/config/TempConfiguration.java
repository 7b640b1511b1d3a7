package com.inet.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration of the scope {@link Configuration#SCOPE_TEMP} that keeps its values only in memory.
 */
public class TempConfiguration extends PreferencesConfiguration {

    /**
     * Create an empty temporary configuration.
     *
     * @param name the name of the configuration
     */
    public TempConfiguration( @Nonnull String name ) {
        // Each instance gets its own map, so values are not shared between instances and are lost
        // when the process ends.
        super( new MemoryAccessor(), SCOPE_TEMP, name );
    }

    /**
     * Keeps the values in a map.
     */
    private static class MemoryAccessor implements PreferencesAccessor {

        /**
         * ConcurrentHashMap allows no null keys or values, which is why put turns a null value
         * into a removal.
         */
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        @Nullable
        public String get( String key ) {
            return values.get( key );
        }

        @Override
        public void put( String key, @Nullable String value ) {
            if( value == null ) {
                values.remove( key );
            } else {
                values.put( key, value );
            }
        }

        @Override
        public String[] keys() {
            // Returns a copy of the current keys; later changes do not alter the array.
            return values.keySet().toArray( new String[0] );
        }

        @Override
        public void clear() {
            values.clear();
        }

        @Override
        public void flush() {
            // the values are only kept in memory, there is no storage to write
        }

        @Override
        public void sync() {
            // the values are only kept in memory, there is no storage to read
        }
    }
}
