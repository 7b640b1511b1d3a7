package com.inet.plugin;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for extensions that can be added and removed while the server runs. The extensions of an extension point
 * are the ones registered by the plugins at the {@link ServerPluginManager} plus the dynamic ones registered here.
 * Extension points with dynamic extensions must be read with {@link #get(Class)}; listeners are told about every
 * change.
 */
@PublicApi
public class DynamicExtensionManager
{
    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final ConcurrentHashMap<Class<?>, List<Object>> dynamicExtensions = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Class<?>, List<DynamicExtensionListener<?>>> listeners = new ConcurrentHashMap<>();

    /**
     * Volatile so that register and unregister on other threads see the end of init and start
     * firing.
     */
    private volatile boolean initialized;

    private DynamicExtensionManager()
    {
        // singleton
    }

    /**
     * Get the singleton instance.
     *
     * @return the instance
     */
    @Nonnull
    public static DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Get all extensions of the extension point: the ones registered by the plugins followed by the dynamic ones.
     * Only allowed after the plugins were registered.
     *
     * @param extensionPoint the extension point
     * @param <T> the type of the extension point
     * @return a new modifiable list of the extensions
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> extensionPoint )
    {
        // The addAll below needs this list to be a new modifiable one.
        List<T> result = ServerPluginManager.getInstance().getExtensions( extensionPoint );
        List<T> dynamic = getDynamicExtensions( extensionPoint );
        if( dynamic != null )
        {
            result.addAll( dynamic );
        }
        return result;
    }

    /**
     * Get only the dynamic extensions of the extension point.
     *
     * @param extensionPoint the extension point
     * @param <T> the type of the extension point
     * @return a new list of the dynamic extensions, null if there are none
     */
    @Nullable
    @SuppressWarnings( "unchecked" )
    public <T> List<T> getDynamicExtensions( @Nonnull Class<T> extensionPoint )
    {
        List<Object> list = dynamicExtensions.get( extensionPoint );
        // An empty list, for example after the last unregister, reads as null like one that never
        // existed, so callers handle only one case.
        if( list == null || list.isEmpty() )
        {
            return null;
        }
        // Returns a copy, so the caller cannot change the registered extensions. The cast holds
        // because register only adds instances of T under the key Class<T>.
        return new ArrayList<>( (List<T>)list );
    }

    /**
     * Add a dynamic extension. The listeners of the extension point are told.
     *
     * @param extensionPoint the extension point
     * @param extension the extension
     * @param <T> the type of the extension point
     */
    public <T> void register( @Nonnull Class<T> extensionPoint, @Nonnull T extension )
    {
        // CopyOnWriteArrayList lets get and fireValuesChanged iterate while other threads
        // register. The same extension registered twice is listed twice, and each unregister
        // removes one occurrence.
        dynamicExtensions.computeIfAbsent( extensionPoint, key -> new CopyOnWriteArrayList<>() ).add( extension );
        fireValuesChanged( extensionPoint );
    }

    /**
     * Remove a dynamic extension. The listeners of the extension point are told if it was registered.
     *
     * @param extensionPoint the extension point
     * @param extension the extension
     * @param <T> the type of the extension point
     */
    public <T> void unregister( @Nonnull Class<T> extensionPoint, @Nonnull T extension )
    {
        List<Object> list = dynamicExtensions.get( extensionPoint );
        // remove compares with equals; listeners are only told if an entry was really removed.
        if( list != null && list.remove( extension ) )
        {
            fireValuesChanged( extensionPoint );
        }
    }

    /**
     * Register a listener for the changes of the extensions of an extension point. Listeners that are registered
     * before the plugins are initialized are called once when the extensions of the plugins are known.
     *
     * @param extensionPoint the extension point
     * @param listener the listener
     * @param <T> the type of the extension point
     */
    public <T> void registerListener( @Nonnull Class<T> extensionPoint, @Nonnull DynamicExtensionListener<T> listener )
    {
        // Registering does not call the listener; after init it first hears of the next change.
        // The same listener added twice is called twice.
        listeners.computeIfAbsent( extensionPoint, key -> new CopyOnWriteArrayList<>() ).add( listener );
    }

    /**
     * Called by the {@link ServerPluginManager} when all extensions of the plugins are registered. Tells all
     * listeners the current extensions.
     */
    void init()
    {
        // Set before the loop, so changes made while the listeners are told are fired too.
        initialized = true;
        for( Class<?> extensionPoint : listeners.keySet() )
        {
            fireValuesChanged( extensionPoint );
        }
    }

    /**
     * Tell the listeners of the extension point the current extensions. Before {@link #init()} the extensions of the
     * plugins are not known yet and nothing is told.
     *
     * @param extensionPoint the changed extension point
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private <T> void fireValuesChanged( @Nonnull Class<T> extensionPoint )
    {
        List<DynamicExtensionListener<?>> list = listeners.get( extensionPoint );
        // Before init the extensions of the plugins are not known, so no partial list is told.
        if( !initialized || list == null )
        {
            return;
        }
        // The list is built once per change; each listener gets its own copy below, so one
        // listener changing its list does not affect the next.
        List<T> values = get( extensionPoint );
        for( DynamicExtensionListener listener : list )
        {
            try
            {
                listener.valuesChanged( new ArrayList<>( values ) );
            }
            catch( Throwable t )
            {
                // Throwable is caught so that a failing listener neither skips the remaining ones
                // nor makes register or unregister fail.
                LogManager.getConfigLogger().error( t );
            }
        }
    }
}
