package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.usersandgroups.api.BaseUserGroupManagerFactory;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@code UserGroupManager} manages the user groups.
 */
@InternalApi
public abstract class UserGroupManager
{
  /**
   * Implementation of the lazy singleton pattern
   */
  private static class InstanceHolder
  {
    /**
     * Singleton of the {@code UserGroupManager}, which is not having recovery data
     */
    private static UserGroupManager instance = createInstance( false );

    /**
     * Singleton of the {@code UserGroupManager}, which uses recovery data
     */
    private static UserGroupManager recoveryInstance = createInstance( true );

    /**
     * Outcome by mode. Help center: a base manager serves both singletons. Recovery mode: a base
     * manager without recovery data, and a plugin-loaded manager with it. Normal mode: one
     * plugin-loaded manager serves both. Returning instance relies on instance being initialized
     * before recoveryInstance. The two fields must keep their declaration order; swapped, this
     * returns null.
     */
    private static UserGroupManager createInstance( boolean provideRecoveryData )
    {
      if( ConfigurationManager.isHelpCenterMode() )
      {
        if( provideRecoveryData )
        {
          return instance;
        }
        return createBaseInstance();
      }
      if( ConfigurationManager.isRecoveryMode() )
      {
        if( provideRecoveryData )
        {
          return loadInstance( provideRecoveryData );
        }
        return createBaseInstance();
      }
      if( provideRecoveryData )
      {
        return instance;
      }
      return loadInstance( provideRecoveryData );
    }

    private static UserGroupManager createBaseInstance()
    {
      // The base manager gets no recovery data and no search index veto, unlike managers from
      // loadInstance.
      return new BaseUserGroupManagerFactory().createManager( false, null );
    }

    private static UserGroupManager loadInstance( boolean provideRecoveryData )
    {
      // Without a registered factory plugin, the base factory is used.
      UserGroupManagerFactory inst = ServerPluginManager.getInstance().getOptionalInstance( UserGroupManagerFactory.class );
      if( inst == null )
      {
        inst = new BaseUserGroupManagerFactory();
      }
      // searchIndexVeto is a static of the outer class. It is already set, because the outer class
      // initializes before this holder is first touched.
      return inst.createManager( provideRecoveryData, searchIndexVeto );
    }
  }

  private static boolean initialized = false;

  /**
   * Must stay declared before searchIndexVetoPower, which reads it during static initialization.
   */
  private static SearchIndexVeto searchIndexVeto = new SearchIndexVeto( "User Group Search Index" );

  /**
   * The callback only forces both singletons to be created; the returned managers are discarded.
   */
  private static SearchIndexVetoPower searchIndexVetoPower = new SearchIndexVetoPower( searchIndexVeto, () -> {
    getInstance();
    getRecoveryEnabledInstance();
  } );

  /**
   * @return the SearchIndexVetoPower
   */
  public static SearchIndexVetoPower getVetoPower()
  {
    return searchIndexVetoPower;
  }

  private static void initialize()
  {
    // The flag is set only after the lookup returns. A lookup that throws is retried on the next
    // call.
    if( initialized )
    {
      return;
    }
    // The result is discarded; the call is made only to load the user manager factory before any
    // group manager is created.
    ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
    initialized = true;
  }

  /**
   * @return the instance of the {@link UserGroupManager} with no recovery data
   */
  public static UserGroupManager getInstance()
  {
    initialize(); // forces user manager system initialisation.
    // First access creates both singletons at once, since they live in the same holder class.
    return InstanceHolder.instance;
  }

  /**
   * @return the instance of the {@link UserGroupManager}, which may return recovery data
   */
  public static UserGroupManager getRecoveryEnabledInstance()
  {
    initialize(); // forces user manager system initialisation.
    return InstanceHolder.recoveryInstance;
  }

