package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence for user groups.
 * <p>
 * If something goes wrong during data reading or writing, a
 * {@link com.inet.usersandgroups.api.PersistenceException} is thrown.
 */
@InternalApi
public interface UserGroupPersistence
{

  /**
   * The initialization of the {@link UserGroupPersistence} implementation.
   * <p>
   * It is called once before any of the other methods of this interface are called. The persistence
   * implementation can throw an {@link IllegalStateException} if it is called again.
   * 
   * @param groupTypes the set of group types with membership, hierarchy, and permission information, at least one
   *                   element, not null
   * @param associationMap the association map containing information about group type and field associations, not null
   */
  void init( Set<GroupTypeDef> groupTypes, FieldAndGroupTypeAssociationMap associationMap );

  /**
   * Saves a new user group in a persistence implementation and returns an up-to-date user group info.
   *
   * @param groupID the ID of the new group, not null
   * @param parentID the parent group ID, can be null if the user group was newly created and not yet added to any group
   * @param groupName the group name, not null
   * @param groupType the group type, not null
   * @param lastModified the last modified time stamp, must not be negative
   * @param groupData the user group data
   * @return the up-to-date user group info
   */
  UserGroupInfo saveNew( @Nonnull GUID groupID,
                         @Nullable GUID parentID,
                         String groupName,
                         GroupType groupType,
                         long lastModified,
                         MutableUserGroupData groupData );

  /**
   * Sets a new name for the group.
   *
   * @param groupID the ID of the group, not null
   * @param groupName the group name, not null
   * @param lastModified last modification time stamp, must not be negative
   * @return an up-to-date {@link UserGroupInfo} with the new name
   */
  UserGroupInfo setGroupName( GUID groupID, String groupName, long lastModified );

  /**
   * Updates the group data and returns an up-to-date user group info.
   *
   * @param groupID the ID of the group, not null
   * @param lastModified the last modified time stamp, must not be negative
   * @param groupData the user group data
   * @return the up-to-date user group info
   */
  UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData );

  /**
   * Adds new members and removes existing ones.
   *
   * @param groupID the ID of the group, not null
   * @param lastModified last modification time stamp, must not be negative
   * @param membersToAdd the members and their membership types to add, non-null map
   * @param membersToRemove the members and their membership types to remove, non-null map
   * @return an up-to-date {@link UserGroupInfo} with all its members
   */
  UserGroupInfo updateMembers( GUID groupID,
                               long lastModified,
                               Map<GUID, Set<MembershipType>> membersToAdd,
                               Map<GUID, Set<MembershipType>> membersToRemove );

  /**
   * Adds new permissions and removes existing ones.
   *
   * If a permission is added that already exists, it is ignored silently. If a permission is removed that does not
   * exist, it is ignored silently.
   *
   * @param groupID the ID of the group, not null
   * @param lastModified last modification time stamp, must not be negative
   * @param permissionsToAdd the permissions to add or non-null set, if the set is empty no permission are added
   * @param permissionsToRemove the permissions to remove or non-null set if the set is empty no permissions are removed
   * @return an up-to-date {@link UserGroupInfo} with all permissions
   */
  UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd,
                                   Set<String> permissionsToRemove );

  /**
   * Sets the given parent group.
   *
   * @param groupID the ID of the group, not null
   * @param parentID the parent group ID or null if this group should not be a child group of any other group
   * @param lastModified last modification time stamp, must not be negative
   * @return an up-to-date {@link UserGroupInfo}
   */
  UserGroupInfo setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID, long lastModified );

  /**
   * Deletes the given user group.
   *
   * @param groupID the ID of the group, not null
   */
  void delete( GUID groupID );

  /**
   * Deletes all user groups.
   */
  void deleteAll();

  /**
   * Returns an iterator iterating over all existing user group infos.
   * <p>
   * The semantics of this method is that the iteration begins with the first user group and ends with the last user
   * group. If new data was added after the iteration has begun, it is not guaranteed that this new data will be
   * contained in the iteration sequence. If new data was removed after the iteration has begun, it is not guaranteed
   * that this removed data will not be contained in the iteration sequence. If data was changed after the iteration has
   * begun, the implementation should return at least one snapshot of that data, created before the change or
   * afterwards.
   *
   * @return the iterator
   */
  Iterator<UserGroupInfo> getUserGroupInfoIterator();

}
