package com.inet.usersandgroups.api.ui;

/**
 * The kind of an entry in the users and groups UI.
 */
public enum Type
{
    /** a user account */
    user,
    /** a user group */
    group
}
