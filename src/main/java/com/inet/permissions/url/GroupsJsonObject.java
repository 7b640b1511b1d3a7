package com.inet.permissions.url;

import com.inet.annotations.JsonData;

/**
 * The stored permissions of a group: its ID and the names of its permission types, in the same form as those of a
 * user account.
 */
@JsonData
class GroupsJsonObject extends UsersJsonObject
{
}
