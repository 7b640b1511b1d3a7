/*
 * Builds a fully initialised user manager over the normal or recovery-enabled store; the flag
 * chooses both the persistence folder and the search engine mode. Plugin-supplied user fields are
 * passed to init first, and only afterwards are plugin event listeners attached, or event logging
 * turned off when help center or recovery mode is active and the normal store was requested.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.RecoveryEnabledPersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.nio.file.Path;
import java.util.List;

/**
 * {@link UserManagerFactory} implementation with creating BaseUserManager configured with all necessary
 * things.
 *
 */
public class BaseUserManagerFactory implements UserManagerFactory
{

    @Override
    public UserManager createManager( boolean originalInRecoveryMode, SearchIndexVeto searchIndexVeto )
    {
        // The flag decides whether users are read from and written to the recovery store or the
        // normal one.
        Path persistenceFolder =
            (originalInRecoveryMode ? RecoveryEnabledPersistence.getInstance()
                            : Persistence.getInstance()).getPersistenceFolder();
        FileSystemUserPersistence persistence = new FileSystemUserPersistence( persistenceFolder );
        UserSearchEngine searchEngine = new UserSearchEngine( originalInRecoveryMode );
        searchEngine.setSearchIndexVeto( searchIndexVeto );

        BaseUserManager userManager = new BaseUserManager( persistence, searchEngine );

        final ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        // Unchecked raw cast from the plugin list to the element type init expects; each field is
        // then treated as holding Object.
        final List<UserField<Object>> userFields = (List)serverPluginManager.get( UserField.class );
        try
        {
            // A failing init is logged as fatal and handed to ErrorCode.throwAny, before any
            // listener has been attached.
            userManager.init( userFields );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().fatal( e );
            ErrorCode.throwAny( e );
        }
        // && binds tighter than ||: for example, recovery mode on with the flag false disables
        // logging, while the flag true always registers listeners.
        if( !ConfigurationManager.isHelpCenterMode() && !ConfigurationManager.isRecoveryMode()
            || originalInRecoveryMode )
        {
            serverPluginManager.get( UserEventListener.class ).
                forEach( l -> userManager.registerListener( l ) );
        }
        else
        {
            userManager.disableLoggingEvents(); // do not write anything for the HC or Recovery Mode
        }
        return userManager;
    }
}
