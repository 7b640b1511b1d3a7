package com.inet.plugin.client;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Plugin description meant to be sent as JSON. Each extension travels as a class name plus its own
 * JSON text, so it can be rebuilt later with the class loader of the reading thread.
 */
@JsonData
public class ClientPlugin {

    /**
     * Carries one extension in serialized form and rebuilds the extension object on first access.
     */
    @JsonData
    public static class ExtensionContainer {

        /**
         * Class name of the extension
         */
        private String className;

        /**
         * Json representation of the extension
         */
        private String extensionAsJson;

        /**
         * transient cache of the extension
         */
        private transient AbstractExtension extension;

        /**
         * Create ExtensionContainer for the JSON deserialization
         */
        private ExtensionContainer()
        {
        }

        /**
         * Create a new extension containter
         *
         * @param extension
         */
        public ExtensionContainer( AbstractExtension extension )
        {
            // The concrete class name is stored because the JSON text alone does not say which
            // class to rebuild.
            this.className = extension.getClass().getName();
            extensionAsJson = new Json().toJson( extension );
        }

        /**
         * Get the extension
         *
         * @return the extension
         */
        public synchronized AbstractExtension getExtension()
        {
            // Synchronized lazy rebuild, so concurrent callers deserialize the extension only once
            // and share one instance.
            if( extension == null )
            {
                try
                {
                    // Resolved through the context class loader of the calling thread, which must
                    // be able to see the plugin classes.
                    final Class<?> clazz = Class.forName( className, true, Thread.currentThread().getContextClassLoader() );
                    extension = (AbstractExtension)new Json().fromJson( extensionAsJson, clazz );
                    // The JSON is dropped only after a successful rebuild. If the class is not
                    // found, the JSON stays, null is returned and the next call tries again.
                    extensionAsJson = null;
                }
                catch( ClassNotFoundException e )
                {
                    // ignore
                }
            }
            return extension;
        }
    }

    /**
     * ID of the plugin
     */
    private String id;

    /**
     * Base package of the plugin
     */
    private String basePackage;

    /**
     * Name of the jar file
     */
    private String jarFile;

    /**
     * List of ExtensionContainers
     */
    private ArrayList<ExtensionContainer> extensions;

    /**
     * Create ClientPlugin for the JSON deserialization
     */
    private ClientPlugin()
    {
    }

    /**
     * Create a new ClientPlugin to send it as JSON
     *
     * @param id of the plugin
     * @param basePackage of the plugin
     * @param jarFile Name of the jar file
     * @param extensions list of extensions
     */
    public ClientPlugin( String id, String basePackage, String jarFile, ArrayList<AbstractExtension> extensions )
    {
        this.id = id;
        this.basePackage = basePackage;
        this.jarFile = jarFile;
        // Never null after this constructor; a null argument gives an empty list. A deserialized
        // instance may still hold null, which getExtensions handles.
        this.extensions = new ArrayList<ClientPlugin.ExtensionContainer>();
        if( extensions != null )
        {
            for( AbstractExtension ae : extensions )
            {
                this.extensions.add( new ExtensionContainer( ae ) );
            }
        }
    }

    /**
     * @return the id
     */
    public String getID()
    {
        return id;
    }

    /**
     * @return the basePackage
     */
    public String getBasePackage()
    {
        return basePackage;
    }

    /**
     * @return Name of the jar file
     */
    public String getJarFile()
    {
        return jarFile;
    }

    /**
     * @return the extensions
     */
    public ArrayList<ExtensionContainer> getExtensions()
    {
        // A new list on every call, so callers cannot change the plugin's own list. The containers
        // inside are shared, not copied.
        ArrayList<ExtensionContainer> list = new ArrayList<ClientPlugin.ExtensionContainer>();
        if( extensions != null )
        {
            for( ExtensionContainer ae : extensions )
            {
                list.add( ae );
            }
        }
        return list;
    }
}
