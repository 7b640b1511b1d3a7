package com.inet.persistence;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.MonitorFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides an easy store for settings without modifying the config
 * <p>
 *
 * This creates a folder for each configuration and allows to store common values.
 */
public class Persistence
{

    /** Key for properties that are valid for all users. */
    private static final String KEY_ALLUSERS = "AllUsers";

    /** Key for caches. */
    private static final String KEY_CACHE = "Cache";

    /**
     * Matches an escape written by normalizeName: '#' followed by decimal digits, with group 2
     * holding the digits, e.g. "#47" in "a#47b".
     */
    private static final Pattern escapePattern = Pattern.compile( "(#(\\d+))" ); //NOSONAR

    /**
     * Created lazily by initInstance under the Persistence class lock and cleared by reset. The
     * cleaner thread reads it anew on every round, so it follows a replaced instance.
     */
    private static Persistence instance;

    private String appName;

    private boolean deleteOnShutdown;

    private Path persistenceFolder;

    /**
     * Started at most once while this field is set. Reset does not touch it; only stopCacheCleaner
     * clears it, so that a later initInstance starts a new thread.
     */
    private static Thread cacheCleaner;

    /**
     * When set, it replaces the core plugin id as the prefix of the folder name.
     */
    protected static String defaultAppName;

