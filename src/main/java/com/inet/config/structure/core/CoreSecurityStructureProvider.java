/*
 * Adds a security category group to the configuration structure, containing a login category and a
 * users-and-groups category, and supplies their property groups, properties, icons, validation and
 * saving. The login page is a single item-list property built from the registered authentication
 * providers. System-type providers are merged into one "system" row with a login-type selector,
 * and every other provider gets its own row. Each stored settings entry is decorated with a
 * display name, color and details for the list. save runs the same build on the stored value, so
 * that unchanged UI entries can be matched and written back as stored. Entries that are new or
 * changed are rebuilt by the providers' applySettings.
 */
package com.inet.config.structure.core;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the categories for the security.
 */
public class CoreSecurityStructureProvider extends AbstractStructureProvider
{

    /**
     * Instance for registering the default structure provider.
     */
    public static final CoreSecurityStructureProvider INSTANCE = new CoreSecurityStructureProvider();

    /**
     * Key of the login category; validate checks the authentication settings only when this
     * category is validated.
     */
    private static final String CATEGORY_LOGIN = "category.login";

    /**
     * Help key of the login category, also the default help for each provider row unless a
     * provider-specific page exists.
     */
    private static final String LOGIN_HELP = "security-login";

    /**
     * Property group holding the authentication list and the allow-new-user flag.
     */
    private static final String GROUP_LOGIN = "group.login";

    /**
     * Property group key of the guest account action.
     */
    private static final String GUEST_ACCOUNT_ACTION = "guest.action";

    /**
     * Property for the user name of the guest account.
     */
    public static final String GUEST_USERNAME = "guest.username";

    /**
     * Key of the users-and-groups category; validating it may add the current user to the admin
     * group.
     */
    private static final String CATEGORY_USERS_AND_GROUPS = "category.usersandgroups";

