package com.inet.usersandgroups;

import com.inet.id.GUID;

/**
 * Writes events of the {@link UsersAndGroupsEventLog}. The user and group managers log through a wrapper so that the
 * logging can be switched off.
 */
@FunctionalInterface
public interface UsersAndGroupsEventLogWrapper
{
    /**
     * Log an event.
     *
     * @param eventLog the event
     * @param objectID the ID of the user account or user group
     * @param objectDesc the display name of the user account or user group
     * @param parameters further parameters of the message
     */
    void log( UsersAndGroupsEventLog eventLog, GUID objectID, String objectDesc, Object... parameters );
}
