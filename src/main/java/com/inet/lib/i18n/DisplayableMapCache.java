package com.inet.lib.i18n;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Caches the maps from keys to display names of {@link DisplayableKey} values. A map is built once for each owner
 * and locale of the thread ({@link ClientLocale#getThreadLocale()}) and built again when the owner reports another
 * modification count of its values.
 */
@InternalApi
public class DisplayableMapCache {

    /** The cached maps: owner to locale to map. Owners that are no longer used fall out. */
    private static final Map<Object, Map<Locale, Entry>> CACHE = new WeakHashMap<>();

    /**
     * No instances.
     */
    private DisplayableMapCache() {
    }

    /**
     * Returns the map from the keys of the values to their display names in the locale of the current thread.
     * @param values the values
     * @param owner the owner of the values, the map is cached for it
     * @param modificationCount the owner's count of changes to the values; another count than at the last call
     *            builds the map again
     * @return the unmodifiable map from key to display name
     */
    @Nonnull
    public static Map<String, String> getMap( @Nonnull Collection<? extends DisplayableKey<String>> values, @Nonnull Object owner, long modificationCount ) {
        // The locale is part of the cache key, so each thread locale gets its own map for the same
        // owner.
        Locale locale = ClientLocale.getThreadLocale();
        // WeakHashMap is not thread-safe, so every access to CACHE holds its lock.
        synchronized( CACHE ) {
            Entry entry = CACHE.computeIfAbsent( owner, o -> new HashMap<>() ).get( locale );
            // Any count other than the cached one rebuilds the map, whether it is higher or lower.
            if( entry != null && entry.modificationCount == modificationCount ) {
                return entry.map;
            }
        }
        // Display names are built outside the lock. Two threads may build the same map, and the
        // last put wins. With duplicate keys, the later value overwrites the earlier one.
        HashMap<String, String> map = new HashMap<>();
        for( DisplayableKey<String> value : values ) {
            map.put( value.getKey(), value.getDisplayName() );
        }
        Entry entry = new Entry( modificationCount, Collections.unmodifiableMap( map ) );
        synchronized( CACHE ) {
            CACHE.computeIfAbsent( owner, o -> new HashMap<>() ).put( locale, entry );
        }
        return entry.map;
    }

    /**
     * A cached map with the modification count it was built for.
     */
    private static class Entry {

        private final long modificationCount;

        private final Map<String, String> map;

        /**
         * Creates an entry.
         * @param modificationCount the modification count
         * @param map the map
         */
        Entry( long modificationCount, Map<String, String> map ) {
            this.modificationCount = modificationCount;
            this.map = map;
        }
    }
}
