package com.inet.logging;

import com.inet.http.servlet.SessionStore;

import java.util.Locale;

/**
 * Types of events for Events relevant to security.
 */
public enum SecurityEventLog
{
    /** the user logged in */
    UserLogin,
    /** the user logged out */
    UserLogout,
    /** the user login was deactivated */
    DeactivatedUser,
    /** the user could not login */
    LoginFailed,
    /** the web session was destroyed */
    SessionDestroyed;

    /**
     * Registers the "security" event category once, when the enum is initialized.
     */
    private static final EventLog<SecurityEventLog> eventLog = EventLog.register( "security" );

    public void log( Object... params )
    {
        // The key is "eventlog." plus the constant name, e.g. "eventlog.LoginFailed", formatted in
        // the default locale with params.
        String msg = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), params );
        eventLog.log( this, msg, null, remoteAddress() );
    }

    /**
     * Null when the lookup throws, so logging an event never fails on it.
     */
    private static String remoteAddress()
    {
        try
        {
            return SessionStore.getRemoteAddr();
        }
        catch( Throwable e )
        {
            return null;
        }
    }

}
