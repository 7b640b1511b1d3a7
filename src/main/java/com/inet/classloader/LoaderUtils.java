package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.classloader.jnlp.BaseUpdateableClassLoader;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.DotNetUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Facade to helper classes for class loading.
 * 
 */
@InternalApi
public class LoaderUtils
{

    /**
     * The ResourceBundle.Control for accessing the locales. No fallback to other locales is done.
     */
    public static final ResourceBundle.Control CONTROL = new ResourceBundle.Control()
    {

        @Override
        public Locale getFallbackLocale( String baseName, Locale locale )
        {
            // Returning null stops the search for other locales. Only the requested locale and the
            // base bundle are candidates.
            return null;
        }

        @Override
        public long getTimeToLive( String baseName, Locale locale )
        {
            // cache the locales for a longer time in release versions for better performance
            // but in debug version it is better to reload the locale on every request
            return DebugUtils.DEBUG ? 5000L : super.getTimeToLive( baseName, locale );
        }

    };

    /**
     * Set once in the static initializer. If a SecurityException occurs, it stays the class's own
     * loader.
     */
    private static ClassLoader classLoader;

    /**
     * cache for property bundles
     */
    private static final Map<String, Set<String>> loadedBundles = new ConcurrentHashMap<String, Set<String>>();

    /*
     * Initialization of the static value classLoader as a classloader which also
     * supports a dynamic adding of libraries (i.e. a updateable classloader).
     */
    static {
        classLoader = LoaderUtils.class.getClassLoader();

        Logger configLogger = LogManager.getConfigLogger();
        try {
            // An updateable parent is wrapped directly. Any other loader is first wrapped in a
            // UrlUpdateableClassLoader.
            if (classLoader instanceof BaseUpdateableClassLoader) {
                // parent classloader is already updateable
                if (configLogger.isDebug()) {
                    configLogger.debug(
                        "Use parent classloader as updatable: " + classLoader.getClass().getName()
                    );
                }
                classLoader =
                    new UpdateableClassLoaderImpl( (BaseUpdateableClassLoader)classLoader );
            } else {
                if (configLogger.isDebug()) {
                    configLogger.debug( "Parent classloader is " + classLoader + ". "
                        + "Use URLUpdateableClassLoader." );
                }
                classLoader =
                    new UpdateableClassLoaderImpl( new UrlUpdateableClassLoader( classLoader ) );
            }
        } catch (SecurityException e) {
            if (configLogger.isWarning()) {
                configLogger.warn("[UpdateableClassLoader] no UpdateableClassLoader available");
                configLogger.warn(e);
            }
        }

        initLibraries(); // load the libraries before the JDBC drivers are searched

        // Drivers are searched in the updateable loader, so jars from the lib directories are
        // found. A failing provider is skipped so that class initialization does not fail.
        Iterator<Driver> drivers = ServiceLoader.load( Driver.class, classLoader ).iterator();
        while( drivers.hasNext() ) {
            try {
                Driver driver = drivers.next();
                DriverManager.registerDriver( new ForwardingDriver( driver ) );
            } catch( Throwable t ) {
                // ignore
            }

        }
    }

    /**
     * Gets the updateable classloader used by the server.
     * 
     * @return updateable classloader
    */
    public static ClassLoader getUpdateableClassLoader()
    {
        return classLoader;
    }

    /**
     * Loads a class in server classloader, the classloader in which the caller is called, the classloader of the
     * context thread or the classloaders of the loaded plugins.
     * 
     * @param name the full class name
     * @param caller object that indicate the core loader, may to be null
     * @return class itself
     * @throws ClassNotFoundException if class not found
     */
    public static Class<?> classForName( String name, @Nullable Object caller ) throws ClassNotFoundException
    {
        // The search order is the server loader, then the caller's loader, then the context
        // loader, then each loaded plugin. A loader equal to one already tried is skipped. The
        // error thrown is the last one from the first three loaders.
        ClassLoader server = getUpdateableClassLoader();
        try {
            return loadClassFrom( name, server );
        } catch( ClassNotFoundException e ) {
            ClassNotFoundException lastError = e;
            ClassLoader caller2 = null;
            if( caller != null ){
                caller2 = classLoaderOf( caller );
                if( server != caller2 ){
                    try {
                        return loadClassFrom( name, caller2 );
                    } catch( ClassNotFoundException e2 ) {
                        lastError = e2;
                    }
                }
            }
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if( server != context && caller2 != context ){
                try {
                    return loadClassFrom( name, context );
                } catch( ClassNotFoundException e2 ) {
                    lastError = e2;
                }
            }
            // check plugins
            ServerPluginManager pm = ServerPluginManager.getInstance();
            // The first plugin whose loader finds the class wins. Plugin errors are ignored.
            for (String pluginId : pm.getLoadedPlugins()) {
                try {
                    return loadClassFrom( name, pm.getPluginDescription( pluginId ).getClassLoader() );
                } catch( Throwable e2 ) {
                    // go on
                }
            }
            throw lastError;
        }
    }
    
