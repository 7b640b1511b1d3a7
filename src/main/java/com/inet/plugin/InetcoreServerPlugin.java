package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationProvider;
import com.inet.config.ConfigurationManager;
import com.inet.config.migrator.AuthenticationConfigurationMigrator;
import com.inet.http.error.JsonErrorHandlerProvider;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.permissions.AnonymousAuthenticationProvider;
import com.inet.plugin.veto.VetoPower;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.CoreGroupTypeDef;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.AccountSettingsTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.CurrencyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.EmptyTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.LoginTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.MultilineTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.SelectTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.StringTakeoutDataRenderer;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * The plugin of the core itself, added by {@link ServerPluginManager#init(ServerPluginDescription)} to every server.
 * It registers the extensions that the core provides: the anonymous login, the JSON error pages, the core user
 * fields, the vetoes of the user and group search indexes and the takeout data renderers; it adds the migrator of the
 * old login settings. Its description comes from
 * the plugin.properties in this package (id "inetcore", flag "core").
 */
@InternalApi
public class InetcoreServerPlugin implements ServerPlugin
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( @Nonnull ServerPluginManager spm )
    {
        // This runs in the registration phase, before any plugin's init, so these core extensions
        // are there when other plugins request them in init.
        spm.register( AuthenticationProvider.class, new AnonymousAuthenticationProvider() );
        spm.register( ServletErrorHandlerProvider.class, new JsonErrorHandlerProvider() );

        spm.register( UserField.class, UsersAndGroups.FIELD_EMAIL );
        spm.register( UserField.class, UsersAndGroups.FIELD_FIRSTNAME );
        spm.register( UserField.class, UsersAndGroups.FIELD_LASTNAME );
        spm.register( UserField.class, UsersAndGroups.FIELD_USER_LOCKED );
        spm.register( UserField.class, UsersAndGroups.FIELD_NOTIFICATIONSETTINGS );
        spm.register( UserField.class, UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG );

        // The four core group types; each predefined group of CoreGroupTypeDef is registered on
        // its own below.
        spm.register( GroupTypeDef.class, CoreGroupTypeDef.ADMIN );
        spm.register( GroupTypeDef.class, CoreGroupTypeDef.ALLUSERS );
        spm.register( GroupTypeDef.class, CoreGroupTypeDef.AUTH );
        spm.register( GroupTypeDef.class, CoreGroupTypeDef.STANDARD );
        for( PredefinedUserGroup group : CoreGroupTypeDef.PREDEFINED_GROUPS )
        {
            spm.register( PredefinedUserGroup.class, group );
        }

        // Per the comment in init, the search indexes of users and groups are built through these
        // veto powers, so the core has no other place that builds them.
        spm.register( VetoPower.class, UserManager.getVetoPower() );
        spm.register( VetoPower.class, UserGroupManager.getVetoPower() );

        // the first renderer is the default for field types without an own renderer
        spm.register( TakeoutDataRenderer.class, new StringTakeoutDataRenderer() );
        // StringTakeoutDataRenderer must stay the first registration above this line, as it is the
        // default; the following ones can be reordered among themselves without changing the
        // default.
        spm.register( TakeoutDataRenderer.class, new MultilineTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new CurrencyTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new SelectTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new LoginTakeoutDataRenderer() );
        spm.register( TakeoutDataRenderer.class, new AccountSettingsTakeoutDataRenderer() );
        // The migrator below is added in the registration phase, so it is in place before any
        // plugin is initialized.
        spm.register( TakeoutDataRenderer.class, new EmptyTakeoutDataRenderer() );

        // the old login settings of the configurations move to the authentication settings
        ConfigurationManager.getInstance().addConfigurationMigrator( new AuthenticationConfigurationMigrator() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( @Nonnull HelpProviderContainer container )
    {
        // the core has no help pages of its own; the application plugins bring them
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( @Nonnull ServerPluginManager spm )
    {
        // the core services start on first use; the search indexes are built by the registered veto powers
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // the core services are stopped by the shutdown of the server
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // the core services start again on first use
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uninstall( boolean isFullUninstall )
    {
        // the data of the core is removed by the uninstaller itself
    }
}