    /**
     * Supported types.
     */
    public enum TYPE {
        /** The type UTF-8 */
        STRING,
        /** The type long */
        LONG,
        /** The type binary (byte array or input stream) */
        BINARY;

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Used as the file extension, so one property name can be stored once per type: STRING
            // gives ".string", LONG ".long" and BINARY ".binary".
            return ( "." + name().toLowerCase() );
        }
    }

    /**
     * Constructor.
     *
     * @param appName Name of the application folder
     * @param deleteOnShutdown true if temporary
     */
    protected Persistence( String appName, boolean deleteOnShutdown )
    {
        // Both fields must be set before initialize runs. It reads appName to test base folders
        // and deleteOnShutdown to register the cleanup.
        this.appName = appName;
        this.deleteOnShutdown = deleteOnShutdown;
        try
        {
            initialize();
        }
        catch( IOException e )
        {
            // Wrapped unchecked so getInstance needs no throws clause. A failed construction
            // leaves the singleton unset, so the next getInstance call tries again.
            throw new IllegalStateException( "Persistence store could not be initialized", e );
        }
    }

    /**
     * Get the global singelton for the persistent storage. The singelton is dependent to the current configuration. So
     * each configuration (even test configurations) have an own persistent storage.
     *
     * @return a persistent storage
     */
    public static Persistence getInstance()
    {
        // Double-checked creation. The unlocked read serves the common case, and the second check
        // inside the lock keeps two threads from both creating an instance.
        Persistence result = instance;
        if( result == null )
        {
            synchronized( Persistence.class )
            {
                if( instance == null )
                {
                    initInstance();
                }
                result = instance;
            }
        }
        return result;
    }

    /**
     * Delete the current Instance of Persistence. This can be called on maintenance mode to change the persistence
     * folder. A new instance will be created on the next getInstance call.
     */
    public static synchronized void reset()
    {
        // Outside the maintenance mode the current folder stays in use, and this throws instead of
        // clearing it.
        if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS )
        {
            throw new IllegalStateException( "Reset outside the maintenance mode." );
        }

        // Neither the cleaner thread nor the folder is touched. The next getInstance builds a
        // folder from the configuration current at that time.
        instance = null;
    }

    private static synchronized void initInstance()
    {
        String appName = defaultAppName != null ? defaultAppName : ServerPluginManager.getInstance().getCorePluginId();
        if( appName == null )
        {
            throw new IllegalStateException( "Core plugin is not set" );
        }
        ConfigurationManager cm = ConfigurationManager.getInstance();
        Configuration config = cm.getCurrent();
        boolean deleteOnShutdown;
        String configName = ConfigurationManager.getScopeName( config.getScope() ) + "_";
        // A temporary copy (scope 4 named "<temp copy>") gets the current time in place of its
        // name. Each run therefore uses a fresh folder, which is removed again on shutdown.
        if( config.getScope() == 4 && Objects.equals( config.getName(), "<temp copy>" ) )
        {
            deleteOnShutdown = true;
            configName += System.currentTimeMillis();
        }
        else
        {
            deleteOnShutdown = false;
            // Special characters are encoded, not stripped, so differently named configurations
            // stay apart, e.g. "my/config" becomes "my#47config".
            configName += normalizeName( config.getName(), false );
        }

        // The folder name joins appName, the scope name and the configuration part with "_", e.g.
        // "<app>_<scope>_my#47config".
        instance = new Persistence( appName + "_" + configName, deleteOnShutdown );

        // A single cleaner serves every instance because it looks up the current instance on each
        // round. A reset therefore does not start a second thread.
        if( cacheCleaner == null )
        {
            // deletes cache groups whose last access is older than 7 days
            cacheCleaner = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Ends when interrupted, whether the flag is seen here or the sleep below
                    // throws.
                    while( !Thread.interrupted() )
                    {
                        if( instance != null )
                        {
                            if( instance.persistenceFolder != null )
                            {
                                final Path cacheDir = instance.persistenceFolder.resolve( KEY_CACHE );
                                if( Files.isDirectory( cacheDir ) )
                                {
                                    try
                                    {
                                        Files.walkFileTree( cacheDir, new SimpleFileVisitor<Path>()
                                        {

                                            @Override
                                            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs )
                                                    throws IOException
                                            {
                                                return visitCacheDir( dir, attrs );
                                            }

                                            private FileVisitResult visitCacheDir( final Path path, BasicFileAttributes attrs )
                                                    throws IOException
                                            {
                                                // The Cache folder is the walk's root and must
                                                // continue, so that its group folders are visited.
                                                if( path.equals( cacheDir ) )
                                                {
                                                    return FileVisitResult.CONTINUE;
                                                }
                                                final Path lastAccess = path.resolve( ".lastAccess" );
                                                // Locked under the same key that writeValue,
                                                // deleteValue and readValue use for this file, so a
                                                // group is not judged while it is being refreshed.
                                                synchronized( MonitorFactory.get( lastAccess.toString() ) )
                                                {
                                                    // A group without a .lastAccess file is never
                                                    // removed here.
                                                    if( Files.exists( lastAccess ) )
                                                    {
                                                        long lastModified = lastAccess.toFile().lastModified();
                                                        // Seven days in milliseconds: 7 * 24 * 3600 * 1000 =
                                                        // 604,800,000. The trailing 1000L makes the last
                                                        // multiplication a long one.
                                                        if( lastModified < ( System.currentTimeMillis() - 7 * 24 * 3600 * 1000L ) )
                                                        {
                                                            // Files are deleted as they are visited, and each
                                                            // directory after its contents, so every directory
                                                            // is empty when its turn comes.
                                                            Files.walkFileTree( path, new SimpleFileVisitor<Path>()
                                                            {

                                                                @Override
                                                                public FileVisitResult postVisitDirectory( Path dir,
                                                                        IOException exc )
                                                                        throws IOException
                                                                {
                                                                    return deleteDirectory( dir, exc );
                                                                }

                                                                @Override
                                                                public FileVisitResult visitFile( Path file,
                                                                        BasicFileAttributes attrs )
                                                                        throws IOException
                                                                {
                                                                    return deleteFile( file, attrs );
                                                                }

                                                                private FileVisitResult deleteDirectory( Path dir,
                                                                        IOException exc )
                                                                        throws IOException
                                                                {
                                                                    // The walk error in exc is ignored. If a directory
                                                                    // still has entries, deleteIfExists throws, and that
                                                                    // ends the whole pass.
                                                                    Files.deleteIfExists( dir );
                                                                    return FileVisitResult.CONTINUE;
                                                                }

                                                                private FileVisitResult deleteFile( Path file,
                                                                        BasicFileAttributes attrs )
                                                                        throws IOException
                                                                {
                                                                    Files.deleteIfExists( file );
                                                                    return FileVisitResult.CONTINUE;

                                                                }
                                                            } );
                                                        }
                                                    }
                                                }
                                                // Only first-level group folders are judged. Their
                                                // subtrees are never examined as groups of their
                                                // own, and a deleted group has nothing left to
                                                // visit.
                                                return FileVisitResult.SKIP_SUBTREE;
                                            }

                                        } );
                                    }
                                    catch( IOException e )
                                    {
                                        // An I/O failure ends the current pass; the remaining
                                        // groups are checked again a minute later.
                                        LogManager.getConfigLogger().error( e );
                                    }
                                }
                            }
                        }
                        try
                        {
                            // check every minute
                            Thread.sleep( 60 * 1000 );
                        }
                        catch( InterruptedException e )
                        {
                            // The exception clears the interrupt flag, so the loop condition would
                            // not see it and the loop must be left here.
                            break;
                        }
                    }
                }
            }, "PersistenceCacheCleaner" );
            // Daemon, so the thread never keeps the JVM alive. Lowest priority, because the
            // cleanup is not urgent.
            cacheCleaner.setDaemon( true );
            cacheCleaner.setPriority( Thread.MIN_PRIORITY );
            cacheCleaner.start();
        }
    }

    /**
     * Stop the thread that check for outdated cache files. Can be done on shutdown of the application or for deletion of
     * the temporary config.
     */
    public static void stopCacheCleaner()
    {
        // The field is cleared before waiting, so that a following initInstance may start a new
        // cleaner.
        Thread thread = cacheCleaner;
        cacheCleaner = null;
        if( thread != null )
        {
            thread.interrupt();
            // Waits at most about 10 x 10 ms = 100 ms and returns even if the thread is still
            // running, e.g. inside a long directory walk. An interrupt of the caller is swallowed.
            for( int i = 0; i < 10; i++ )
            {
                try
                {
                    thread.join( 10 );
                    if( !thread.isAlive() )
                    {
                        break;
                    }
                }
                catch( InterruptedException e )
                {
                    // ignore
                }
            }
        }

    }

    /**
     * @return the application name of this storage
     */
    public String getAppName()
    {
        return appName;
    }

    /**
     * @return the pliginfolder in the persistence storage folder
     */
    public Path getPersistenceFolder()
    {
        return persistenceFolder;
    }

    /**
     * Get the UID for the storage. Can be used as prefix for keys to be unique.
     *
     * @return an UID
     */
    public String getUID()
    {
        // Hex form of the folder path's hashCode: a hash of 255 gives "ff", and -1 gives
        // "ffffffff". Distinct folders share a UID when their hashes collide.
        return Integer.toHexString(persistenceFolder.toString().hashCode());
    }

    /**
     * Resolves the base folder and makes sure the app folder below it is a writable directory. For
     * temporary stores it also schedules the folder's removal.
     */
    void initialize() throws IOException
    {
        Path basePath = getDefaultBasePath( true );
        Path persistenceFolder = basePath.resolve( appName );
        if( !isWritableDirectory( persistenceFolder ) )
        {
            Files.createDirectories( persistenceFolder );
        }
        // Checked again because createDirectories returns normally when the directory already
        // exists without write access.
        if( !isWritableDirectory( persistenceFolder ) )
        {
            throw new IllegalStateException( "app folder '" + persistenceFolder + "' could not be created" );
        }
        this.persistenceFolder = persistenceFolder;
        LogManager.getConfigLogger().status( "Initializing persistence in folder " + this.persistenceFolder );
        if( deleteOnShutdown )
        {
            // Only temporary stores are removed on shutdown. The hook deletes the whole app folder
            // and only prints a failure.
            ShutdownManager.add( new ShutdownFinalizer()
            {
                @Override
                public void onShutdown()
                {
                    try
                    {
                        IOFunctions.deleteDir( Persistence.this.persistenceFolder );
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace( System.err );
                    }
                }

                @Override
                public int order()
                {
                    return 1000;
                }
            } );
        }
    }

    /**
     * Configuration used to read the persistence infomation
     *
     * @return the configuration
     */
    protected Configuration getCurrentConfiguration()
    {
        // Overridden for the recovery mode. It is called from the constructor via initialize,
        // before a subclass constructor body runs.
        return ConfigurationManager.getInstance().getCurrent();
    }

    /**
     * Find a valid base folder for persistence.
     *
     * @param applyConfigSetting if true the config setting is applied if possible
     * @return a base folder
     */
    public Path getDefaultBasePath( boolean applyConfigSetting )
    {
        // Candidates in order: the configured APP_DATA_PATH, %ProgramData%, %APPDATA%, user.home,
        // the webapps folder or the base directory, user.dir, then java.io.tmpdir. The first
        // usable one wins. The configured path is used as given; every other candidate gets a
        // child folder, created if missing.
        Path folder = null;
        if( applyConfigSetting )
        {
            String path = getCurrentConfiguration().get( ConfigKey.APP_DATA_PATH.getKey(), null );
            if( path != null && !path.trim().isEmpty() )
            {
                try
                {
                    folder = Paths.get( path.trim() );
                    // A configured path that is unusable or invalid falls through to the defaults
                    // instead of failing.
                    if( !isUsableBaseFolder( folder ) )
                    {
                        // the base folder is not usable
                        folder = null;
                    }
                }
                catch( Exception e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
        }
        if( folder == null )
        {
            // %ProgramData%\i-net software
            folder = getOrCreateFolder( System.getenv( "ProgramData" ), "i-net software" );
        }
        if( folder == null )
        {
            // %APPDATA%\i-net software
            folder = getOrCreateFolder( System.getenv( "APPDATA" ), "i-net software" );
        }
        if( folder == null )
        {
            // Try user.home/.i-net software
            folder = getOrCreateFolder( System.getProperty( "user.home" ), ".i-net software" );
        }
        if( folder == null )
        {
            try
            {
                File location = IOFunctions.getFile( BaseLocator.getBaseDirectory().getURL() );
                // A location without a parent folder throws here and is logged, which leads on to
                // user.dir.
                if( "webapps".equalsIgnoreCase( location.getParentFile().getName() ) )
                {
                    // Try webapps/.persistence
                    folder = getOrCreateFolder( location.getParent(), ".persistence" );
                }
                if( folder == null )
                {
                    // Try location/.persistence
                    folder = getOrCreateFolder( location.toString(), ".persistence" );
                }
            }
            catch( Exception e )
            {
                if( LogManager.getConfigLogger().isWarning() )
                {
                    LogManager.getConfigLogger().warn( e );
                }
            }
        }
        if( folder == null )
        {
            // Try user.dir/.persistence
            folder = getOrCreateFolder( System.getProperty( "user.dir" ), ".persistence" );
        }
        if( folder == null )
        {
            // try default temp directory with an own folder
            folder = getOrCreateFolder( System.getProperty( "java.io.tmpdir" ), "i-net-software" );
        }
        if( folder == null )
        {
            // Reached only if even the temp directory fails.
            throw new IllegalStateException( "no usable directory found" );
        }
        return folder;
    }

    /**
     * Return the folder/childName.
     * <p>
     *
     * Creates the childName in folder if not exists
     *
     * @param folder base folder
     * @param childName child folder
     * @return the folder/childName, null if not found or not available
     */
    private Path getOrCreateFolder( String folder, String childName )
    {
        try
        {
            // An unset environment variable or property skips this candidate.
            if( folder == null || folder.isEmpty() )
            {
                return null;
            }
            Path parentDir = Paths.get( folder );
            // The parent is only tested, never created.
            if( !isWritableDirectory( parentDir ) )
            {
                return null;
            }
            Path persistenceFolder = parentDir.resolve( childName );
            if( !Files.isDirectory( persistenceFolder ) )
            {
                // A creation failure is caught below and also means "try the next candidate".
                Files.createDirectory( persistenceFolder );
                // Only a child newly created under ProgramData gets the grant. The command is
                // started without waiting for it or checking its exit status.
                if( folder.equals( System.getenv( "ProgramData" ) ) && Files.isDirectory( persistenceFolder ) )
                {
                    // grant write and modify rights to the Users group, given by its well-known SID
                    try
                    {
                        Runtime.getRuntime().exec( "C:\\Windows\\System32\\icacls.exe \"" + persistenceFolder
                                + "\" /grant *S-1-5-32-545:(OI)(CI)(W,M)" );
                    }
                    catch( IOException ioex )
                    {
                        LogManager.getConfigLogger().error( ioex );
                    }
                }
            }
            // An existing child must pass the same test as a new one, including the app folder
            // below it.
            if( !isUsableBaseFolder( persistenceFolder ) )
            {
                // The base folder is not usable
                persistenceFolder = null;
            }
            return persistenceFolder;
        }
        catch( IOException e )
        {
            return null;
        }
    }

    /**
     * Check if base folder is usable.
     *
     * @param baseFolder base folder
     * @return true -&gt; base folder is usable
     */
    private boolean isUsableBaseFolder( Path baseFolder )
    {
        // Usable means writable, with the app folder below either absent, since initialize will
        // create it, or writable itself.
        if( isWritableDirectory( baseFolder ) )
        {
            // verify if we have the rights to create the apps folder
            Path appFolder = baseFolder.resolve( appName );
            if( !Files.exists( appFolder ) )
            {
                return true;
            }
            return isWritableDirectory( appFolder );
        }
        return false;
    }

    private static boolean isWritableDirectory( Path dir )
    {
        return Files.isDirectory( dir ) && Files.isWritable( dir );
    }

    /**
     * The group name are part of a file name and therefore they must adapt most OS requirements. So replace all special
     * characters with an number code.
     *
     * @param name Key to escape
     * @param stripSpecialChars true special chars will be removed, false special chars will be replaced
     * @return the escaped key
     */
    public static String normalizeName( String name, boolean stripSpecialChars )
    {
        // Kept as is: ASCII letters and digits, space, '-', '_' and '.'. Other characters are
        // dropped when stripSpecialChars is true, otherwise written as '#' plus a number: "a/b"
        // gives "ab" or "a#47b", "ä" gives "#228", and '#' itself gives "#35". name must not be
        // null, and an empty name gives an empty result. Stripping can map different names to one
        // result, e.g. "a/b" and "ab".
        StringBuilder key = new StringBuilder();
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            if( ( c >= '0' && c <= '9' )
                    || ( c >= 'A' && c <= 'Z' )
                    || ( c >= 'a' && c <= 'z' )
                    || c == ' '
                    || c == '-'
                    || c == '_'
                    || c == '.' )
            {
                key.append( c );
            }
            else if( !stripSpecialChars )
            {
                key.append( '#' );
                // try first to get a number representation of the char like 4 --> 4
                int j = Character.getNumericValue( c );
                if( j < 0 )
                {
                    // if there is no number representation then add the char code
                    j = c;
                }
                key.append( j );
            }
        }
        return key.toString();
    }

    /**
     * Reverse a key name to a literal name. Is the opposite of normalizeName.
     *
     * @param name key to reverse
     * @return the original key
     */
    public static String deNormalizeName( String name )
    {
        // null, empty text and text without '#' come back unchanged.
        if( name == null || name.length() == 0 || !name.contains( "#" ) )
        {
            return name;
        }
        Matcher matcher = escapePattern.matcher( name );
        StringBuffer sb = new StringBuffer();
        while( matcher.find() )
        {
            // The digits are taken as a char code, e.g. "#47" gives '/'.
            char c = (char)Integer.parseInt( matcher.group( 2 ) );
            String replacement = null;
            switch( c )
            {
                // appendReplacement treats backslash and '$' as special in the replacement, so
                // these two must be escaped to be inserted literally.
                case '\\':
                    replacement = "\\\\";
                    break;
                case '$':
                    replacement = "\\$";
                    break;
                default:
                    replacement = new String( new char[]{c} );
                    break;
            }
            matcher.appendReplacement( sb, replacement );
        }
        // Copies the text after the last escape.
        matcher.appendTail( sb );
        return sb.toString();
    }

    /**
     * Save a String for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the string; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveString( String group, String propertyname, String propertyvalue ) throws IOException
    {
        writeValue( false, group, propertyname, propertyvalue, TYPE.STRING );
    }

    /**
     * Save a long value for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the long; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveLong( String group, String propertyname, long propertyvalue ) throws IOException
    {
        writeValue( false, group, propertyname, propertyvalue, TYPE.LONG );
    }

    /**
     * Save a byte[] for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveBinary( String group, String propertyname, byte[] propertyvalue ) throws IOException
    {
        writeValue( false, group, propertyname, propertyvalue, TYPE.BINARY );
    }

    /**
     * Save a binary for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveBinary( String group, String propertyname, InputStream propertyvalue ) throws IOException
    {
        writeValue( false, group, propertyname, propertyvalue, TYPE.BINARY );
    }

    /**
     * Save a String to the cache for all users of the application.The group and/or proppertyname will be escaped so
     * that only allowed characters are used. The value might be automatically deleted by a cleaning thread, including
     * the whole directory if there is no other property in the same group.
     * <p>
     * If the cache has been idle for 7 days, it will be deleted.
     *
     *
     * @param group the group for the property
     * @param propertyname - a name for the string; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveCacheString( String group, String propertyname, String propertyvalue ) throws IOException
    {
        writeValue( true, group, propertyname, propertyvalue, TYPE.STRING );
    }

    /**
     * Save a long value to the cache for all users of the application.The group and/or proppertyname will be escaped so
     * that only allowed characters are used. The value might be automatically deleted by a cleaning thread, including
     * the whole directory if there is no other property in the same group.
     * <p>
     * If the cache has been idle for 7 days, it will be deleted.
     *
     *
     * @param group the group for the property
     * @param propertyname - a name for the long; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveCacheLong( String group, String propertyname, long propertyvalue ) throws IOException
    {
        writeValue( true, group, propertyname, propertyvalue, TYPE.LONG );
    }

    /**
     * Save a byte[] to the cache for all users of the application. The group and/or proppertyname will be escaped so
     * that only allowed characters are used. The value might be automatically deleted by a cleaning thread, including
     * the whole directory if there is no other property in the same group.
     * <p>
     * If the cache has been idle for 7 days, it will be deleted.
     *
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveCacheBinary( String group, String propertyname, byte[] propertyvalue ) throws IOException
    {
        writeValue( true, group, propertyname, propertyvalue, TYPE.BINARY );
    }

    /**
     * Save a binary to the cache for all users of the application. The group and/or proppertyname will be escaped so
     * that only allowed characters are used. The value might be automatically deleted by a cleaning thread, including
     * the whole directory if there is no other property in the same group.
     * <p>
     * If the cache has been idle for 7 days, it will be deleted.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @param propertyvalue - the value to be saved
     * @throws IOException if save fails
     */
    public void saveCacheBinary( String group, String propertyname, InputStream propertyvalue ) throws IOException
    {
        writeValue( true, group, propertyname, propertyvalue, TYPE.BINARY );
    }

    /**
     * Delete a String for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the string; important to find it again
     * @throws IOException if delete fails
     */
    public void deleteString( String group, String propertyname ) throws IOException
    {
        deleteValue( false, group, propertyname, TYPE.STRING );
    }

    /**
     * Delete a long value for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the long; important to find it again
     * @throws IOException if delete fails
     */
    public void deleteLong( String group, String propertyname ) throws IOException
    {
        deleteValue( false, group, propertyname, TYPE.LONG );
    }

    /**
     * Delete a byte[] for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @throws IOException if delete fails
     */
    public void deleteBinary( String group, String propertyname ) throws IOException
    {
        deleteValue( false, group, propertyname, TYPE.BINARY );
    }

    /**
     * Delete a String from the cache for all users of the application. The group and/or proppertyname will be escaped
     * so that only allowed characters are used. The value might be automatically deleted by a cleaning thread,
     * including the whole directory if there is no other property in the same group.
     *
     * @param group the group for the property
     * @param propertyname - a name for the string; important to find it again
     * @throws IOException if delete fails
     */
    public void deleteCacheString( String group, String propertyname ) throws IOException
    {
        deleteValue( true, group, propertyname, TYPE.STRING );
    }

    /**
     * Delete a long value from the cache for all users of the application.The group and/or proppertyname will be
     * escaped so that only allowed characters are used. The value might be automatically deleted by a cleaning thread,
     * including the whole directory if there is no other property in the same group.
     *
     * @param group the group for the property
     * @param propertyname - a name for the long; important to find it again
     * @throws IOException if delete fails
     */
    public void deleteCacheLong( String group, String propertyname ) throws IOException
    {
        deleteValue( true, group, propertyname, TYPE.LONG );
    }

    /**
     * Delete a byte[] from the cache for all users of the application. The group and/or proppertyname will be escaped
     * so that only allowed characters are used. The value might be automatically deleted by a cleaning thread,
     * including the whole directory if there is no other property in the same group.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @throws IOException if delete fails
     */
    public void deleteCacheBinary( String group, String propertyname ) throws IOException
    {
        deleteValue( true, group, propertyname, TYPE.BINARY );
    }

    /**
     * Read a String for all users of the application. The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the string; important to find it again
     * @return the string or null if there is no value stored under the given propertyname
     * @throws IOException if read fails
     */
    public String getString( String group, String propertyname ) throws IOException
    {
        return (String)readValue( false, group, propertyname, TYPE.STRING, false );
    }

    /**
     * Read a long value for all users of the application.The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the long; important to find it again
     * @return the long or null if there is no value stored under the given propertyname
     * @throws IOException if read fails
     */
    public Long getLong( String group, String propertyname ) throws IOException
    {
        return (Long)readValue( false, group, propertyname, TYPE.LONG, false );
    }

    /**
     * Read a byte[] for all users of the application.The group and/or proppertyname will be escaped so that only
     * allowed characters are used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @return the byte[] or null if there is no value stored under the given propertyname
     * @throws IOException if read fails
     */
    public byte[] getBinary( String group, String propertyname ) throws IOException
    {
        return (byte[])readValue( false, group, propertyname, TYPE.BINARY, false );
    }

    /**
     * Get a cached String. The value might be automatically deleted by a cleaning thread, including the whole directory
     * if there is no other property in the same group.
     * <p>
     * Read a String from the cache for all users of the application. The group and/or proppertyname will be escaped so
     * that only allowed characters are used. If updateLastAccess is true, sets the lastmodifed date to the cache
     * directory so that it won't be deleted if the same group is used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the string; important to find it again
     * @param updateLastAccess true|false
     * @return the String or null if there is no value stored under the given propertyname
     * @throws IOException if read fails
     */
    public String getCacheString( String group, String propertyname, boolean updateLastAccess ) throws IOException
    {
        return (String)readValue( true, group, propertyname, TYPE.STRING, updateLastAccess );
    }

    /**
     * Get a cached long value. The value might be automatically deleted by a cleaning thread, including the whole
     * directory if there is no other property in the same group.
     * <p>
     * Read a long value from the cache for all users of the application. The group and/or proppertyname will be escaped
     * so that only allowed characters are used. If updateLastAccess is true, sets the lastmodifed date to the cache
     * directory so that it won't be deleted if the same group is used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the long; important to find it again
     * @param updateLastAccess true|false
     * @return the long value or null if there is no value stored under the given propertyname
     * @throws IOException if read fails
     */
    public Long getCacheLong( String group, String propertyname, boolean updateLastAccess ) throws IOException
    {
        return (Long)readValue( true, group, propertyname, TYPE.LONG, updateLastAccess );
    }

    /**
     * Get a cached byte[]. The value might be automatically deleted by a cleaning thread, including the whole directory
     * if there is no other property in the same group.
     * <p>
     * Read a byte[] from the cache for all users of the application. The group and/or proppertyname will be escaped
     * so that only allowed characters are used. If updateLastAccess is true, sets the lastmodifed date to the cache
     * directory so that it won't be deleted if the same group is used.
     *
     * @param group the group for the property
     * @param propertyname - a name for the binary; important to find it again
     * @param updateLastAccess true|false
     * @return the byte[] or null if there is no value stored under the given propertyname
     * @throws IOException if read fails
     */
    public byte[] getCacheBinary( String group, String propertyname, boolean updateLastAccess ) throws IOException
    {
        return (byte[])readValue( true, group, propertyname, TYPE.BINARY, updateLastAccess );
    }

    private void writeValue( boolean cache, String groupname, String propertyname, Object propertyvalue, TYPE type )
            throws IOException
    {
        // A null value deletes the stored entry instead of writing.
        if( propertyvalue == null )
        {
            deleteValue( cache, groupname, propertyname, type );
            return;
        }

        // Names are stripped, not escaped, so e.g. "a/b" and "ab" address the same file.
        String group = normalizeName( groupname, true );
        String name = normalizeName( propertyname, true );

        // Cache and non-cache values live in separate trees, and only the Cache tree is visited by
        // the cleaner.
        Path directory = persistenceFolder.resolve( cache ? KEY_CACHE : KEY_ALLUSERS );

        if( !Files.isDirectory( directory ) )
        {
            Files.createDirectories( directory );
        }

        if( group != null )
        {
            // An empty group resolves to the tree folder itself.
            directory = directory.resolve( group );
            if( !Files.isDirectory( directory ) )
            {
                Files.createDirectory( directory );
            }
        }
        if( cache )
        {
            // if we have a cache also write the last modified file
            final Path lastAccess = directory.resolve( ".lastAccess" );
            synchronized( MonitorFactory.get( lastAccess.toString() ) )
            {
                if( !Files.exists( lastAccess ) )
                {
                    Files.createFile( lastAccess );
                }
                // The cleaner compares this file's modification time, not its content, against the
                // seven-day limit.
                lastAccess.toFile().setLastModified( System.currentTimeMillis() );
            }
        }
        // E.g. group "my group", name "a/b" and STRING give <tree>/my group/ab.string.
        final Path destFile = directory.resolve( name + type.toString() );
        // Locked under the file path, the same key that readValue and deleteValue use for this
        // file.
        synchronized( MonitorFactory.get( destFile.toString() ) )
        {
            switch( type )
            {
                case STRING:
                    // string
                    Files.write( destFile, ((String)propertyvalue).getBytes( StringFunctions.UTF8 ) );
                    break;
                // Stored as decimal text, e.g. 42 as the bytes "42"; readValue parses it back.
                case LONG:
                    // long
                    Files.write( destFile, ((Long)propertyvalue).toString().getBytes( StringFunctions.UTF8 ) );
                    break;
                case BINARY:
                    if( propertyvalue instanceof byte[] )
                    {
                        // bytearray
                        Files.write( destFile, (byte[])propertyvalue );
                    }
                    else if( propertyvalue instanceof InputStream )
                    {
                        OutputStream os = null;
                        try
                        {
                            // inputstream
                            os = Files.newOutputStream( destFile );
                            // Only the output is closed here. The input stream stays open and
                            // belongs to the caller.
                            IOFunctions.copyData( (InputStream)propertyvalue, os );
                        }
                        finally
                        {
                            if( os != null )
                            {
                                os.close();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A missing group folder means there is nothing to delete. In the cache the group's
     * .lastAccess time is refreshed first, and the group folder is removed once only that file is
     * left.
     */
    private void deleteValue( boolean cache, String groupname, String propertyname, TYPE type ) throws IOException
    {
        String group = normalizeName( groupname, true );
        String name = normalizeName( propertyname, true );

        Path directory = persistenceFolder.resolve( cache ? KEY_CACHE : KEY_ALLUSERS );

        if( !Files.isDirectory( directory ) )
        {
            Files.createDirectory( directory );
        }

        if( group != null )
        {
            directory = directory.resolve( group );
            if( !Files.isDirectory( directory ) )
            {
                return;
            }
        }
        if( cache )
        {
            // if we have a cache also update the last access time
            final Path lastAccess = directory.resolve( ".lastAccess" );
            synchronized( MonitorFactory.get( lastAccess.toString() ) )
            {
                // setLastModified returns false without creating the file when it is missing, and
                // the result is ignored.
                lastAccess.toFile().setLastModified( System.currentTimeMillis() );
            }
        }

        // delete the file
        final Path dataFile = directory.resolve( name + type.toString() );
        synchronized( MonitorFactory.get( dataFile.toString() ) )
        {
            Files.deleteIfExists( dataFile );
        }

        if( group != null )
        {
            // Removes the group folder when the deleted file was its last value.
            deleteIfEmpty( directory );
            directory.getParent();

        }
    }

    /**
     * Delete a directory if it does not contain any additional file, resp. not more than the ".lastAccess" file.
     *
     * @param dir the folder to be checked and to be deleted
     * @throws IOException if an I/O errors has occurred
     */
    private void deleteIfEmpty( Path dir ) throws IOException
    {
        // check if it is empty
        final int files = dir.toFile().list().length;

        // Empty means no entries, or exactly one entry that is .lastAccess.
        Path lastAccess = dir.resolve( ".lastAccess" );

        // there is maybe a second file lying there, called .lastAccess
        if( files == 0 || files == 1 && Files.exists( lastAccess ) )
        {
            // if there is a second file, then delete it.
            if( Files.exists( lastAccess ) )
            {
                Files.deleteIfExists( lastAccess );
            }
            // we have no files in the directory, so delete it
            Files.deleteIfExists( dir );
        }
    }

    /**
     * Returns null when the group folder or the file is missing. Runtime failures, such as a .long
     * file whose text is not a number, are rethrown as IOException.
     */
    private Object readValue( boolean cache, String groupname, String propertyname, TYPE type, boolean updateLastAccess )
            throws IOException
    {
        try
        {
            String group = normalizeName( groupname, true );
            String name = normalizeName( propertyname, true );

            Path directory = persistenceFolder.resolve( cache ? KEY_CACHE : KEY_ALLUSERS );

            if( !Files.isDirectory( directory ) )
            {
                Files.createDirectory( directory );
            }

            if( group != null )
            {
                directory = directory.resolve( group );
                if( !Files.isDirectory( directory ) )
                {
                    return null;
                }
            }

            final Path sourceFile = directory.resolve( name + type.toString() );
            synchronized( MonitorFactory.get( sourceFile.toString() ) )
            {
                if( !Files.exists( sourceFile ) )
                {
                    return null;
                }
            }

            // Reads extend the group's life only on request. Otherwise a group that is read often
            // but never written is still removed after seven days.
            if( cache && updateLastAccess )
            {
                // if we have a cache also update the last access time
                final Path lastAccess = directory.resolve( ".lastAccess" );
                synchronized( MonitorFactory.get( lastAccess.toString() ) )
                {
                    lastAccess.toFile().setLastModified( System.currentTimeMillis() );
                }
            }
            synchronized( MonitorFactory.get( sourceFile.toString() ) )
            {
                switch( type )
                {
                    case STRING:
                        // string
                        return new String( Files.readAllBytes( sourceFile ), StringFunctions.UTF8 );
                    case LONG:
                        // long
                        return Long.valueOf( new String( Files.readAllBytes( sourceFile ), StringFunctions.UTF8 ) );
                    case BINARY:
                        // byte[]
                        return Files.readAllBytes( sourceFile );
                    default:
                        break;
                }
            }
        }
        catch( RuntimeException e )
        {
            throw new IOException( e );
        }
        // Reached only for a type without a case above.
        return null;

    }
}
