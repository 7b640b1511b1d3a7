package com.inet.logging;

import com.inet.classloader.I18nMessages;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Locale;

/**
 * Types of events for system administration.
 */
public enum SystemEventLog
{
    /** the server was started */
    ServerStarted,
    /** the server was stopped */
    ServerStopped,
    /** the server was restarted */
    ServerRestarted,
    /** the configuration of a plugin or the core system was changed */
    ConfigurationChanged;

    private static final EventLog<SystemEventLog> eventLog = EventLog.register( "system" );

    /**
     * SecurityEventLog also uses this message bundle.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.logging.i18n.Logging", UsersAndGroups.class );

    public void log( Object... params )
    {
        // The key is "eventlog." plus the constant name, e.g. "eventlog.ServerStarted". No remote
        // address is passed.
        String msg = MSG.getMsg( Locale.getDefault(), "eventlog." + name(), params );
        eventLog.log( this, msg, null );
    }

}
