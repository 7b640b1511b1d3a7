package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.WeakHashMap;

/**
 * Factory for objects to use as {@link Object#wait()}/{@link Object#notify()} monitors. It uses a cache that keeps a
 * weak reference to the key of the returned monitor so that the monitor can be reused as long as the key is still in
 * use in some other place. This allows parts of the system to declare monitors on the fly that will not be held onto
 * indefinitely and so prevent removal of unused resources.
 */
@InternalApi
public class MonitorFactory
{

    // use weakmap so monitor can removed if its key is not used anymore
    private static final WeakHashMap<Object, Object> monitors = new WeakHashMap<Object, Object>();

    /**
     * Get a monitor object to use for the specified key.<br>
     * <br>
     * This could be the same as any monitor previously returned as long as the key is still in scope in some other place.
     *
     * @param key not null
     * @return monitor new monitor or reused monitor whose key is still in scope
     */
    public static Object get( Object key )
    {
        // WeakHashMap is not thread-safe, so every lookup and insert holds the map's lock. Two
        // threads asking for equal keys then always get the same monitor.
        synchronized( monitors )
        {
            Object monitor = monitors.get( key );
            if( monitor == null )
            {
                // The monitor must not refer to its key. Otherwise the value would keep the weak
                // key reachable and the entry would never be cleared. A plain Object holds no such
                // reference.
                monitor = new Object();
                monitors.put( key, monitor );
            }
            return monitor;
        }
    }
}
