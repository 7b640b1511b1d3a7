package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.logging.EventLog;
import com.inet.logging.SystemEventLog;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Types of events for changes of user accounts and user groups.
 */
public enum UsersAndGroupsEventLog
{
    /** a user account was created */
    UserCreated,
    /** data of a user account was changed */
    UserDataChanged,
    /** a user account was locked with a blocking notice */
    UserBlockingNoticeSet,
    /** the blocking notice of a user account was removed */
    UserBlockingNoticeRemoved,
    /** a login was added to a user account */
    UserLoginAdded,
    /** a login was removed from a user account */
    UserLoginRemoved,
    /** permissions were granted to a user account */
    UserPermissionsAdded,
    /** permissions were revoked from a user account */
    UserPermissionsRemoved,
    /** a user account was deleted */
    UserDeleted,
    /** a user account was reactivated */
    UserReactivated,
    /** a user account was deactivated */
    UserDeactivated,
    /** a user group was created */
    GroupCreated,
    /** data of a user group was changed */
    GroupDataChanged,
    /** a user group was deleted */
    GroupDeleted,
    /** a member was added to a user group */
    GroupMemberAdded,
    /** a member was removed from a user group */
    GroupMemberRemoved,
    /** permissions were granted to a user group */
    GroupPermissionsAdded,
    /** permissions were revoked from a user group */
    GroupPermissionsRemoved;

    /**
     * One event log, named "usersandgroups", is registered once for the whole enum when the class
     * loads. Each constant is logged under its own name.
     */
    private static final EventLog<UsersAndGroupsEventLog> eventLog = EventLog.register( "usersandgroups" );

    /**
     * Log this event for a user account or user group. The message is built from the description of the object and the
     * parameters; the ID of the object is logged as data.
     *
     * @param objectID the ID of the user account or user group
     * @param objectDesc the display name of the user account or user group
     * @param params further parameters of the message
     */
    public void log( @Nullable GUID objectID, String objectDesc, Object... params )
    {
        // The description becomes the first message argument, so the placeholders of params start
        // at index 1. For example, params {"x"} gives args {objectDesc, "x"}.
        Object[] args = new Object[params.length + 1];
        args[0] = objectDesc;
        System.arraycopy( params, 0, args, 1, params.length );
        // The message key is "eventlog." plus the constant name, e.g. "eventlog.UserCreated",
        // formatted in the default locale of the server.
        String msg = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), args );
        // A null ID is passed on as null data instead of calling toString on it.
        eventLog.log( this, msg, objectID == null ? null : objectID.toString() );
    }
}