    /**
     * Get the classloader of the object. If the caller is an Class<?> than the first try is its classloader, if it is a
     * classloader it tries the caller as its classloader itself, otherwise it use its classloader.
     * 
     * @param caller an Class object or an ClassLoader object or any other object
     * @return the classloader of the caller, maybe null
     */
    private static ClassLoader classLoaderOf( @Nonnull Object caller )
    {
        // Comparing getClass() with Class.class detects a Class instance. Its loader may be null
        // for bootstrap classes.
        if (caller.getClass() == Class.class) {
            // check classloader of class
            return ((Class<?>)caller).getClassLoader();
        } else if (caller instanceof ClassLoader) {
            // check classloader itself
            return (ClassLoader)caller;
        } else {
            // check classloader of class object
            return caller.getClass().getClassLoader();
        }
    }

    /**
     * Gets resources for a name in server classloader, the classloader in which the caller is called or the classloader
     * of the context thread.
     * 
     * @param name of resources
     * @param caller object that indicate the core loader, may to be null
     * @return resources itself
     * @throws IOException read errors
     */
    public static Enumeration<URL> getResources( String name, @Nullable Object caller ) throws IOException
    {
        // The set merges duplicate URLs from loaders that share parents. The returned order is not
        // the order of the loaders.
        Set<URL> resources = new HashSet<>();

        ClassLoader server = getUpdateableClassLoader();
        for (Enumeration<URL> res = server.getResources( name ); res.hasMoreElements();) {
            resources.add( res.nextElement() );
        }
        ClassLoader caller2 = null;
        if( caller != null ){
            caller2 = classLoaderOf( caller );
            if( server != caller2 ){
                for (Enumeration<URL> res = caller2.getResources( name ); res.hasMoreElements();) {
                    resources.add( res.nextElement() );
                }
            }
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if( server != context && caller2 != context ){
            for (Enumeration<URL> res = context.getResources( name ); res.hasMoreElements();) {
                resources.add( res.nextElement() );
            }
        }
        return Collections.enumeration( resources );
    }

    /**
     * Gets a resource for a name in server classloader, the classloader in which the caller is called or the
     * classloader of the context thread.
     * 
     * @param name of resources
     * @param caller object that indicate the core loader, may to be null
     * @return resources itself
     */
    public static URL getResource( String name, @Nullable Object caller )
    {
        // Returns the first hit, in the same loader order as classForName. Returns null if no
        // loader has the resource.
        ClassLoader server = getUpdateableClassLoader();
        URL resource = server.getResource( name );
        if (resource != null) {
            return resource;
        }
        ClassLoader caller2 = null;
        if( caller != null ){
            caller2 = classLoaderOf( caller );
            if( server != caller2 ){
                resource = caller2.getResource( name );
                if (resource != null) {
                    return resource;
                }
            }
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if( server != context && caller2 != context ){
            return context.getResource( name );
        }
        return null;
    }

    /**
     * Use the same behavior as {@link ResourceBundle#getBundle(String, Locale)}. No parent classloader is searched. The
     * current classloader is search first, so the server properties overwrite the properties of the child classloader
     * (for example a plugin). If nothing is found in current classloader the caller ClassLoader is search. If callers
     * classloader is null the classloader of the context is search.
     * 
     * @param resourceBundleName the base name of the resource bundle, a fully qualified class name
     * @param locale the locale for which a resource bundle is desired
     * @param caller the caller class, that might partitipate in plugin
     * @return a resource bundle for the given base name and locale
     * @throws MissingResourceException if no resource bundle for the specified base name can be found
     */
    public static ResourceBundle getBundle( String resourceBundleName, Locale locale, @Nullable Object caller ) throws MissingResourceException
    {
        // search in the current classloader
        ClassLoader server = getUpdateableClassLoader();
        try {
            return ResourceBundle.getBundle( resourceBundleName, locale, server, CONTROL );
        } catch( MissingResourceException e ) {
            MissingResourceException lastError = e;
            ClassLoader caller2 = null;
            if( caller != null ){
                // search in the classloader of the caller
                caller2 = classLoaderOf( caller );
                // Registered whenever the server lookup failed, even when the caller's loader is
                // the server loader.
                registerBundle( caller2, resourceBundleName );
                if( server != caller2 ){
                    try {
                        return ResourceBundle.getBundle( resourceBundleName, locale, caller2, CONTROL );
                    } catch( MissingResourceException e2 ) {
                        lastError = e2;
                    }
                }
            }

            // A miss in the context loader throws its own exception, not lastError.
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if( server != context && caller2 != context ){
                // search in the classloader of context thread
                return ResourceBundle.getBundle( resourceBundleName, locale, context, CONTROL );
            }
            throw lastError;
        }

    }
    
    /**
     * register bundle loader by plugin names
     * @param loader the bundle loader 
     * @param bundle the bundle name
     */
    private static void registerBundle( @Nonnull ClassLoader loader, String bundle)
    {
        // Only loaders of exactly this class are recorded, not subclasses.
        if( loader.getClass() == DependencyClassLoader.class ){
            String pluginId = ((DependencyClassLoader)loader).getPluginId();
            Set<String> bundles = loadedBundles.get( pluginId );
            if( bundles == null ){
                bundles = ConcurrentHashMap.newKeySet();
                loadedBundles.put( pluginId, bundles );
            }
            bundles.add( bundle );
        }
    }

    /**
     * access cached property bundles
     * @return map of properties per plugin ids
     */
    public static Map<String, Set<String>> getLoadedBundles()
    {
        // Returns the live map, which later lookups keep changing.
        return loadedBundles;
    }

    private static Class<?> loadClassFrom( String name, ClassLoader classLoader ) throws ClassNotFoundException
    {
        try {
            // The name is trimmed, and the class is initialized, which runs its static
            // initializers.
            return Class.forName( name.trim(), true, classLoader );
        } catch( ClassNotFoundException e ) {
            // On .NET the lookup is retried with the "cli." prefix. If that fails too, the first
            // exception is thrown.
            if( DotNetUtils.isDotNet() ) {
                try {
                    return Class.forName( "cli." + name.trim(), true, classLoader );
                } catch( ClassNotFoundException e2 ) {
                    // nothing
                }
            }
            throw e;
        }
    }

    /**
     * Adds the libraries of the given directories to the updateable classloader.
     *
     * @param libDirectories the libraries to load
     */
    private static void loadLibraries( String libDirectories )
    {
        // Nothing is loaded when the system property inetuninstall is "true".
        if( classLoader instanceof UpdateableClassLoader 
            &&!"true".equals( System.getProperty( "inetuninstall" ) ) ){
            List<URL> libs = getLibDirectoryJars( libDirectories );
            for( URL url : libs ){
                if( classLoader instanceof UpdateableClassLoader ){
                    ((UpdateableClassLoader)classLoader).addUrl( url );
                } else {
                    Logger configLogger = LogManager.getConfigLogger();
                    if( configLogger.isDebug() ){
                        configLogger.debug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                            + url.toString() + " to the classpath" );
                    }
                }
            }
            // Listeners are told once, after all URLs have been added.
            if( classLoader instanceof UpdateableClassLoader ){
                ((UpdateableClassLoader)classLoader).fireLibrariesLoadedEvent();
            }
        }
    }

    /**
     * Gets the libraries from a library directory string. Every library directory is scan for all jars in there
     * subdirectories. So it could take several seconds.
     *
     * @param libDirectories the absolute path of the libraries divided by comma
     * @return the jar files in the library directory
     */
    public static List<URL> getLibDirectoryJars( String libDirectories )
    {
        // Null is treated as empty and yields an empty list.
        if( libDirectories == null ) {
            libDirectories = "";
        }
        // The set removes duplicate entries, so directories are not scanned in the configured
        // order.
        HashSet<String> dirs = new HashSet<>();
        for( String item : libDirectories.split( "," ) ){
            item = item.trim();
            if( item.length() > 1 ){ // some one has written ; or , => such entries are treated as comments
                dirs.add( item );
            }
        }
        List<URL> result = new ArrayList<>();
        for( String item : dirs ){
            try {
                // Entries with these extensions are tried as URLs first. A plain path throws
                // MalformedURLException and is added if it is an existing file. Entries without
                // these extensions go straight to the directory check.
                if( item.endsWith( ".jar" ) || item.endsWith( ".zip" ) //
                    || item.endsWith( ".dll" ) || item.endsWith( ".exe" ) )
                {
                    // check jar by file name
                    URL url = new URL( item );
                    result.add( url );
                    continue;
                }
            } catch( MalformedURLException e ){
                // ignore not valid URLs, that are just relative path without protocol
                File f = new File( item );
                if( f.isFile() ){
                    try {
                        result.add( f.toURI().toURL() );
                    } catch( MalformedURLException e2 ) {
                        LogManager.getConfigLogger().error( e2 );
                    }
                }
            }

            File directory = new File( item );
            if( directory.exists() && directory.isDirectory() ){
                scanDirectory( result, directory );
            } else {
                Logger configLogger = LogManager.getConfigLogger();
                if(configLogger.isDebug()){
                    configLogger.debug( "file or directory at location " + item + " not found." );
                }
            }
        }
        return result;
    }

    /**
     * Walks subdirectories at any depth and matches extensions case-insensitively. Directories
     * that cannot be listed are skipped.
     */
    private static void scanDirectory( List<URL> result, File directory )
    {
        Logger configLogger = LogManager.getConfigLogger();
        File[] files = directory.listFiles();
        if( files != null ) {
            if(configLogger.isDebug()){
                configLogger.debug( "scan: " + directory );
            }
            for( File file : files ) {
                if( file.isFile() ) {
                    String lcPath = file.getName().toLowerCase();

                    if( lcPath.endsWith( ".jar" ) //
                            || lcPath.endsWith( ".zip" ) //
                            || lcPath.endsWith( ".dll" ) //
                            || lcPath.endsWith( ".exe" )
                            ) {
                        try {
                            result.add( file.toURI().toURL() );
                        } catch( MalformedURLException e ) {
                            // ignore
                        }
                    }
                } else {
                    scanDirectory( result, file );
                }
            }
        }
    }

    /**
     * Creates new instances for a list of classnames that are separated by a "," or a ";".
     *
     * @param names the list of classnames to create new instances from.
     * @param clazz the class of the instances. If one classname is not the same type as <code>clazz
     *            </code> it will be tracked in logs and ignored.
     * @param <T> the type of instances to create
     * @return the list of successfully created instances.
     */
    public static <T> List<T> objectsForNames( String names, Class<T> clazz )
    {
        List<T> adapters = new ArrayList<>();
        if( names == null ) {
            return adapters;
        }
        // Names are split on comma or semicolon, and blank names are skipped. clazz is passed as
        // the caller so its loader is also tried. Each class needs an accessible no-arg
        // constructor. Failures are logged and skipped, so the list can be shorter than the input.
        for( String className : names.split( ",|;" ) ) {
            className = className.trim();
            if( !className.isEmpty() ) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<T> loadedClass = (Class<T>)classForName( className, clazz );
                    if( clazz.isAssignableFrom( loadedClass ) ) {
                        adapters.add( loadedClass.newInstance() );
                    } else {
                        LogManager.getConfigLogger().warn(
                            "Loading of Class \"" + className + "\" failed. Reason: Not an instance of : "
                                + clazz.getName() );
                    }
                } catch( Throwable e ) {
                    LogManager.getConfigLogger().warn( "Loading of Class \"" + className + "\" failed. Reason: " + e );
                }
            }
        }
        return adapters;
    }

    /**
     * Get the lib directories configured in the properties file and from the clearreports.lib system property.
     *
     * @return comma separated list of relative and absolute paths to the directories, jar or zip file containing the
     *         library
     */
    @Nonnull
    public static String getLibDirectories()
    {
        // Hier im Servercode keine Reflection verwenden, statt dessen ConfKey
        Configuration conf = ConfigurationManager.getInstance().getCurrent();
        String libDirectories = conf.get( ConfigKey.LIB_DIRECTORY.getKey() );
        // default is the lib directory in the base directory of the application
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        // The default lib directory is used only when the base directory is on the file system.
        // The system property clearreports.lib overrides it.
        String appLibDir = baseDirectory instanceof FileResourceFile
            ? baseDirectory + "/lib"
            : "";
        try {
            appLibDir = System.getProperty( "clearreports.lib", appLibDir );
        } catch( SecurityException e ) {
            // be silent, will also work without lib directory
        }
        // Configured directories come first, with backslashes turned into slashes, followed by the
        // default. For example, "C:\libs" and "/app/lib" give "C:/libs,/app/lib".
        // designerLibraries is appended whenever it is set.
        if( libDirectories == null || libDirectories.trim().length() == 0 ) {
            libDirectories = appLibDir;
        } else {
            libDirectories = libDirectories.replace( '\\', '/' );
            if( appLibDir.length() > 0 ) {
                libDirectories += "," + appLibDir;
            }
        }
        String designerLibraries = conf.get( "designerLibraries" );
        if( designerLibraries != null ) {
            libDirectories += "," + designerLibraries;
        }
        return libDirectories;
    }

    /**
     * Initialize the libraries in the application.
     */
    private static void initLibraries()
    {
        String libDirectories = getLibDirectories();

        Logger configLogger = LogManager.getConfigLogger();
        if (configLogger.isDebug()) {
            configLogger.debug("libraries loaded from the lib-directory/-ies " + libDirectories + " :");
        }
        loadLibraries(libDirectories);
    }

    private static SAXParserFactory saxParserFactory = null;

    /**
     * New SaxParserFactory
     * 
     * @return the factory
     */
    @SuppressWarnings("restriction")
    public static SAXParserFactory newSaxParserFactory()
    {
        // The first factory created is shared by all later callers, so features set on it apply
        // everywhere.
        if( saxParserFactory != null ) {
            return saxParserFactory;
        }
        try {
            // The JDK-internal implementation is preferred. If it cannot be created, the default
            // lookup is used.
            String impl = "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";
            saxParserFactory = SAXParserFactory.newInstance( impl, null );
        } catch( Throwable e ) {
            LogManager.getConfigLogger().info( "SAXParserFactory: " + e );
            saxParserFactory = SAXParserFactory.newInstance();
        }

        // Rejects documents with a doctype declaration. If the feature is unsupported, the error
        // is logged and the factory is still returned.
        try {
            // be save disable DTD for read xml. 
            saxParserFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch( Throwable e ) {
            LogManager.getConfigLogger().error( e );
        }
        return saxParserFactory;
    }

    private static XMLOutputFactory xmlOutputFactory = null;

    /**
     * New XMLOutputFactory
     * 
     * @return the factory
     */
    @SuppressWarnings("restriction")
    public static XMLOutputFactory newXMLOutputFactory()
    {
        if( xmlOutputFactory != null ) {
            return xmlOutputFactory;
        }
        try {
            String impl = "com.sun.xml.internal.stream.XMLOutputFactoryImpl";
            // newFactory looks up a system property named by factoryKey. Setting it to the class
            // name selects that implementation, and the previous value is restored or cleared
            // afterwards.
            String factoryKey = impl;
            String origin = System.getProperty( factoryKey );
            System.setProperty( factoryKey, impl );
            xmlOutputFactory = XMLOutputFactory.newFactory( factoryKey, null );
            if( origin == null ) {
                System.clearProperty( factoryKey );
            } else {
                System.setProperty( factoryKey, origin );
            }
        } catch( Throwable e ) {
            LogManager.getConfigLogger().info( "SAXParserFactory: " + e );
            xmlOutputFactory = XMLOutputFactory.newInstance();
        }
        return xmlOutputFactory;
    }

    /**
     * Gets the builder factory.
     *
     * @return DocumentBuilderFactory
     */
    @SuppressWarnings("restriction")
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        // Unlike the SAX and output factories, a new instance is created on every call.
        DocumentBuilderFactory result;
        try {
            String impl = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";
            result = DocumentBuilderFactory.newInstance( impl, null );
        } catch( Throwable e ) {
            LogManager.getConfigLogger().info( "DocumentBuilderFactory: " + e );
            result = DocumentBuilderFactory.newInstance();
        }
        try {
            // be save disable DTD 
            result.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch( Throwable e ) {
            LogManager.getConfigLogger().error( e );
        }
        return result;
    }

    /**
     * Create a new Transformer factory.
     *
     * @return the transformer factory.
     */
    @SuppressWarnings("restriction")
    public static TransformerFactory newTransformerFactory()
    {
        TransformerFactory result;
        try {
            String impl = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
            result = TransformerFactory.newInstance( impl, null );
        } catch( Throwable e ) {
            LogManager.getConfigLogger().info( "TransformerFactory: " + e );
            result = TransformerFactory.newInstance();
        }
        // An empty string allows no protocol, so external DTDs and stylesheets cannot be fetched.
        result.setAttribute( javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        result.setAttribute( javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" );
        return result;
    }

}
