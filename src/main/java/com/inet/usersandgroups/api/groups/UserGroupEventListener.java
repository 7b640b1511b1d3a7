package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

/**
 * Implementation of this interface may register to the {@link UserGroupManager}, using the method
 * {@link UserGroupManager#registerListener(UserGroupEventListener)}, to get informed about user group events.
 */
@InternalApi
public interface UserGroupEventListener
{
  /**
   * Method is called after a new group has been created
   * 
   * @param info The info object of the new created group
   */
  void groupCreated( UserGroupInfo info );

  /**
   * Method is called after the name of a group has been changed
   * 
   * @param oldName old name of group
   * @param info The info object of the group with new name
   */
  void groupRenamed( String oldName, UserGroupInfo info );

  /**
   * Method is called after the parent of the underlying group has been changed
   * 
   * @param info The info object of the altered group
   */
  void groupParentChanged( UserGroupInfo info );

  /**
   * Method is called after the data is updated
   * 
   * @param info The info object of the group that has had its data revised
   */
  void groupDataUpdated( UserGroupInfo info );

  /**
   * Method is called after a user group members are updated (even if overall membership remained same)
   * 
   * @param info The info object of the group with updated members
   */
  void groupMembersUpdated( UserGroupInfo info );

  /**
   * Method is called after a group has been deleted
   * 
   * @param info Info object of the deleted group
   */
  void groupDeleted( UserGroupInfo info );
}
