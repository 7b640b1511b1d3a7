/*
 * Converts legacy login settings into a JSON list of provider maps stored under the authentication
 * settings key, and converts the legacy client start option into the allow-new-user key. migrate
 * runs the authentication step first and the allow-new-user step second, but neither step reads
 * what the other writes. Each step returns early when its target key is already non-empty, so
 * running the migrator again leaves migrated values untouched. In the written list the main
 * provider always comes first, followed by an optional product provider and then an optional guest
 * provider.
 */
package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration migrator migrates all existing properties to the new authentication structure.<br>
 * Properties which will be migrated are:
 * <ul>
 * <li>{@link ConfigKey#PERMISSION_LOGINTYPE}</li>
 * <li>{@link ConfigKey#PERMISSION_LOGINURL}</li>
 * <li>{@link ConfigKey#PERMISSION_LOGINURL_TRUSTALL}</li>
 * <li>{@link ConfigKey#PERMISSION_GUEST_ACTIVATED}</li>
 * <li>{@link ConfigKey#PERMISSION_GUEST_USERNAME}</li>
 * <li>permission.default_domain</li>
 * <li>DB_Auth</li>
 * <li>clientstartoption</li>
 * </ul>
 */
public class AuthenticationConfigurationMigrator implements ConfigurationMigrator
{

    @Override
    public void migrate( Configuration config )
    {
        migrateAuthentication( config );
        migrateAllowNewUser( config );
    }

    private static void migrateAuthentication( Configuration configuration )
    {
        // if the new authentication settings are set we expect that no other migration is necessary
        if( !StringFunctions.isEmpty( configuration.get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() ) ) )
        {
            return;
        }

        String loginType = configuration.get( ConfigKey.PERMISSION_LOGINTYPE.getKey() );
        String loginUrl = configuration.get( ConfigKey.PERMISSION_LOGINURL.getKey() );
        String dbAuth = configuration.get( "DB_Auth" );
        // The cast result is used twice: in the check below that decides whether migration runs at
        // all, and later to decide whether a guest entry is appended.
        Boolean isGuest = (Boolean)configuration.getValue( ConfigKey.PERMISSION_GUEST_ACTIVATED );

        // do nothing if nothing is set
        if( loginType == null && (loginUrl != null || !StringFunctions.isEmpty( dbAuth ) || isGuest.booleanValue() ) )
        {
            // The empty string sends an unset type into the URL detection below and, failing that,
            // into the "" case of the switch.
            loginType = "";
        }
        else if( loginType == null )
        {
            // nothing is changed -> do not save
            return;
        }

        if( loginUrl != null && ( StringFunctions.isEmpty( loginType ) || "automatic".equals( loginType ) ) )
        {
            ServerPluginManager plugins = ServerPluginManager.getInstance();
            if( loginUrl.startsWith( "jdbc" ) && plugins.isPluginLoaded( "authentication.database" ) )
            {
                loginType = "database";
            }
            else if( loginUrl.startsWith( "ldap" ) && plugins.isPluginLoaded( "authentication.ldap" ) )
            {
                loginType = "ldap";
            }
            else if( loginUrl.startsWith( "http" ) && plugins.isPluginLoaded( "authentication.script" ) )
            {
                loginType = "external";
            }
        }

        HashMap<String, String> provider = new HashMap<>();
        // The cases fall through on purpose. "ldap" adds the default domain and continues; "ldap"
        // and "external" add trustall; those two and "database" add the login URL; all of these
        // and windows, pam and internal end with provider=system and a logintype entry. For
        // example, "external" yields external.trustall if set, external.loginurl, provider=system
        // and logintype=external. Any other type, including "master", becomes the provider name
        // itself.
        switch( loginType )
        {
            case "ldap":
                String defaultDomain = configuration.get( "permission.default_domain" );
                if( defaultDomain != null )
                {
                    provider.put( loginType + ".default_domain", defaultDomain );
                }
                // activate old LDAP plugin
                if( !ServerPluginManager.getInstance().isPluginLoaded( "authentication.ldap" )
                    && configuration.equals( ConfigurationManager.getInstance().getCurrent() ) )
                {
                    // The plugin activation map is changed only when the LDAP plugin is not loaded
                    // and this configuration is the current one. The updated map is then
                    // serialised back into the activated-plugins key as JSON.
                    @SuppressWarnings("unchecked")
                    Map<String, Boolean> plugins = (Map<String, Boolean>)configuration.getValue( ConfigKey.PLUGINS_ACTIVATED );
                    plugins.put( "authentication.ldap", Boolean.TRUE );
                    configuration.put( ConfigKey.PLUGINS_ACTIVATED, new Json().toJson( plugins ) );
                }
            case "external":
                String trustall = configuration.get( ConfigKey.PERMISSION_LOGINURL_TRUSTALL.getKey() );
                if( trustall != null )
                {
                    provider.put( loginType + ".trustall", trustall );
                }
            case "database":
                provider.put( loginType + ".loginurl", loginUrl );
            case "windows":
            case "pam":
            case "internal":
                provider.put( "provider", "system" );
                provider.put( "logintype", loginType );
                break;
            // Automatic or empty types record only the system provider, without a logintype entry.
            case "automatic":
            case "":
                provider.put( "provider", "system" );
                break;
            case "master":
            default:
                provider.put( "provider", loginType );
        }

        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        result.add( provider );

        // add also the database provider
        if( !StringFunctions.isEmpty( dbAuth ) )
        {
            try
            {
                // Only 1 and 2 add a "product" provider, with userCanRegister set to false for 1
                // and true for 2. Other numbers add nothing. A non-numeric value is logged and
                // skipped, and the guest entry and the final write still happen.
                int auth = Integer.parseInt( dbAuth );
                switch( auth )
                {
                    case 1:
                    case 2:
                    {
                        HashMap<String, String> internal = new HashMap<>();
                        internal.put( "provider", "product" );
                        internal.put( "userCanRegister", Boolean.toString( auth == 2 ) );
                        result.add( internal );
                        break;
                    }
                }
            }
            catch( Throwable t )
            {
                LogManager.getConfigLogger().error( t );
            }
        }
        // add also the guest provider
        if( isGuest.booleanValue() )
        {
            String username = (String)configuration.getValue( ConfigKey.PERMISSION_GUEST_USERNAME );
            HashMap<String, String> guest = new HashMap<>();
            guest.put( "provider", "guest" );
            guest.put( "guest.username", username );
            result.add( guest );
        }
        // Writing this key makes every later call to this method return at its first check.
        configuration.put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), new Json().toJson( result ) );
    }

    private static void migrateAllowNewUser( Configuration configuration )
    {
        // if the new setting is set we expect that no other migration is necessary
        if( !StringFunctions.isEmpty( configuration.get( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER.getKey() ) ) )
        {
            return;
        }

        // check if the "allow user registration" is defined
        String clientStartOption = configuration.get( "clientstartoption" );
        // A missing or empty option leaves the allow-new-user key unset.
        if( StringFunctions.isEmpty( clientStartOption ) )
        {
            return;
        }
        try
        {
            int option = Integer.parseInt( clientStartOption );
            // A set 0x800 bit means registration is not allowed. For example, 2048 gives false,
            // while 0 or 1 gives true. A non-numeric option is logged by the catch and nothing is
            // written.
            boolean allowNewUser = ( option & 0x800 ) == 0;
            configuration.put( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER.getKey(), Boolean.toString( allowNewUser ) );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }
}
