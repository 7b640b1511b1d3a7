package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A check to determine if a URL has a valid path: checks the repository settings, localhost settings and the
 * configured repository locations. Plugins may check additional values.
 *
 */
@InternalApi
public class URLPermissionChecker
{

    /**
     * Plugin based check.
     */
    private final static List<PluginPermissionChecker> PLUGIN_CHECKERS = ServerPluginManager.getInstance().get( PluginPermissionChecker.class );

    /**
     * Filled once by initLocalHosts. If filling fails partway, the entries added so far are kept
     * and filling is never retried, because the set is already non-null.
     */
    private static HashSet<String>                     localHosts;

    // Private Helpers
    private static final ConfigValue<Boolean>          repositoryEnabled    = new ConfigValue<>( ConfigKey.REPOSITORY_ENABLED );
    private static final ConfigValue<Boolean>          fileLocationEnabled  = new ConfigValue<>( ConfigKey.FILELOCATION_ENABLED );
    private static final ConfigValue<Boolean>          jndiLocationEnabled  = new ConfigValue<>( ConfigKey.JNDILOCATION_ENABLED );
    private static final ConfigValue<Boolean>          localhostEnabled     = new ConfigValue<>( ConfigKey.LOCALHOST_ENABLED );
    private static final ConfigValue<String[]>         repositoryLocations  = new ConfigValue<String[]>( ConfigKey.REPOSITORY )
    {

        @Override
        protected String[] convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            if( strValue.length() > 0 )
            {
                return strValue.split( "[;,]" );
            }
            else
            {
                return new String[0];
            }
        }
    };

    /**
     * Initializes the {@link #localHosts}.
     */
    private static void initLocalHosts()
    {
        if( localHosts == null )
        {
            try
            {
                // Matching is by exact lower-case string, so other spellings of the same address
                // do not match.
                localHosts = new HashSet<>();
                localHosts.add( "localhost" );
                localHosts.add( "127.0.0.1" );
                localHosts.add( "127.0.1.1" );
                localHosts.add( "0:0:0:0:0:0:0:1" );
                String hostname = InetAddress.getLocalHost().getHostName();
                localHosts.add( hostname.toLowerCase() );
                for( InetAddress i : InetAddress.getAllByName( hostname ) )
                {
                    localHosts.add( i.getHostAddress().toLowerCase() );
                    localHosts.add( i.getHostName().toLowerCase() );
                }
            }
            catch( Exception e )
            {
                LogManager.getApplicationLogger().error( e );
            }
        }
    }

    /**
     * Does nothing if the given <code>locationURL</code> is in the repository - otherwise a {@link AccessDeniedException}
     * is thrown.
     *
     * @param locationURL Used to test for access
     * @throws AccessDeniedException if location is invalid
     */
    static public void checkReportLocation( URL locationURL ) throws AccessDeniedException
    {
        // With repository checks disabled, every location is allowed.
        if( !repositoryEnabled.get() )
        {
            return;
        }
        // Check for problems with the path
        for( PluginPermissionChecker pluginPermission : PLUGIN_CHECKERS )
        {
            // Plugins can only allow a location. A false result leaves the decision to the checks
            // below.
            if( pluginPermission.checkReportLocation( locationURL ) )
            {
                return;
            }
        }

        initLocalHosts();
        try
        {
            URLConnection connection = locationURL.openConnection();
            if( connection instanceof JarURLConnection )
            {
                // For example "jar:file:/r/a.jar!/x.rpt" becomes "file:/r/a.jar", so the archive's
                // own location is checked.
                locationURL = ((JarURLConnection)connection).getJarFileURL();
            }
        }
        catch( Throwable e2 )
        {
            // A failure to open the connection is only logged, and the checks continue with the
            // unchanged URL.
            LogManager.getApplicationLogger().error( e2.getMessage() + "- while checking Report Location of " + locationURL );
            LogManager.getApplicationLogger().error( e2 );

        }

        // 1. check settings for location accessing
        boolean fromFile;
        String protocol = locationURL.getProtocol();
        // The assignment also records fromFile, which selects directory matching for "file:"
        // locations further down.
        if( fromFile = protocol.equals( "file" ) )
        {
            if( fileLocationEnabled.get() )
            {
                // file location is enabled
                return;
            }
        }
        else if( protocol.equals( "jndi" ) )
        {
            // jndi is enabled
            if( jndiLocationEnabled.get() )
            {
                return;
            }
        }

        // 2. localhost Tests
        int isInRepository = 0;
        // An empty host, as in most file URLs, never counts as local.
        if( 0 != isInRepository || localhostEnabled.get() && isLocalHost( locationURL.getHost() ) )
        {
            return;
        }

        // 3. Check for overwrite
        String[] overwrite = repositoryLocations.get();

        // With no configured locations, anything not allowed above is denied.
        if( overwrite.length > 0 )
        {
            String path = locationURL.toString();
            String normalizedPath = normalizeLocation( path );

            for( int i = 0; i < overwrite.length; i++ )
            {
                try
                {
                    String overwriteLocation = overwrite[i];

                    if( fromFile && overwriteLocation.startsWith( "file:" ) )
                    {
                        // substring(5) drops the "file:" prefix, for example "file:/srv/rep"
                        // becomes "/srv/rep". Canonical paths resolve ".." and links before
                        // comparing.
                        if( isInDirectory( new File( locationURL.getFile() ), new File( overwriteLocation.substring( 5 ) ) ) )
                        {
                            return;
                        }
                    }
                    else
                    {
                        // A null normalized path never matches, so an unparsable URL containing
                        // ".." is denied here.
                        if( normalizedPath != null && startsWithLocation( normalizedPath, overwriteLocation ) )
                        {
                            return;
                        }
                    }
                }
                catch( IOException e )
                {
                    // An I/O error for one location is logged, and the remaining locations are
                    // still tried.
                    LogManager.getApplicationLogger().error( e );
                }
            }

            // Check for http basic auth user info.
            if( locationURL.getUserInfo() != null )
            {
                try
                {
                    int userInfoPos = path.indexOf( locationURL.getUserInfo() );

                    // remove user info @ in url
                    checkReportLocation( new URL( path.substring( 0, userInfoPos )
                                                  + path.substring( userInfoPos + locationURL.getUserInfo().length() + 1 ) ) );
                    return;
                }
                catch( MalformedURLException e )
                {
                    LogManager.getApplicationLogger().error( e );
                }
            }
        }

        if( LogManager.getApplicationLogger().isDebug() )
        {
            LogManager.getApplicationLogger().debug( "Report location invalid!" );
        }
        throw new AccessDeniedException( BaseErrorCode.IllegalPath, locationURL );
    }

    /**
     * Resolves dot segments of the given location.
     *
     * @param path the location
     * @return the normalized location or null if it can not be resolved
     */
    private static String normalizeLocation( String path )
    {
        try
        {
            return new URI( path ).normalize().toString();
        }
        catch( URISyntaxException e )
        {
            // If the URI cannot be parsed, the path is kept as is, unless it contains "..", which
            // cannot be resolved.
            return path.contains( ".." ) ? null : path;
        }
    }

    /**
     * Check whether the path starts with the location and the match ends at a segment boundary.
     *
     * @param path the path
     * @param location the repository location
     * @return true if the path lies within the location
     */
    private static boolean startsWithLocation( String path, String location )
    {
        if( !path.startsWith( location ) )
        {
            return false;
        }
        if( path.length() == location.length() || location.endsWith( "/" ) )
        {
            return true;
        }
        char next = path.charAt( location.length() );
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Check whether a file is placed in a directory.
     *
     * @param file the file or directory the file is in
     * @param directory the directory
     * @return true if the file is in the given directory
     * @throws IOException if file can not be converted into canonical paths.
     */
    static boolean isInDirectory( File file, File directory ) throws IOException
    {
        String filePath = file.getCanonicalPath();
        String dirCanonicalPath = directory.getCanonicalPath();
        // The separator is appended so "/srv/rep" does not match "/srv/report". As a result the
        // directory itself does not match, only its contents.
        if( !dirCanonicalPath.endsWith( File.separator ) )
        {
            dirCanonicalPath = dirCanonicalPath + File.separator;
        }
        return filePath.startsWith( dirCanonicalPath );
    }

    /**
     * Check if the host belongs to the localhost by checking server names, addresses and names.
     *
     * @param host the host
     * @return true if the host is the current machine host
     */
    public static boolean isLocalHost( String host )
    {
        initLocalHosts();
        // The host is lower-cased because the stored names and addresses are lower case.
        host = host.toLowerCase();
        return !StringFunctions.isEmpty( host ) && localHosts.contains( host );
    }
}
