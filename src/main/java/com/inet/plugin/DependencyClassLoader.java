package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The class loader of a plugin from a zip. It loads the classes of the plugin's archives; the classes of the packages
 * that the plugin's dependencies provide are loaded by the class loaders of these plugins first.
 */
@InternalApi
public class DependencyClassLoader extends URLClassLoader
{
    private final String pluginId;

    /**
     * Concurrent because classes can be loaded on several threads while dependencies are still
     * added.
     */
    private final Map<String, ClassLoader> dependencies = new ConcurrentHashMap<>();

    /**
     * Create the class loader of a plugin.
     *
     * @param pluginId the id of the plugin
     * @param urls the archives of the plugin
     * @param parent the class loader of the server
     */
    public DependencyClassLoader( @Nonnull String pluginId, @Nonnull URL[] urls, ClassLoader parent )
    {
        super( urls, parent );
        this.pluginId = pluginId;
    }

    /**
     * Get the id of the plugin this class loader belongs to.
     *
     * @return the plugin id
     */
    @Nonnull
    public String getPluginId()
    {
        return pluginId;
    }

    /**
     * Load the classes of a package and its sub packages with the class loader of the plugin that provides it.
     *
     * @param packageName the package name
     * @param loader the class loader of the providing plugin
     */
    public void addDependency( @Nonnull String packageName, @Nonnull ClassLoader loader )
    {
        // Trimmed so that spaces around the name still match in loadClass. A second call for the
        // same package replaces the earlier loader.
        dependencies.put( packageName.trim(), loader );
    }

    /**
     * Ask the class loader of the providing plugin first, then load as a {@link URLClassLoader}.
     * {@inheritDoc}
     */
    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
        // Walks the package prefixes from the innermost outward, for "a.b.C" first "a.b", then
        // "a", so a dependency on a package also covers its sub packages and the longest
        // registered prefix wins. dot > 0 stops before the default package; an empty map skips the
        // walk.
        for( int dot = name.lastIndexOf( '.' ); dot > 0 && !dependencies.isEmpty(); dot = name.lastIndexOf( '.', dot - 1 ) )
        {
            ClassLoader provider = dependencies.get( name.substring( 0, dot ) );
            if( provider != null )
            {
                try
                {
                    return provider.loadClass( name );
                }
                catch( ClassNotFoundException e )
                {
                    // The walk is not continued with shorter prefixes; the class is then searched
                    // in this plugin's archives and the parent.
                    break; // the package is also part of this plugin
                }
            }
        }
        return super.loadClass( name, resolve );
    }

    @Override
    public String toString()
    {
        return "DependencyClassLoader[" + pluginId + ']';
    }
}