  /**
   * Adds a new user group.
   *
   * @param groupName the name of the new group
   * @param groupType the type of this group
   * @param optionalData any optional data specific for this group type
   * @return the GUID of the newly created group
   */
  public abstract GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData optionalData );

  /**
   * Adds a new user group.
   *
   * @param parent optional GroupID of parent group
   * @param groupName the name of the new group
   * @param groupType the type of this group
   * @param optionalData any optional data specific for this group type
   * @return the GUID of the newly created group
   */
  public abstract GUID createGroup( @Nullable GUID parent, String groupName, GroupType groupType, MutableUserGroupData optionalData );

  /**
   * Sets the parent group of a group.
   *
   * @param groupID ID of the group to alter
   * @param parent optional GroupID of parent group
   */
  public abstract void setParentGroup( @Nonnull GUID groupID, @Nullable GUID parent );

  /**
   * Removes the user group with the specified name.
   *
   * @param groupID the GUID of the group that is to be deleted
   */
  public abstract void deleteGroup( GUID groupID );

  /**
   * Renames the user group with the specified name.
   *
   * @param groupID the GUID of the group that is to be renamed
   * @param newName the new name for the group
   */
  public abstract void renameGroup( GUID groupID, String newName );

  /**
   * Adds a user to a group.
   *
   * @param groupID the group GUID.
   * @param userID the GUID of the user
   * @param membershipType one optional type of membership or none for default membership
   */
  public abstract void addUserToGroup( GUID groupID, GUID userID, MembershipType... membershipType );

  /**
   * Removes a user from a group.
   *
   * @param groupID the group GUID.
   * @param userID the GUID of the user
   * @param membershipType one optional type of membership or none for default membership
   */
  public abstract void removeUserFromGroup( GUID groupID, GUID userID, MembershipType... membershipType );

  /**
   * Updates a user groups data
   *
   * @param groupID GUID of the user group
   * @param groupData new group data that should be updated
   */
  public abstract void updateGroupData( GUID groupID, MutableUserGroupData groupData );

  /**
   * Updates the user groups member assign-map
   *
   * @param groupID GUID of the user group
   * @param toSet new member-assignments to create
   * @param toRemove old member-assignments to remove
   */
  public abstract void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> toSet, Map<GUID, Set<MembershipType>> toRemove );

  /**
   * Update method which updates the members of a group and the memberships of a user in one single step
   *
   * @param groupID GUID of the user group
   * @param groupSetMap new member-assignments to create
   * @param groupRemoveMap old member-assignments to remove
   */
  public abstract void updateUserGroupMembership( GUID groupID,
                                                  Map<GUID, Set<MembershipType>> groupSetMap,
                                                  Map<GUID, Set<MembershipType>> groupRemoveMap );

  /**
   * Update the group permissions
   *
   * @param groupID the group GUID.
   * @param add permissions to add
   * @param remove permissions to remove
   */
  public abstract void updateGroupPermissions( GUID groupID, Set<Permission> add, Set<Permission> remove );

  /**
   * removes all user-group assignment for the given user
   * 
   * @param userID ID of user to be removed from all groups
   */
  public abstract void removeUserFromAllGroups( GUID userID );

  /**
   * @return groups with id=displayname ( nametemplate evaluated ) This is used to have internationlized groupnames,
   *         which are stored local only. The displaynames are replaced with an unique name and configuration.
   */
  public abstract Map<String, String> getAllGroupDisplayNames();

  /**
   * @return a list of all user groups
   */
  public abstract Set<UserGroupInfo> getAllGroups();

  /**
   * @param groupType GroupType to filter for
   * @return a list of all user groups filtered for specific type
   */
  public abstract Set<UserGroupInfo> getGroups( GroupType groupType );

  /**
   * @param userID the user GUID
   * @return a set of all groups the user is a group member
   */
  public abstract Set<UserGroupInfo> getGroupsForUser( GUID userID );

  /**
   * Finds the user group with the given GUID.
   *
   * @param groupID the GUID of the group
   * @return the UserGroupInfo of requested user group
   */
  public abstract UserGroupInfo getGroup( GUID groupID );

  /**
   * Finds the user group with the given name. This groups checks if a group with this name exists. If there exists more
   * groups with the same name an additional identifier may be needed to determining the right group.
   *
   * @param name the name of the group
   * @param type the type of the group
   * @return the UserGroupInfo of requested user group
   */
  public abstract UserGroupInfo getGroup( String name, GroupType type );

  /**
   * Finds the user group with the given name. This groups checks if a group with this name exists. If there exists more
   * groups with the same name an additional identifier may be needed to determining the right group.
   *
   * @param key as UserGroupKey
   * @return the UserGroupInfo of requested user group
   */
  public UserGroupInfo getGroup( @Nonnull UserGroupKey key )
  {
    // Resolves through the name-and-type lookup, so a missing group gives whatever that overload
    // returns.
    return getGroup( key.getName(), key.getType() );
  }

  /**
   * @return all groups that should be shown as permission group on login dialog plus fallback group "All"
   */
  public abstract Set<String> getNamesOfAuthGroupsWithPermissions();

  /**
   * Register a listener at the UserGroupManager. this listener will be informed if something has changed. If listener
   * is already registered, nothing changes.
   *
   * @param listener to register for listening
   */
  public abstract void registerListener( UserGroupEventListener listener );

  /**
   * De-registers listener from UserGroupManager.
   *
   * @param listener listener to de-register
   */
  public abstract void unregisterListener( UserGroupEventListener listener );

  /**
   * Returns a list of all {@link UserGroupField}s that are registered in the {@link ServerPluginManager}.
   * 
   * @return list of all available {@link UserGroupField}s
   */
  public abstract List<UserGroupField<?>> getAllFields();

  /**
   * @param tag the name of the field
   * @return null or the found field
   */
  public abstract <T> UserGroupField<T> getField( String tag );

  public abstract SearchResult<GUID> search( String filter,
                                             List<SearchExpression> searchExpressions,
                                             List<SearchExpression> postFilters,
                                             int limit,
                                             SearchID searchID );

  /**
   * @return search engine for the user groups
   */
  public abstract IndexSearchEngine<GUID> getSearchEngine();

  /**
   * @return the number of index entries for the group name tag
   */
  public int getIndexCount()
  {
    IndexSearchEngine<GUID> searchEngine = getSearchEngine();
    // Counts entries under the group name tag only.
    return searchEngine.getIndexCount( searchEngine.getTag( "groupname" ) );
  }

  /**
   * Reset all data and create a base user database instance. The default implementation is not supported.
   * 
   * @param newDir the new data storage
   * @throws IOException if files could not be deleted
   */
  public void hardResetPersistenceFromGroupsDirectory( Path newDir ) throws IOException
  {
    // The base implementation always throws; only subclasses that support a reset override it.
    throw new UnsupportedOperationException();
  }

  /**
   * Find the full hierarchical display name.
   * 
   * @param info the user group info
   * @return the full hierarchical name using path syntax
   */
  public String getFullDisplayName( @Nonnull UserGroupInfo info )
  {
    // Walks up the parent chain recursively. A parent ID that getGroup cannot resolve ends the
    // path there, as if the group were a root. Example: root A with child B gives A \ B. Parent
    // links must not form a cycle, otherwise the recursion never ends.
    GUID parentID = info.getParentID();
    UserGroupInfo parent = parentID == null ? null : getGroup( parentID );
    if( parent == null )
    {
      return info.getDisplayName();
    }
    return getFullDisplayName( parent ) + " \\ " + info.getDisplayName();
  }

}