    /**
     * Unlabeled property group holding only the system permission switch.
     */
    private static final String GROUP_USERS_AND_GROUPS = "group.usersandgroups";

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The security group is only contributed when isDesigner() is false.
        if( !isDesigner() )
        {
            groups.add( new ConfigGroup( 200, "categorygroup.security", translate( settings, "categorygroup.security" ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Login is ordered first (100) and users and groups second (200) within the security
        // group.
        switch( groupKey )
        {
            case "categorygroup.security":
                categories.add( new ConfigCategory( 100, CATEGORY_LOGIN, translate( settings, CATEGORY_LOGIN ), LOGIN_HELP ) );
                categories.add( new ConfigCategory( 200, CATEGORY_USERS_AND_GROUPS, translate( settings, CATEGORY_USERS_AND_GROUPS ),
                                                    "security-users-and-groups" ) );

                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Icons are resolved relative to this class's package; other categories get null.
        switch( categoryKey )
        {
            case CATEGORY_LOGIN:
                return getClass().getResource( "login_48.png" );

            case CATEGORY_USERS_AND_GROUPS:
                return getClass().getResource( "usersandgroups_48.png" );
            default:
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        // The users-and-groups property group is created without a label.
        switch( categoryKey )
        {
            case CATEGORY_USERS_AND_GROUPS:
                propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_USERS_AND_GROUPS ) );
                break;
            case CATEGORY_LOGIN:
                propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_LOGIN, translate( settings, "authentication.logintypes" ) ) );
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case GROUP_USERS_AND_GROUPS:
                // Boolean switch whose description and label are both translated from the config
                // key, and whose value is the current setting.
                ConfigProperty prop = new BooleanConfigProperty( 0, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "Boolean",
                                                                 translate( settings,
                                                                            ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() + ".description" ),
                                                                 translate( settings, ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() ), null,
                                                                 settings.getValue( ConfigKey.SYSTEMPERMISSION_ENABLED ) );
                configProperties.add( prop );
                break;
            case GROUP_LOGIN:
                // Built from current values, not stored ones; save passes true to rebuild the list
                // from the stored value instead.
                configProperties.add( buildLoginProperty( advanced, settings, false ) );
                addTo( configProperties, ConfigKey.AUTHENTICATION_ALLOW_NEW_USER, settings );
                break;
            case GUEST_ACCOUNT_ACTION:
                // Reached through createProviderRow for a provider named "guest", whose row group
                // key is "guest" + ".action"; the default user name is "guest".
                addTo( configProperties, GUEST_USERNAME, "SimpleText", "guest", settings );
                break;
            default:
                break;
        }
    }

    /**
     * Builds the authentication list property: one row action per provider, plus one combined row
     * for system providers, and the parsed settings list decorated for display. With storedValue
     * true the original stored settings are used instead of the current ones.
     */
    @Nonnull
    private ItemListConfigProperty buildLoginProperty( boolean advanced, @Nonnull ConfigStructureSettings settings,
                                                       boolean storedValue )
    {
        List<AuthenticationProvider> authenticationProviders = DynamicExtensionManager.getInstance().get( AuthenticationProvider.class );
        // Sorts the list returned by the extension manager in place by ascending priority, so rows
        // and the default system login type follow that order.
        Collections.sort( authenticationProviders, new Comparator<AuthenticationProvider>()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public int compare( AuthenticationProvider o1, AuthenticationProvider o2 )
            {
                return Integer.compare( o1.getPriority(), o2.getPriority() );
            }
        } );
        // Map from provider name to provider, used below to find the provider of each stored
        // entry.
        Map<String, AuthenticationProvider> providerMap = new HashMap<>();
        List<LocalizedKey> systemLogins = new ArrayList<>();

        List<ConfigRowAction> loginProviders = new ArrayList<>();
        for( AuthenticationProvider inetAuthProv : authenticationProviders )
        {
            String providerKey = inetAuthProv.name();
            providerMap.put( providerKey, inetAuthProv );
            // System providers become options of one selector rather than rows; the others become
            // a row each, and a row may allow several entries when the provider supports multiple
            // descriptions.
            if( inetAuthProv instanceof SystemAuthenticationProvider )
            {
                systemLogins.add( new LocalizedKey( providerKey, inetAuthProv.getDisplayName( null ) ) );
            }
            else
            {
                ConfigRowAction entry = createProviderRow( null, providerKey, inetAuthProv.getDisplayName( null ),
                                                           inetAuthProv.isMultipleDescriptionSupported(), advanced, settings );
                loginProviders.add( entry );
            }
        }

        if( !systemLogins.isEmpty() )
        {
            // The highest-priority system provider, by the sort above, is the selector's default
            // and the fallback login type for system entries.
            String firstLogin = systemLogins.get( 0 ).getKey();
            ConfigProperty systemLoginType = new SelectConfigProperty( -1, "logintype", "SimpleText", translate( settings, "authentication.system.logintype" ), firstLogin, translate( settings, "authentication.system.logintype.tooltip" ),
                            systemLogins );
            ConfigRowAction systemAction = createProviderRow( systemLoginType, "system", translate( settings, "authentication.system" ),
                                                              false, advanced, settings );
            loginProviders.add( systemAction );
        }

        // Parsed entries are modified in place and become the property's value, so the decoration
        // below is what the UI receives.
        ArrayList<HashMap<String, String>> value = parseAuthenticationSettings(
                                                                               storedValue ? settings.getOriginalValue( ConfigKey.AUTHENTICATION_SETTINGS )
                                                                                           : settings.getValue(
                                                                                                                ConfigKey.AUTHENTICATION_SETTINGS ) );
        // overwrite default setting with new values
        for( HashMap<String, String> entry : value )
        {
            String providerKey = entry.get( "provider" );
            ConfigRowAction rowAction = null;
            for( ConfigRowAction action : loginProviders )
            {
                ConfigCondition enableCondition = action.getEnableCondition();
                // The second parameter of each row's enable condition is the provider key passed
                // to createProviderRow, so this finds the row for the entry's provider.
                String checkProvider = (String)enableCondition.getParams()[1];
                if( providerKey.equals( checkProvider ) )
                {
                    rowAction = action;
                    break;
                }
            }

            if( rowAction != null )
            {
                Map<String, List<ConfigProperty>> properties = rowAction.getProperties();
                for( List<ConfigProperty> list : properties.values() )
                {
                    for( ConfigProperty property : list )
                    {
                        String key = property.getKey();
                        Object defaultValue = property.getValue();
                        // Missing keys are filled with the row properties' default values as
                        // strings, so descriptions and equality in save see complete entries. Keys
                        // already present are never overwritten.
                        if( defaultValue != null && !entry.containsKey( key ) )
                        {
                            entry.put( key, defaultValue.toString() );
                        }
                    }
                }
            }

            AuthenticationProvider authenticationProvider = providerMap.get( providerKey );
            AuthenticationDescription description = null;
            boolean isSystem = false;
            String title;
            if( authenticationProvider != null )
            {
                // A regular provider describes its own entry.
                description = authenticationProvider.getAuthenticationDescription( entry, false, false );
            }
            else if( "system".equals( providerKey ) )
            {
                isSystem = true;
                String loginType = entry.get( "logintype" );
                // A system entry without a login type gets the default one written into the entry.
                // providerKey then becomes the login type so the title fallback names that
                // provider, and the matching provider supplies the description.
                if( loginType == null && !systemLogins.isEmpty() )
                {
                    loginType = systemLogins.get( 0 ).getKey();
                    entry.put( "logintype", loginType );
                }
                if( loginType != null )
                {
                    providerKey = loginType;
                }
                for( AuthenticationProvider iprovider : authenticationProviders )
                {
                    if( Objects.equals( iprovider.name(), loginType ) )
                    {
                        authenticationProvider = iprovider;
                        description = authenticationProvider.getAuthenticationDescription( entry, false, false );
                        break;
                    }
                }
            }
            // Title precedence: description display name, then the provider's display name for the
            // entry, then the raw provider key.
            if( description != null )
            {
                title = description.getDisplayName();
                entry.put( "color", description.getColor() );
            }
            else if( authenticationProvider != null )
            {
                title = authenticationProvider.getDisplayName( entry );
            }
            else
            {
                title = providerKey;
            }
            String detailTitle = null;
            // For system rows the specific provider's title moves to the details and the row is
            // titled generically.
            if( isSystem )
            {
                detailTitle = title;
                title = translate( settings, "authentication.system" );
            }
            else if( "guest".equals( providerKey ) )
            {
                String name = entry.get( GUEST_USERNAME );
                // A missing or empty guest name is shown as "guest".
                if( StringFunctions.isEmpty( name ) )
                {
                    name = "guest";
                }
                detailTitle = translate( settings, GUEST_USERNAME ) + ": " + name;
            }
            // "displayname", "color" and "details" are display-only additions; save matches
            // entries including them and then writes back the undecorated stored entry.
            entry.put( "displayname", title );

            if( detailTitle != null )
            {
                entry.put( "details", detailTitle );
            }
        }

        // The row actions become the property's add menu, labeled with the "authentication.add"
        // translation.
        return new ItemListConfigProperty( 0, ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "ItemListAuthentication", value,
                                           translate( settings, "authentication.add" ),
                                           loginProviders.toArray( new ConfigRowAction[0] ) );
    }

