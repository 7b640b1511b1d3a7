/*
 * Builds a fully initialised group manager over either the normal or the recovery-enabled store.
 * The flag picks the persistence folder, the search engine mode and the user manager, so all three
 * refer to the same data set. Plugin-supplied group types, group fields, field associations and
 * predefined groups are passed to init before any listener is attached. Plugin event listeners are
 * then registered, or event logging is switched off instead.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.RecoveryEnabledPersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.BaseUserGroupManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.file.Path;
import java.util.List;

/**
 * {@link UserGroupManagerFactory} implementation with creating BaseUserGroupManager configured with all necessary
 * things.
 *
 */
public class BaseUserGroupManagerFactory implements UserGroupManagerFactory
{

    @Override
    public UserGroupManager createManager( boolean originalInRecoveryMode, SearchIndexVeto searchIndexVeto )
    {
        // The recovery flag selects which persistence singleton supplies the folder, so group data
        // lives in the recovery store whenever that variant is requested.
        Path persistenceFolder =
            (originalInRecoveryMode ? RecoveryEnabledPersistence.getInstance()
                            : Persistence.getInstance()).getPersistenceFolder();
        FileSystemUserGroupPersistence persistence = new FileSystemUserGroupPersistence( persistenceFolder );
        UserGroupSearchEngine searchEngine = new UserGroupSearchEngine( originalInRecoveryMode );
        searchEngine.setSearchIndexVeto( searchIndexVeto );

        UserManager userManager;
        if( originalInRecoveryMode )
        {
            // The user manager is chosen by the same flag so that groups are resolved against
            // users from the same store as the groups themselves.
            userManager = UserManager.getRecoveryEnabledInstance();
        }
        else
        {
            userManager = UserManager.getInstance();
        }
        BaseUserGroupManager userGroupManager =
            new BaseUserGroupManager( persistence, searchEngine, userManager );

        final ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        final List<GroupTypeDef> groupTypeDefs = serverPluginManager.get( GroupTypeDef.class );
        // The raw cast turns the plugin list into the parameterised element type that init
        // expects; it is unchecked, so every registered field is handled as holding Object.
        final List<UserGroupField<Object>> userGroupFields = (List)serverPluginManager.get( UserGroupField.class );
        final List<FieldAndGroupTypeAssociation> fieldAndGroupTypeAssociations = serverPluginManager.get( FieldAndGroupTypeAssociation.class );
        final List<PredefinedUserGroup> predefinedUserGroups = serverPluginManager.get( PredefinedUserGroup.class );
        try
        {
            // Init runs before listeners are attached; a failure is logged as fatal and then
            // handed to ErrorCode.throwAny.
            userGroupManager.init( groupTypeDefs, userGroupFields, fieldAndGroupTypeAssociations,
                                   predefinedUserGroups );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().fatal( e );
            ErrorCode.throwAny( e );
        }
        // Because && binds tighter than ||, listeners are registered when neither help center nor
        // recovery mode is active, or whenever the recovery store was requested. Example: recovery
        // mode on with the flag false disables logging; recovery mode on with the flag true
        // registers listeners.
        if( !ConfigurationManager.isHelpCenterMode() && !ConfigurationManager.isRecoveryMode()
            || originalInRecoveryMode )
        {
            serverPluginManager.get( UserGroupEventListener.class ).
                forEach( l -> userGroupManager.registerListener( l ) );
        }
        else
        {
            userGroupManager.disableLoggingEvents(); // do not write anything for the HC or Recovery Mode
        }
        return userGroupManager;
    }
}
