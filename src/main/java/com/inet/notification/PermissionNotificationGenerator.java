/*
 * Works out which users should get a notification, based on a set of system permissions.
 * isForCurrentUser checks the permissions for the caller. getTargetUserIds collects the members of
 * groups found by one search and the users found by another; both searches come from the same
 * builder and differ only in one group-type or account-type condition.
 */
package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A generic notification generator which create notification for {@link Permission}.
 */
@InternalApi
public abstract class PermissionNotificationGenerator extends NotificationGenerator {

    /**
     * Any one of these permissions qualifies; both the access check and the searches use them as
     * alternatives.
     */
    private final Permission[] permissions;

    /**
     * Default generator that provide configuration notifications.
     */
    public PermissionNotificationGenerator() {
        // Without arguments the generator targets users with the configuration permission.
        this(Permission.CONFIGURATION);
    }

    /**
     * Generator that provide notifications for users with any of the given permissions.
     *
     * @param permissions the permissions
     */
    public PermissionNotificationGenerator(Permission...permissions) {
        this.permissions = permissions;
    }

    @Override
    public boolean isForCurrentUser() {
        return SystemPermissionChecker.checkAccess(permissions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<GUID> getTargetUserIds() {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserGroupInfo allUsers = groupManager.getGroup(UsersAndGroups.GROUP_ALLUSERS);
        // An empty set is returned when system permissions are disabled or when the all-users
        // group already holds one of the permissions.
        if ((!SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get()
                || allUsers.getPermissions().stream()
                        .anyMatch(Arrays.asList(permissions)::contains))) {
            return Collections.EMPTY_SET;
        }
        Set<GUID> result = new HashSet<>();
        // Members of each matching group are added; a group ID that no longer resolves is skipped,
        // and the set removes duplicates.
        for (GUID group : groupManager.getSearchEngine().simpleSearch(buildSearchCommand(true))) {
            UserGroupInfo info = groupManager.getGroup(group);
            if (info != null) {
                result.addAll(info.getMemberIDs());
            }
        }
        result.addAll(UserManager.getInstance().getSearchEngine().simpleSearch(buildSearchCommand(false)));
        return result;
    }

    /**
     * Builds one OR expression over the permission keys plus either the admin group type or the
     * Administrator account type. For CONFIGURATION and a group search this gives permissions
     * KeyEquals its key OR grouptype equals the admin type.
     */
    private SearchCommand buildSearchCommand(boolean forGroup) {
        OrSearchExpression groupCommand = new OrSearchExpression();
        for (Permission p : permissions) {
            groupCommand.add(
                    new SearchCondition("permissions", SearchCondition.SearchTermOperator.KeyEquals, p.getKey()));
        }
        if (forGroup) {
            groupCommand.add(new SearchCondition("grouptype", SearchCondition.SearchTermOperator.Equals,
                    UsersAndGroups.GROUPTYPE_ADMIN.getName()));
        } else {
            groupCommand.add(
                    new SearchCondition("useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Administrator.name()));
        }
        return new SearchCommand(groupCommand);
    }

}