    @Nonnull
    private static ConfigRowAction createProviderRow( ConfigProperty dynamicProperty, @Nonnull String providerKey,
                                                      @Nonnull String providerName, boolean multipleDescription, boolean advanced,
                                                      @Nonnull ConfigStructureSettings settings )
    {
        // Builds the row action for one provider: its property group key is providerKey +
        // ".action", and its properties and conditions are collected from every structure provider
        // for that key. Its enable condition is provider == providerKey.
        String propertyGroupKey = providerKey + ".action";

        // A fresh DefaultConfigurationProvider supplies the full list of structure providers, so
        // any provider can contribute fields to a login row, including this class for
        // "guest.action".
        DefaultConfigurationProvider defaultConfigurationProvider = new DefaultConfigurationProvider();
        Set<ConfigProperty> configPropertyList = new HashSet<>();
        for( ConfigStructureProvider p : defaultConfigurationProvider.getStructureProviders() )
        {
            p.addPropertiesTo( configPropertyList, propertyGroupKey, advanced, settings );
        }
        List<ConfigProperty> options = new ArrayList<>( configPropertyList );
        // The system login-type selector is passed in here so it sorts together with the collected
        // fields.
        if( dynamicProperty != null )
        {
            options.add( dynamicProperty );
        }
        Collections.sort( options );

        List<ConfigConditionAction> conditions = new ArrayList<>();
        for( ConfigStructureProvider p : defaultConfigurationProvider.getStructureProviders() )
        {
            p.addConditionsTo( conditions, propertyGroupKey, advanced, settings );
        }

        ConfigAction rowAction = new ConfigAction( propertyGroupKey, providerName );
        ConfigCondition condition = new ConfigCondition( Operation.Equals, "provider", providerKey );
        // Default help page, replaced by "login-" + providerKey when the optional
        // HelpAdminBackdoor reports a page for that key in the settings locale.
        String help = LOGIN_HELP;

        HelpAdminBackdoor helpAdminBackdoor = ServerPluginManager.getInstance().getOptionalInstance( HelpAdminBackdoor.class );
        if( helpAdminBackdoor != null )
        {
            String loginHelpKey = "login-" + providerKey;
            if( helpAdminBackdoor.getHelpPageForKey( settings.getLocale(), loginHelpKey ) != null )
            {
                help = loginHelpKey;
            }
        }
        // The row's category, property group and property map all share the property group key.
        ConfigCategory category = new ConfigCategory( 0, propertyGroupKey, providerName, help );

        List<ConfigPropertyGroup> group = new ArrayList<>();
        group.add( new ConfigPropertyGroup( 0, propertyGroupKey ) );
        Map<String, List<ConfigProperty>> propertyMap = new HashMap<>();
        propertyMap.put( propertyGroupKey, options );
        // Appended after sorting, so the hidden provider field is always last; options is the same
        // list already put in the map, so the map sees it too.
        options.add( new ConfigProperty( 0, "provider", "Hidden", null, providerKey, null, null ) );
        ConfigRowAction action = new ConfigRowAction( rowAction, condition, category, group, propertyMap, conditions );
        // Controls whether the same provider may be added more than once to the list.
        action.setAddMultipleEntriesAllowed( multipleDescription );
        return action;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> activeActions, @Nonnull ConfigStructureSettings settings )
    {
        // Guest row: asks for confirmation when system permissions are off or the all-users group
        // holds the configuration permission, since either gives configuration access without
        // individual permission checks.
        if( GUEST_ACCOUNT_ACTION.equals( categoryKey ) )
        {
            Permission accessConfig = Permission.CONFIGURATION;
            // check if untrusted user can get the configuration
            if( !Boolean.parseBoolean( settings.getValue( ConfigKey.SYSTEMPERMISSION_ENABLED ) )
                            || UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ALLUSERS ).getPermissions().contains( accessConfig ) )
            {
                messages.add( new ConfigValidationMsg( Type.Confirmation, translate( settings, "guest.config.access" ), GUEST_USERNAME ) );
            }
        }
        if( CATEGORY_LOGIN.equals( categoryKey ) )
        {
            ArrayList<HashMap<String, String>> authSettings = parseAuthenticationSettings(
                                                                                          settings.getValue( ConfigKey.AUTHENTICATION_SETTINGS ) );
            // An empty login list is invalid.
            if( authSettings.isEmpty() )
            {
                messages.add( new ConfigValidationMsg( Type.Invalid, translate( settings, ConfigKey.AUTHENTICATION_SETTINGS.getKey() + ".empty" ),
                                                       ConfigKey.AUTHENTICATION_SETTINGS ) );
            }
        }
        if( CATEGORY_USERS_AND_GROUPS.equals( categoryKey ) )
        {
            String systemPermEnabledKey = ConfigKey.SYSTEMPERMISSION_ENABLED.getKey();
            String newValue = settings.getChangedValue( systemPermEnabledKey );
            String oldValue = settings.getOriginalValue( ConfigKey.SYSTEMPERMISSION_ENABLED );
            // Acts only when this change switches system permissions from off to on, and only when
            // the edited configuration is the current one.
            if( newValue != null && Boolean.parseBoolean( newValue ) && !Boolean.parseBoolean( oldValue )
                            && settings.isCurrentConfigurationSelected() )
            {
                Configuration configuration = settings.getConfiguration();
                // Temporarily applies the new value so the permission check sees permissions
                // enabled, then restores the old value before anything else runs.
                configuration.put( systemPermEnabledKey, newValue );
                boolean isUserAccessConfiguration = SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
                configuration.put( systemPermEnabledKey, oldValue );
                if( !isUserAccessConfiguration )
                {
                    // The current user would lose configuration access after the switch, so they
                    // are added to the admin group first.
                    UserGroupManager.getInstance().addUserToGroup( UserManager.getInstance().getCurrentUserAccountID(),
                                                                   UsersAndGroups.GROUPID_ADMIN );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        switch( key )
        {
            // Converts the list sent by the UI into stored authentication settings. Unchanged
            // entries are matched against the display list built from the stored value. New or
            // edited entries are rebuilt by the owning providers' applySettings, and the whole
            // list is saved as JSON.
            case "authentication.settings":
                // reread provider from configuration because the UI value is changed
                ArrayList<HashMap<String, String>> providerSettings = parseAuthenticationSettings(
                                                                                                  settings.getOriginalValue(
                                                                                                                             ConfigKey.AUTHENTICATION_SETTINGS ) );
                // build the properties from the current provider settings and compare it with the UI values to recognize
                // them
                ConfigProperty property = buildLoginProperty( true, settings, true );
                ArrayList<HashMap<String, String>> propertyList = (ArrayList<HashMap<String, String>>)property.getValue();
                // parse the new values
                ArrayList<HashMap<String, String>> updateValues = parseAuthenticationSettings( value );
                List<AuthenticationProvider> authenticationProviders = DynamicExtensionManager.getInstance().get(
                                                                                                                  AuthenticationProvider.class );

                // update the parameters based on the changes in the UI
                Configuration configuration = settings.getConfiguration();
                for( int i = 0; i < updateValues.size(); i++ )
                {
                    HashMap<String, String> updated = updateValues.get( i );
                    // HashMap equality finds an unchanged entry; its index is valid in
                    // providerSettings because both lists were parsed from the same stored value
                    // in the same order. E.g. stored [{provider:"a"}] is shown as [{provider:"a",
                    // displayname:"A", ...}], and an identical entry from the UI saves
                    // {provider:"a"} again.
                    int index = propertyList.indexOf( updated );
                    HashMap<String, String> providerValue;
                    if( index >= 0 )
                    {
                        providerValue = providerSettings.get( index );
                    }
                    else
                    {
                        // A new or edited entry is rebuilt from scratch, and only the provider key
                        // is always kept.
                        providerValue = new HashMap<>();
                        String provider = updated.get( "provider" );
                        if( "system".equals( provider ) )
                        {
                            // For system entries the settings of every system provider are merged;
                            // later providers overwrite equal keys.
                            for( AuthenticationProvider authProvider : authenticationProviders )
                            {
                                if( authProvider instanceof SystemAuthenticationProvider )
                                {
                                    providerValue.putAll( authProvider.applySettings( updated, configuration ) );
                                }
                            }
                            // store the login type for the system authentication also
                            providerValue.put( "logintype", updated.get( "logintype" ) );
                        }
                        else
                        {
                            // The first provider with a matching name applies the settings; an
                            // unknown provider name stores only the provider key.
                            for( AuthenticationProvider authProvider : authenticationProviders )
                            {
                                if( Objects.equals( authProvider.name(), provider ) )
                                {
                                    providerValue.putAll( authProvider.applySettings( updated, configuration ) );
                                    break;
                                }
                            }
                        }
                        providerValue.put( "provider", provider );
                    }
                    updateValues.set( i, providerValue );
                }
                // The entries replace the UI values in place, then the whole list is serialized
                // and stored under the authentication settings key.
                value = new Json().toJson( updateValues );
                settings.save( ConfigKey.AUTHENTICATION_SETTINGS, value );
                return SaveState.SAVE;
            default:
                // Other keys are not handled by this provider.
                return SaveState.NONE;
        }
    }

    /**
     * Parses a JSON array of objects into string-to-string maps, the stored format of the
     * authentication settings.
     */
    @Nonnull
    private static ArrayList<HashMap<String, String>> parseAuthenticationSettings( String value )
    {
        return (ArrayList<HashMap<String, String>>)new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, HashMap.class ) );
    }

}
