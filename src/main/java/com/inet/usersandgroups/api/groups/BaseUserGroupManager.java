package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.error.ServiceUnavailableException;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableMapCache;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.search.SearchResult;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.UsersAndGroupsEventLogWrapper;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link UserGroupManager} that performs operations that are
 * not dependent on the type and details of used persistence layer such as
 * validation of data against additional dynamic rules defined in other areas of
 * UsersAndGroups API, and maintaining user-group search engine. Relies on
 * an implementation of {@link UserGroupPersistence} for actual persistence
 * related operations.
 * 
 */
@InternalApi
public class BaseUserGroupManager extends UserGroupManager {

  /**
   * List of group data keys reserved for internal purposes and not available
   * for use when registering fields.
   */
  public static final List<String> RESERVED_FIELD_KEYS =
      Collections.unmodifiableList( Arrays.asList( "groupname", "grouptype", "memberid", "permissions" ) );

  /**
   * Reentrant because updateUserGroupMembership and removeUserFromAllGroups hold the write lock
   * while calling updateGroupMembers, which takes it again on the same thread. A non-reentrant
   * lock would deadlock there. A thread holding only the read lock cannot upgrade to the write
   * lock.
   */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  private final Lock readLock = rwLock.readLock();
  private final Lock writeLock = rwLock.writeLock();

  private final UserGroupPersistence persistence;

  private final UserGroupSearchEngine searchEngine;

  /**
   * Provides the members of groups of type GROUPTYPE_AUTH.
   */
  private final AuthGroupMembersProvider authMembersProvider;

  /**
   * Search data cache backed by the group info cache.
   */
  private UserGroupSearchDataCache searchDataCache;

  private Map<String, GroupTypeDef> groupTypeDefs;

  private List<UserGroupField<Object>> groupFields;

  private FieldAndGroupTypeAssociationMap fieldAssociations;

  private final EventDispatcher<UserGroupEventListener> eventDispatcher;

  /**
   * Every read is served from this cache. Persistence is read only at load and on reset.
   */
  private final SessionSafeCache<GUID, UserGroupInfo> groupInfoCache;

  /**
   * By default each entry is forwarded to the event log unchanged; disableLoggingEvents swaps it
   * for a no-op.
   */
  private UsersAndGroupsEventLogWrapper eventLogWrapper = ( el,
                                                            objectID,
                                                            objectDesc,
                                                            parameters ) -> el.log( objectID, objectDesc, parameters );

  /**
   * Opened once, when the background init thread leaves its retry loop. Until then
   * awaitInitialization blocks callers, or throws ServiceUnavailableException on the GUI thread.
   */
  private CountDownLatch initLatch = new CountDownLatch( 1 );

  private List<PredefinedUserGroup> predefinedGroups;

  /**
   * Instantiate this class with given implementation of
   * {@link UserGroupPersistence} and {@link UserGroupSearchEngine}.
   * 
   * @param persistence {@link UserGroupPersistence} implementation to be used
   *          as persistence layer.
   * @param searchEngine the search engine.
   * @param authGroupMembersProvider the members provider for group of type
   *          GROUPTYPE_AUTH
   */
  public BaseUserGroupManager( UserGroupPersistence persistence, UserGroupSearchEngine searchEngine,
                               AuthGroupMembersProvider authGroupMembersProvider ) {
    super();
    this.eventDispatcher = new EventDispatcher<>();
    this.groupInfoCache = new SessionSafeCache<>();

    if( persistence == null ) {
      throw new IllegalArgumentException( "persistence must not be null" );
    }
    if( searchEngine == null ) {
      throw new IllegalArgumentException( "search engine must not be null" );
    }
    if( authGroupMembersProvider == null ) {
      throw new IllegalArgumentException( "provider of auth group members must not be null" );
    }

    this.persistence = persistence;
    this.searchEngine = searchEngine;
    this.authMembersProvider = authGroupMembersProvider;
  }

  /**
   * Disable logging of events.
   */
  public void disableLoggingEvents() {
    // Affects every later log call, including those from initialize().
    eventLogWrapper = ( el,
                        objectID,
                        objectDesc,
                        parameters ) -> {
      // do nothing
    };
  }

  /**
   * Initializes this class with the given group types, fields, associations of
   * fields and group types, and predefined groups.
   * <p>
   * Loading all groups from persistence, creating missing predefined groups and
   * initializing the search engine is done in a separate thread.
   * 
   * @param groupTypes a non-{@code null}, non-empty list of group types
   * @param groupFields a non-{@code null} list of fields
   * @param associations a non-{@code null} list of associations
   * @param predefinedGroups list of user groups that have to be present in the
   *          persistence
   * @throws java.io.IOException if the initialization failed
   */
  public void init( List<GroupTypeDef> groupTypes, List<UserGroupField<Object>> groupFields,
                    List<FieldAndGroupTypeAssociation> associations, List<PredefinedUserGroup> predefinedGroups )
    throws IOException {
    this.predefinedGroups = predefinedGroups;

    UsersAndGroups.throwIfNullOrContainsNull( groupTypes, "list \"groupTypes\"" );
    if( groupTypes.isEmpty() ) {
      throw new IllegalArgumentException( "there must be at least one group type" );
    }
    UsersAndGroups.throwIfNullOrContainsNull( groupFields, "list \"groupFields\"" );
    UsersAndGroups.throwIfRegisteredFieldsHaveNonUniqueKeys( groupFields, UserGroupField.class );
    UsersAndGroups.throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( RESERVED_FIELD_KEYS, groupFields,
                                                                         UserGroupField.class );
    UsersAndGroups.throwIfNullOrContainsNull( associations, "list \"associations\"" );
    fieldAssociations = new FieldAndGroupTypeAssociationMap( groupFields, associations );
    UsersAndGroups.throwIfNullOrContainsNull( predefinedGroups, "list \"predefinedGroups\"" );
    if( !predefinedGroups.isEmpty() ) {
      List<GroupType> predefinedTypes =
                                      predefinedGroups.stream().map( PredefinedUserGroup::getType ).collect( Collectors.toList() );
      List<GroupType> includedTypes =
                                    groupTypes.stream().map( GroupTypeDef::getGroupType ).collect( Collectors.toList() );
      // What remains are types of predefined groups that have no registered definition. Example:
      // predefined types [A, B] with registered [A] leave [B], and the message names B. The reduce
      // below has at least one element, so get() cannot fail.
      predefinedTypes.removeAll( includedTypes );
      if( !predefinedTypes.isEmpty() ) {
        throw new IllegalArgumentException( "given group types must contain all types of predefined groups, "
                                            + "non-included types: "
                                            + predefinedTypes.stream().map( GroupType::getName ).reduce( ( s1,
                                                                                                          s2 ) -> s1
                                                                                                                  + ", "
                                                                                                                  + s2 )
                                                             .get() );
      }
      // Duplicates are judged by group key, not by GUID. Example: three predefined groups whose
      // keys give two distinct values fail with 3 != 2.
      if( predefinedGroups.size() != predefinedGroups.stream()
                                                     .map( PredefinedUserGroup::getGroupKey )
                                                     .distinct()
                                                     .count() ) {
        throw new IllegalArgumentException( "given list of predefined groups must not contain duplicates: "
                                            + predefinedGroups.stream()
                                                              .map( pg -> pg.getGroupKey().toString() )
                                                              .collect( Collectors.toList() ) );
      }
    }

    try {
      writeLock.lock();
      // groupTypeDefs stays null until init has run, so it marks the manager as initialized. A
      // second call fails here before another background thread is started.
      if( this.groupTypeDefs != null ) {
        throw new IllegalStateException( "user group manager is already initialized" );
      }
      Map<String, GroupTypeDef> map = new HashMap<>();
      // Keyed by type name, which is how getGroupTypeDef finds a definition. When two definitions
      // share a type name, only the last one is kept.
      groupTypes.forEach( d -> map.put( d.getGroupType().getName(), d ) );
      this.groupTypeDefs = Collections.unmodifiableMap( map );
      // Copied, so later changes to the caller's list do not alter the registered fields.
      this.groupFields = Collections.unmodifiableList( new ArrayList<>( groupFields ) );
      this.persistence.init( new HashSet<>( this.groupTypeDefs.values() ), this.fieldAssociations );
      // The group info cache is still empty here; the background thread fills it.
      this.searchDataCache = new UserGroupSearchDataCache( this.groupInfoCache, groupFields );
      //@formatter:off
    } finally {
      this.writeLock.unlock();
    }

    // Initialize the search engine in the background. That includes loading all the groups into memory 
    // and creating missing predefined groups; on failure it is retried until it succeeds.
    new Thread( "User Group Search Engine Init" ) {
      @Override
      public void run() {
        boolean initSuccess = false;
        try {
          // Order matters. The cache must be filled before initialize(), or findGroupByKey would
          // miss predefined groups that already exist and save them a second time. The search
          // engine is initialized from the filled cache, and ensureSearchIndex can only query it
          // after that. The loop ends only on success.
          while( !initSuccess ) {
            try {
              loadGroupsFromPersistence();
              initialize();
              searchEngine.init( searchDataCache );
              ensureSearchIndex();
              initSuccess = true;
            } catch( Throwable t ) {
              // Any failure, Errors included, is logged and retried after 30 000 ms (30 s). The
              // cache is then cleared so the next attempt reloads everything. Predefined groups
              // saved by a failed attempt are already in persistence, so they are loaded rather
              // than created again.
              LogManager.getApplicationLogger().fatal( t );
              try {
                Thread.sleep( 30000 );
              } catch( InterruptedException e ) {
                // ignore
              }
              // of course try to do this again
              groupInfoCache.clear();
            }
            //@formatter:on
          }

        } finally {
          initLatch.countDown();
        }
      }
    }.start();
  }

  /**
   * Create predefined user groups if they are not found in persistence.
   * 
   * @throws IOException if persistence could not be updated
   */
  private void initialize() throws IOException {
    // At startup this runs without the write lock; public mutators wait on initLatch, so none runs
    // alongside it. hardResetPersistenceFromGroupsDirectory calls it under the write lock. Only
    // predefined groups whose name and type have no match are created, so repeated calls add no
    // duplicates.
    for( PredefinedUserGroup pug : predefinedGroups ) {
      if( findGroupByKey( pug.getName(), pug.getType() ) == null ) {
        MutableUserGroupData initialData = pug.getInitialData()
                                              .copyWithSpecifiedFieldsOnly( fieldAssociations.getFieldsFor( pug.getType() ),
                                                                            true );
        // The predefined GUID is reused, so a predefined group always gets the same ID, and it is
        // always top-level. Unlike createGroup, no listener event is dispatched here; only the
        // event log entry is written.
        UserGroupInfo group = persistence.saveNew( pug.getGuid(), null, pug.getName(), pug.getType(),
                                                   System.currentTimeMillis(), initialData );
        groupInfoCache.put( group.getID(), group );
        searchDataCache.groupCreated( group );
        String displayType = groupTypeDefs.get( pug.getType().getName() ).getDisplayName();
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupCreated, group.getID(), group.getDisplayName(), pug.getName(),
                             displayType );
      }
    }
  }

  /**
   * Ensure that the search index contains the predefined groups; triggers a
   * reindex otherwise.
   *
   * @throws IOException if the search index could not be updated
   */
  private void ensureSearchIndex() throws IOException {
    // One missing predefined group is enough to rebuild the whole index, so the loop stops after
    // the first reIndex.
    for( PredefinedUserGroup pug : predefinedGroups ) {
      AndSearchExpression expression = new AndSearchExpression();
      expression.add( new SearchCondition( "groupname", SearchCondition.SearchTermOperator.KeyEquals,
                                           pug.getGuid().toString() ) );
      expression.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals,
                                           pug.getType().getName() ) );
      SearchResult<GUID> search = searchEngine.getSearchEngine().search( new SearchCommand( expression ) );
      if( search.getEntries().isEmpty() ) {
        searchEngine.getSearchEngine().reIndex();
        break;
      }
    }
  }

  private void loadGroupsFromPersistence() {
    // Each stored group is put into the cache without search data notifications; the search engine
    // is initialized or reindexed afterwards.
    Iterator<UserGroupInfo> iterator = persistence.getUserGroupInfoIterator();
    while( iterator.hasNext() ) {
      UserGroupInfo ugi = iterator.next();
      groupInfoCache.put( ugi.getID(), ugi );
    }
  }

  /**
   * Return the {@link UserGroupSearchEngine}.
   * 
   * @return {@link UserGroupSearchEngine}
   */
  private UserGroupSearchEngine getSearchEngineWhenReady() {
    awaitInitialization();
    return searchEngine;
  }

  private void awaitInitialization() {
    if( initLatch.getCount() > 0 ) {
      if( ThreadUtils.isGuiThread() ) {
        throw new ServiceUnavailableException();
      } else {
        try {
          initLatch.await();
        } catch( InterruptedException e ) {
          // ignore
        }
      }
    }
  }

  @Override
  public GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData ) {
    return createGroup( null, groupName, groupType, groupData );
  }

  @Override
  public GUID createGroup( @Nullable GUID parentID, String groupName, GroupType groupType,
                           MutableUserGroupData groupData ) {
    requireNotNull( groupData, "groupData" );
    requireNotNull( groupType, "groupType" );
    // Type checks need only groupTypeDefs, which init sets before returning. Invalid requests
    // therefore fail here without waiting for the background load.
    final GroupTypeDef groupTypeDef = getGroupTypeDef( groupType );
    if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation ) ) {
      throw new IllegalArgumentException( String.format( "group with name \"%s\" and type \"%s\" can not be created "
                                                         + "due to definition of its type",
                                                         groupName, groupType.getName() ) );
    }

    awaitInitialization();
    UserGroupInfo groupInfo;
    try {
      writeLock.lock();

      // Parent and name checks run under the same write lock as the save, so no concurrent create
      // or rename can add a conflicting group between check and save.
      validateParentForCreation( parentID, groupName, groupTypeDef );
      checkNameUnique( groupName, groupTypeDef );
      groupData = groupData.copyWithSpecifiedFieldsOnly( fieldAssociations.getFieldsFor( groupType ), true );
      // Persistence is written first, so if it throws, the cache and search data stay unchanged.
      // The mutators follow the order persistence, then groupInfoCache, then searchDataCache where
      // it is updated.
      groupInfo = persistence.saveNew( GUID.generateNew(), parentID, groupName, groupType, System.currentTimeMillis(),
                                       groupData );
      groupInfoCache.put( groupInfo.getID(), groupInfo );
      searchDataCache.groupCreated( groupInfo );
    } finally {
      writeLock.unlock();
    }

    // Listeners and the event log run after the lock is released. A listener exception is logged
    // and does not fail the create, which is already persisted.
    eventDispatcher.dispatchEvent( l -> {
      try {
        l.groupCreated( groupInfo );
      } catch( Exception e ) {
        UsersAndGroups.LOGGER.error( e );
      }
    } );
    eventLogWrapper.log( UsersAndGroupsEventLog.GroupCreated, groupInfo.getID(), groupInfo.getDisplayName(),
                         groupInfo.getName(), groupTypeDef.getDisplayName() );
    return groupInfo.getID();
  }

  /**
   * Ensure that prerequisites for newly created group with given name and given
   * type definition are satisfied.
   * 
   * @param parentID group ID of the intended parent group
   * @param groupName Group name, used only for constructing possible exception
   *          message
   * @param groupTypeDef GroupTypeDef applicable to the given groupTypeDef,
   *          should not be {@code null}
   * 
   * @throws IllegalArgumentException if the intended parent is found not
   *           eligible for given situation
   */
  private void validateParentForCreation( @Nullable GUID parentID, String groupName, GroupTypeDef groupTypeDef ) {
    validateParentGroup( parentID, groupTypeDef,
                         s -> String.format( "group with name \"%s\" and type \"%s\" can not be created because %s",
                                             groupName, groupTypeDef.getGroupType().getName(), s ),
                         0 );
  }

  /**
   * Ensure that retroactive settings of parent for an existing group can be
   * verified (member does not get parent that is part of its own descendant
   * group tree, prerequisites of type definition are met, etc).
   * 
   * @param group UserGroupInfo of the group, for which becoming a member is
   *          meant
   * @param parentID group ID of the intended parent group
   * 
   * @throws IllegalArgumentException if the intended parent is found not
   *           eligible for given situation
   */
  private void validateParentChange( @Nonnull UserGroupInfo group, @Nullable GUID parentID ) {
    // Making a group top-level needs no checks.
    if( parentID == null ) {
      return;
    }
    final GroupTypeDef groupTypeDef = getGroupTypeDef( group.getType() );

    final String groupType = groupTypeDef.getGroupType().getName();
    Set<UserGroupInfo> groups = groupInfoCache.entrySetFromGlobalMap().stream()
                                              .map( Map.Entry::getValue )
                                              .collect( Collectors.toSet() );
    int childLevel = UserGroupTreeUtils.checkTreeLevel( group.getID(), groups ) - 1;
    Function<String, String> excMsgFunc = s -> String.format( "group with ID \"%s\" and type \"%s\" can not be "
                                                              + "associated with specified parent group because %s",
                                                              group.getID().toString(), groupType, s );
    validateParentGroup( parentID, groupTypeDef, excMsgFunc, childLevel );
    // A group cannot be its own parent; deeper cycles are found by the walk below.
    if( parentID.equals( group.getID() ) ) {
      throw new IllegalArgumentException( excMsgFunc.apply( "it would lead to cycle" ) );
    }
    final Set<GUID> ancestors = new HashSet<>();
    ancestors.add( group.getID() );
    // This is never null, because validateParentGroup has already resolved the parent and every
    // ancestor or thrown. The walk follows parent links upward from the new parent, and meeting
    // the moved group means it would become its own ancestor. Example: C's parent is B and B's
    // parent is A; setting A's parent to C walks C, B, A and throws.
    UserGroupInfo possibleAncestor = groupInfoCache.get( parentID );
    while( possibleAncestor.getParentID() != null ) {
      GUID possibleAncestorParentID = possibleAncestor.getParentID();
      if( ancestors.contains( possibleAncestorParentID ) ) {
        throw new IllegalArgumentException( excMsgFunc.apply( "it would lead to cycle" ) );
      } else {
        ancestors.add( possibleAncestorParentID );
      }
      possibleAncestor = groupInfoCache.get( possibleAncestorParentID );
    }
  }

  /**
   * Ensure that the reference to parent group (applicable to a new group or
   * existing group) is valid and allowed.
   * 
   * Checks if the intended parent exists, if its {@link GroupType} matches
   * {@link GroupType} of the given group-type-definition, and ensures that the
   * parent is not on highest level in hierarchy allowed by
   * group-type-definition.
   * 
   * @param parentID ID to be validated as group ID of new parent
   * @param groupTypeDef Group type definition, for which the operation is
   *          performed
   * @param excMsgFunc Function to complete exception message by description
   *          relevant for the operation
   * @param relativeLevelOfAffectedGroup level of tree on which the group is in
   *          case of retroactive parent binding (otherwise it should be
   *          {@code 0})
   * 
   * @throws IllegalArgumentException if intended parent is invalid (due to some
   *           reason depending on the situation)
   */
  private void validateParentGroup( @Nullable GUID parentID, GroupTypeDef groupTypeDef,
                                    Function<String, String> excMsgFunc, int relativeLevelOfAffectedGroup ) {
    if( parentID == null ) {
      return;
    }
    final GroupType gt = groupTypeDef.getGroupType();
    final UserGroupInfo parentGroup = groupInfoCache.get( parentID );
    // A missing parent is a caller error and gives IllegalArgumentException. A missing ancestor
    // further up means inconsistent cached data and gives IllegalStateException below.
    if( parentGroup == null ) {
      throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.parentGroupDoesNotExist", parentID ) );
    }
    final GroupType pGType = parentGroup.getType();
    // Parent and child must share a type, so a whole tree has one type. deleteGroup relies on this
    // when it checks only the root's restrictions.
    if( !pGType.equals( gt ) ) {
      throw new IllegalArgumentException( excMsgFunc.apply( String.format( "group with ID \"%s\", which is specified "
                                                                           + "as parent group, has different type: \"%s\"",
                                                                           parentID, pGType.getName() ) ) );
    }
    final int treeLimit = groupTypeDef.getMaxTreeLevel();
    // A limit of 1 allows no parent at all.
    if( treeLimit == 1 ) {
      throw new IllegalArgumentException( excMsgFunc.apply( "its type definition imposes flat structure" ) );
    }
    Consumer<Integer> checkLevel = lev -> {
      if( lev > treeLimit ) {
        throw new IllegalArgumentException( excMsgFunc.apply( "its type definition limits levels in tree structure "
                                                              + "to " + treeLimit ) );
      }
    };
    // level of the affected group when placed below the parent
    int parentLevel = relativeLevelOfAffectedGroup + 2;
    // Levels count from 1 at the top. Example for a new group (relative level 0) with maxTreeLevel
    // 3: a top-level parent puts it on level 2, a parent with one ancestor puts it on level 3, and
    // a parent with two ancestors gives level 4, which fails.
    checkLevel.accept( parentLevel );
    UserGroupInfo ancestor = parentGroup;
    while( ancestor.getParentID() != null ) {
      GUID ancestorID = ancestor.getParentID();
      ancestor = groupInfoCache.get( ancestorID );
      if( ancestor == null ) {
        throw new IllegalStateException( String.format( "one of the ancestors (ID \"%s\") of the group specified as "
                                                        + "parent (ID \"%s\"), does not exist", ancestorID,
                                                        parentID ) );
      }
      parentLevel++;
      checkLevel.accept( parentLevel );
    }
  }

  /**
   * Assert that the name of newly created group (or the one that is set as
   * group's new name) is valid, i.e. unique if type-def forbids nonunique
   * names.
   * 
   * @param groupName Name of the group
   * @param groupTypeDef Group type definition, for which the operation is
   *          performed
   * 
   * @throws IllegalArgumentException if group with same name and type has
   *           already been present
   */
  private void checkNameUnique( String groupName, GroupTypeDef groupTypeDef ) {
    // Types that allow duplicate names skip the check. getGroup(String, GroupType) refuses those
    // types for the same reason.
    if( groupTypeDef.allowsNonUniqueNames() ) {
      return;
    }
    UserGroupInfo groupWithSameNameAndType = findGroupByKey( groupName, groupTypeDef.getGroupType() );
    if( groupWithSameNameAndType != null ) {
      throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupAlreadyExists",
                                                                     groupWithSameNameAndType.getName(),
                                                                     groupTypeDef.getDisplayName() ) );
    }
  }

  /**
   * Find and return the group entry corresponding to given associated parameters. This group
   * should be unique for the combination.
   *
   * @param groupName Name of the group
   * @param groupType GroupType matching given group type definition, see
   *          {@link #getGroupTypeDef(GroupType)}
   * @return UserGroupInfo of the group if found, {@code null} if no such group
   *         was found
   */
  private UserGroupInfo findGroupByKey( String groupName, GroupType groupType ) {
    // Linear scan over all cached groups. The first match wins, so for types allowing duplicate
    // names the result is whichever match is met first.
    UserGroupKey key = UserGroupKey.of( groupName, groupType );
    for( Map.Entry<GUID, UserGroupInfo> e : groupInfoCache.entrySetFromGlobalMap() ) {
      UserGroupInfo c = e.getValue();
      if( key.equals( c.getGroupKey() ) ) {
        return c;
      }
    }
    return null;
  }

  /**
   * Find and return the group entry corresponding to given associated parameters. This group
   * should be unique for the combination.
   * @param groupName Name of the group
   * @param groupType GroupType matching given group type definition, see
   *          {@link #getGroupTypeDef(GroupType)}
   * @return UserGroupInfo of the group if found, {@code null} if no such group
   *         was found
   */
  private UserGroupInfo lookupGroupByKey( String groupName, GroupType groupType ) {
    UserGroupKey key = UserGroupKey.of( groupName, groupType );
    for( GUID guid : groupInfoCache.keySetFromGlobalMap() ) {
      UserGroupInfo g = groupInfoCache.get( guid );
      if( key.equals( g.getGroupKey() ) ) {
        return g;
      }
    }
    return null;
  }

  /**
   * Utility method to traverse all groups.
   * 
   * @param action a consumer
   */
  private void forEachGroup( Consumer<UserGroupInfo> action ) {
    for( GUID guid : groupInfoCache.keySetFromGlobalMap() ) {
      UserGroupInfo g = groupInfoCache.get( guid );
      action.accept( g );
    }
  }

  @Override
  public void setParentGroup( GUID groupID, GUID parentID ) {
    requireNotNull( groupID, "groupID" );
    awaitInitialization();
    UserGroupInfo updated;
    UserGroupInfo toUpdate;
    try {
      writeLock.lock();

      toUpdate = groupInfoCache.get( groupID );
      requireGroupExists( toUpdate, groupID );
      // Setting the current parent again, null to null included, is a no-op: nothing is persisted
      // and no event is sent.
      if( Objects.equals( toUpdate.getParentID(), parentID ) ) {
        return;
      }

      validateParentChange( toUpdate, parentID );

      long mod = System.currentTimeMillis();
      updated = persistence.setParentGroup( groupID, parentID, mod );
      groupInfoCache.put( groupID, updated );
    } finally {
      writeLock.unlock();
    }
    eventDispatcher.dispatchEvent( l -> {
      try {
        l.groupParentChanged( updated );
      } catch( Exception e ) {
        UsersAndGroups.LOGGER.error( e );
      }
    } );
    // Logged under the display name from before the change.
    eventLogWrapper.log( UsersAndGroupsEventLog.GroupDataChanged, groupID, toUpdate.getDisplayName(), "parentGroup" );
  }

  @Override
  public void deleteGroup( GUID groupID ) {
    requireNotNull( groupID, "groupID" );
    final List<UserGroupInfo> deleted = new ArrayList<>();
    awaitInitialization();
    try {
      writeLock.lock();
      UserGroupInfo groupToDelete = groupInfoCache.get( groupID );
      // Deleting an unknown ID is a no-op.
      if( groupToDelete == null ) {
        return;
      }
      final GroupTypeDef groupTypeDef = getGroupTypeDef( groupToDelete.getType() );
      // Only the root's type is checked; descendants share it.
      if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRemoval ) ) {
        throw new IllegalArgumentException( String.format( "group with ID \"%s\" can not be deleted "
                                                           + "due to definition of its type",
                                                           groupID ) );
      }

      List<UserGroupInfo> descendants = new ArrayList<>();
      // Flat types cannot have children, so the tree search is skipped.
      if( groupTypeDef.getMaxTreeLevel() > 1 ) {
        Set<UserGroupInfo> groups = groupInfoCache.entrySetFromGlobalMap().stream()
                                                  .map( Map.Entry::getValue )
                                                  .collect( Collectors.toSet() );
        descendants = UserGroupTreeUtils.findDescendantGroups( groupToDelete, groups )
                                        .getDescendantGroups();
      }
      // The root is appended last, so its descendants are removed before it.
      descendants.add( groupToDelete );
      // Each group is removed from persistence, cache and search data in turn. If one fails, those
      // before it stay deleted.
      descendants.forEach( g -> {
        persistence.delete( g.getID() );
        groupInfoCache.remove( g.getID() );
        searchDataCache.groupDeleted( g );
        deleted.add( g );
      } );
    } finally {
      writeLock.unlock();
      // This runs in finally, so groups already deleted are still reported to listeners and the
      // event log when a later deletion or the restriction check throws. After an early return the
      // list is empty and nothing is reported.
      eventDispatcher.dispatchEvent( c -> {
        deleted.forEach( g -> {
          try {
            c.groupDeleted( g );
          } catch( Exception e ) {
            UsersAndGroups.LOGGER.error( e );
          }
        } );
      } );
      for( UserGroupInfo d : deleted ) {
        String displayType = groupTypeDefs.get( d.getType().getName() ).getDisplayName();
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupDeleted, d.getID(), d.getDisplayName(), d.getName(),
                             displayType );
      }
    }
  }

  @Override
  public void renameGroup( GUID groupID, String newGroupName ) {
    requireNotNull( groupID, "groupID" );
    awaitInitialization();
    UserGroupInfo updated;
    UserGroupInfo toBeRenamed;
    try {
      writeLock.lock();
      toBeRenamed = groupInfoCache.get( groupID );
      requireGroupExists( toBeRenamed, groupID );
      GroupTypeDef groupTypeDef = getGroupTypeDef( toBeRenamed.getType() );
      if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRenaming ) ) {
        throw new IllegalArgumentException( String.format( "group with ID \"%s\" can not be renamed "
                                                           + "due to definition of its type",
                                                           groupID ) );
      }
      // skip renaming to the same name, no need to bother the underlying
      // persistence
      if( toBeRenamed.getName().equals( newGroupName ) ) {
        return;
      }
      UserGroupKey oldGroupKey = toBeRenamed.getGroupKey();
      UserGroupKey newGroupKey = UserGroupKey.of( newGroupName, toBeRenamed.getType() );
      // A new name with the same key as the current one could only match this group itself, so
      // uniqueness is checked only when the key changes.
      if( !oldGroupKey.equals( newGroupKey ) ) {
        checkNameUnique( newGroupKey.getName(), groupTypeDef );
      }
      long mod = System.currentTimeMillis();
      updated = persistence.setGroupName( groupID, newGroupName, mod );
      groupInfoCache.put( groupID, updated );
      searchDataCache.groupUpdated( toBeRenamed, updated );
    } finally {
      writeLock.unlock();
    }
    eventDispatcher.dispatchEvent( l -> {
      try {
        // Listeners get the old name alongside the updated info.
        l.groupRenamed( toBeRenamed.getName(), updated );
      } catch( Exception e ) {
        UsersAndGroups.LOGGER.error( e );
      }
    } );
    eventLogWrapper.log( UsersAndGroupsEventLog.GroupDataChanged, groupID, toBeRenamed.getDisplayName(),
                         "groupName" );
  }

  @Override
  public void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
    if( membershipTypes == null ) {
      throw new IllegalArgumentException( "membership types must not be null" );
    }
    // A null userAccountID becomes a null key and is rejected by validateMembershipMap. An empty
    // varargs array gives an empty type set.
    Map<GUID, Set<MembershipType>> membersToAdd = new HashMap<>();
    //@formatter:off
    membersToAdd.put( userAccountID, new HashSet<>( Arrays.asList( membershipTypes ) ) );
    //@formatter:on
    updateGroupMembers( groupID, membersToAdd, Collections.emptyMap() );
  }

  @Override
  public void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
    if( membershipTypes == null ) {
      throw new IllegalArgumentException( "membership types must not be null" );
    }
    // A null userAccountID becomes a null key and is rejected by validateMembershipMap. An empty
    // varargs array gives an empty type set.
    Map<GUID, Set<MembershipType>> membersToRemove = new HashMap<>();
    //@formatter:off
    membersToRemove.put( userAccountID, new HashSet<>( Arrays.asList( membershipTypes ) ) );
    //@formatter:on
    updateGroupMembers( groupID, Collections.emptyMap(), membersToRemove );
  }

  /**
   * Update the data of group. The data object may contain more data than
   * required by {@link GroupTypeDef} of the group type.
   */
  @Override
  public void updateGroupData( GUID groupID, MutableUserGroupData groupData ) {
    requireNotNull( groupID, "groupID" );
    requireNotNull( groupData, "groupData" );
    awaitInitialization();
    UserGroupInfo updated;
    UserGroupInfo oldData;
    try {
      writeLock.lock();
      oldData = groupInfoCache.get( groupID );
      requireGroupExists( oldData, groupID );
      if( getGroupTypeDef( oldData.getType() ).isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventDataEditing ) ) {
        throw new IllegalArgumentException( String.format( "data of group with ID \"%s\" can not be edited "
                                                           + "due to definition of its type",
                                                           groupID ) );
      }
      // Checked after the type restriction, so an empty update on a restricted type still throws.
      if( groupData.isEmpty() ) {
        // nothing to do; we don't need to bother persistence with empty update
        return;
      }
      // fields that are not registered for the group type are not persisted
      groupData = groupData.copyWithSpecifiedFieldsOnly( fieldAssociations.getFieldsFor( oldData.getType() ), false );
      updated = persistence.updateGroupData( groupID, System.currentTimeMillis(), groupData );
      groupInfoCache.put( groupID, updated );
      searchDataCache.groupUpdated( oldData, updated );
    } finally {
      writeLock.unlock();
    }
    eventDispatcher.dispatchEvent( l -> {
      try {
        l.groupDataUpdated( updated );
      } catch( Exception e ) {
        UsersAndGroups.LOGGER.error( e );
      }
    } );
    // Only fields that survived the filter above and whose value changed are logged. They are
    // compared against the values from before the update.
    for( UserGroupField<?> field : groupFields ) {
      if( groupData.containsField( field ) ) {
        Object oldVal = oldData.getValue( field );
        Object newVal = groupData.get( field );
        if( field.isValueChangeLoggable() ) {
          if( !Objects.equals( oldVal, newVal ) ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.GroupDataChanged, groupID, updated.getDisplayName(),
                                 field.getKey() );
          }
        }
      }
    }
  }

  /**
   * Update the membership of group.
   */
  @Override
  public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd,
                                  Map<GUID, Set<MembershipType>> membersToRemove ) {
    requireNotNull( groupID, "groupID" );
    awaitInitialization();
    UserGroupInfo updated;
    try {
      writeLock.lock();
      UserGroupInfo groupToUpdate = groupInfoCache.get( groupID );
      requireGroupExists( groupToUpdate, groupID );
      GroupTypeDef groupTypeDef = getGroupTypeDef( groupToUpdate.getType() );
      if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) ) {
        throw new IllegalArgumentException( String.format( "membership data of group with ID \"%s\" can not be edited "
                                                           + "due to definition of its type",
                                                           groupID ) );
      }

      // Requested membership types must be ones the group's type defines. Both maps are checked
      // before anything is persisted.
      Set<MembershipType> membershipTypes = groupTypeDef.getMembershipTypes();
      validateMembershipMap( membersToAdd, "map \"membersToAdd\"", membershipTypes );
      validateMembershipMap( membersToRemove, "map \"membersToRemove\"", membershipTypes );

      long mod = System.currentTimeMillis();
      updated = persistence.updateMembers( groupID, mod, membersToAdd, membersToRemove );
      groupInfoCache.put( groupID, updated );
      searchDataCache.groupUpdated( groupToUpdate, updated );
    } finally {
      writeLock.unlock();
    }
    eventDispatcher.dispatchEvent( l -> {
      try {
        l.groupMembersUpdated( updated );
      } catch( Exception e ) {
        UsersAndGroups.LOGGER.error( e );
      }
    } );
    // A member named in both maps is logged neither as added nor as removed. Example: add {u1, u2}
    // and remove {u2} logs only u1 as added.
    for( GUID m : membersToAdd.keySet() ) {
      if( !membersToRemove.containsKey( m ) ) {
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupMemberAdded, groupID, updated.getDisplayName(), m.toString() );
      }
    }
    for( GUID m : membersToRemove.keySet() ) {
      if( !membersToAdd.containsKey( m ) ) {
        eventLogWrapper.log( UsersAndGroupsEventLog.GroupMemberRemoved, groupID, updated.getDisplayName(),
                             m.toString() );
      }
    }
  }

  @Override
  public void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo,
                                         Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom ) {
    requireNotNull( userAccountID, "userAccountID" );
    // Membership types are not checked here because each group may define different ones;
    // updateGroupMembers checks them per group.
    validateMembershipMap( groupsToAddUserTo, "map \"groupsToAddUserTo\"", null );
    validateMembershipMap( groupsToRemoveUserFrom, "map \"groupsToRemoveUserFrom\"", null );
    awaitInitialization();
    try {
      // The whole batch runs under one write lock, which updateGroupMembers re-enters. A failure
      // part-way leaves the groups handled before it already updated.
      writeLock.lock();

      Set<GUID> updatedGroupIDs = new HashSet<>( groupsToAddUserTo.keySet() );
      updatedGroupIDs.addAll( groupsToRemoveUserFrom.keySet() );
      // Each group gets an add map, a remove map or both, each holding only this user.
      for( GUID guid : updatedGroupIDs ) {
        Set<MembershipType> toAdd = groupsToAddUserTo.get( guid );
        Map<GUID, Set<MembershipType>> addMap = new HashMap<>();
        if( toAdd != null ) {
          addMap.put( userAccountID, toAdd );
        }
        Set<MembershipType> toRemove = groupsToRemoveUserFrom.get( guid );
        Map<GUID, Set<MembershipType>> remMap = new HashMap<>();
        if( toRemove != null ) {
          remMap.put( userAccountID, toRemove );
        }
        updateGroupMembers( guid, addMap, remMap );
      }

    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Update the permissions of group. Permissions that are not known are
   * ignored.
   */
  @Override
  public void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd,
                                      Set<Permission> permissionsToRemove ) {
    requireNotNull( groupID, "groupID" );
    BiConsumer<Set<Permission>, String> requires = ( perms, name ) -> {
      if( perms == null ) {
        throw new IllegalArgumentException( String.format( "set \"%s\" must not be null", name ) );
      }
      if( perms.contains( null ) ) {
        throw new IllegalArgumentException( String.format( "set \"%s\" must not contain null", name ) );
      }
    };
    requires.accept( permissionsToAdd, "permissionsToAdd" );
    requires.accept( permissionsToRemove, "permissionsToRemove" );

    // A permission counts as known if Permission.valueOf accepts its key. Unknown ones are dropped
    // silently, before the no-op check.
    Predicate<Permission> known = p -> {
      try {
        Permission.valueOf( p.getKey() );
      } catch( IllegalArgumentException e ) {
        return false;
      }
      return true;
    };
    permissionsToAdd = permissionsToAdd.stream().filter( known ).collect( Collectors.toSet() );
    permissionsToRemove = permissionsToRemove.stream().filter( known ).collect( Collectors.toSet() );

    awaitInitialization();
    UserGroupInfo updated;
    try {
      writeLock.lock();
      UserGroupInfo groupToUpdate = groupInfoCache.get( groupID );
      requireGroupExists( groupToUpdate, groupID );
      GroupTypeDef groupTypeDef = getGroupTypeDef( groupToUpdate.getType() );
      if( groupTypeDef.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing ) ) {
        throw new IllegalArgumentException( String.format( "permissions of group with ID \"%s\" can not be edited "
                                                           + "due to definition of its type",
                                                           groupID ) );
      }

      // skip setting permissions that would result in the same state that is
      // already contained, no need to bother the underlying persistence
      Set<Permission> oldPermissions = new HashSet<>( groupToUpdate.getPermissions() );
      // Removals apply after additions, so a permission in both sets ends up absent in this
      // comparison. Example: current {P}, add {P}, remove {} yields {P}, so nothing is persisted,
      // dispatched or logged.
      oldPermissions.addAll( permissionsToAdd );
      oldPermissions.removeAll( permissionsToRemove );
      if( oldPermissions.equals( groupToUpdate.getPermissions() ) ) {
        return;
      }

      Set<String> toAdd = permissionsToAdd.stream().map( Permission::getKey ).collect( Collectors.toSet() );
      Set<String> toRemove = permissionsToRemove.stream().map( Permission::getKey ).collect( Collectors.toSet() );
      long mod = System.currentTimeMillis();
      updated = persistence.updatePermissions( groupID, mod, toAdd, toRemove );
      groupInfoCache.put( groupID, updated );
      searchDataCache.groupUpdated( groupToUpdate, updated );
    } finally {
      writeLock.unlock();
    }
    eventDispatcher.dispatchEvent( l -> {
      try {
        // Permission changes notify listeners through groupDataUpdated.
        l.groupDataUpdated( updated );
      } catch( Exception e ) {
        UsersAndGroups.LOGGER.error( e );
      }
    } );
    // The logged sets are the filtered requests, not the net change. Example: adding {P, Q} when P
    // is already present still logs both.
    if( permissionsToAdd.size() > 0 ) {
      eventLogWrapper.log( UsersAndGroupsEventLog.GroupPermissionsAdded, groupID, updated.getDisplayName(),
                           permissionsToAdd );
    }
    if( permissionsToRemove.size() > 0 ) {
      eventLogWrapper.log( UsersAndGroupsEventLog.GroupPermissionsRemoved, groupID, updated.getDisplayName(),
                           permissionsToRemove );
    }
  }

  @Override
  public void removeUserFromAllGroups( GUID userAccountID ) {
    requireNotNull( userAccountID, "userAccountID" );
    awaitInitialization();
    try {
      writeLock.lock();
      // Holding the write lock keeps the group set stable during the loop. Each
      // removeUserFromGroup call passes no membership types and dispatches its own events and log
      // entries.
      for( GUID g : getGroupIDsContainingMember( userAccountID ) ) {
        removeUserFromGroup( userAccountID, g );
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public Map<String, String> getAllGroupDisplayNames() {
    try {
      readLock.lock();
      // This does not wait for initialization, so before the background load finishes the map
      // covers only the groups cached so far.
      return DisplayableMapCache.getMap( groupInfoCache.valuesFromGlobalMap(), this,
                                         groupInfoCache.getModificationCount() );
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public Set<UserGroupInfo> getAllGroups() {
    awaitInitialization();
    try {
      readLock.lock();
      Set<UserGroupInfo> groups = new HashSet<>();
      final Set<UserGroupInfo> authGroups = new HashSet<>();
      forEachGroup( g -> {
        if( g.isAuthenticationGroup() ) {
          authGroups.add( g );
        } else {
          groups.add( g );
        }
      } );
      // Auth groups are returned with members from authMembersProvider, looked up by group name on
      // each call.
      groups.addAll( authGroups.stream().map( this::withAuthMembers ).collect( Collectors.toSet() ) );
      return groups;
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public Set<UserGroupInfo> getGroups( GroupType groupType ) {
    requireNotNull( groupType, "groupType" );
    awaitInitialization();
    try {
      readLock.lock();
      getGroupTypeDef( groupType ); // just ensure that groupType is known by
                                    // the implementation
      Set<UserGroupInfo> groups = new HashSet<>();
      forEachGroup( g -> {
        if( g.getType().equals( groupType ) ) {
          groups.add( g );
        }
      } );

      if( UsersAndGroups.GROUPTYPE_AUTH.equals( groupType ) ) {
        // for this group type the membership has to be provided externally
        return groups.stream().map( this::withAuthMembers ).collect( Collectors.toSet() );
      }

      return groups;
    } finally {
      readLock.unlock();
    }
  }

  private UserGroupInfo withAuthMembers( UserGroupInfo group ) {
    // Members are fetched from authMembersProvider by group name on every call.
    return group.copyWith( new UserGroupMembership( authMembersProvider.getAuthGroupMemberIDs( group.getName() ) ) );
  }

  @Override
  public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID ) {
    requireNotNull( userAccountID, "userAccountID" );
    awaitInitialization();
    try {
      readLock.lock();

      // A fresh set, so adding the auth group IDs below touches nothing shared.
      Set<GUID> groupIDs = getGroupIDsContainingMember( userAccountID );
      // Merges the group IDs from the local storage and the auth provider.
      // Groups of type AUTH are managed by the auth provider and not the local
      // storage. So we need to add these groups separately.
      groupIDs.addAll( getAuthGroupIDsByName( authMembersProvider.getAuthGroupsForUser( userAccountID ) ) );

      Set<UserGroupInfo> groups = new HashSet<>();
      for( GUID gid : groupIDs ) {
        UserGroupInfo group = groupInfoCache.get( gid );
        // IDs no longer in the cache are skipped.
        if( group == null ) {
          continue;
        }
        if( group.isAuthenticationGroup() ) {
          // The previous get() does not have members. They are in the
          // authMembersProvider, not our storage. For special groups of type
          // GROUPTYPE_AUTH we need to extend group with members
          group = withAuthMembers( group );
        }
        groups.add( group );
      }

      // the "All users" group is always part of the result
      //@formatter:off
      UserGroupInfo allUsers = groupInfoCache.get( UsersAndGroups.GROUPID_ALLUSERS );
      // Added whenever the "All users" group is cached, whatever memberships the user has stored.
      if( allUsers != null ) {
        groups.add( allUsers );
      }
      //@formatter:on
      return groups;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Search and list the IDs of groups in which member belongs to.
   * 
   * @param userAccountID GUID representing ID of the member
   * @return Set of group IDs containing the member
   */
  private Set<GUID> getGroupIDsContainingMember( GUID userAccountID ) {
    final Set<GUID> groupIDs = new HashSet<>();
    forEachGroup( g -> {
      if( g.hasMember( userAccountID ) ) {
        groupIDs.add( g.getID() );
      }
    } );
    return groupIDs;
  }

  /**
   * Lookup internal persistence layer managed groups corresponding to given set
   * of names of GROUPTYPE_AUTH groups.
   * 
   * @param groupNames Set of group names for which IDs should be looked up
   * @return Set of IDs of authentication groups that are known to the
   *         implementation (can be smaller than {@code groupNames}), empty if
   *         none of the group names match
   */
  private Set<GUID> getAuthGroupIDsByName( Set<String> groupNames ) {
    //@formatter:off
    final Set<UserGroupKey> query = groupNames.stream()
                                              .map( n -> UserGroupKey.of( n, UsersAndGroups.GROUPTYPE_AUTH ) )
                                              .collect( Collectors.toSet() );
    //@formatter:on
    final Set<GUID> groupIDs = new HashSet<>();
    forEachGroup( g -> {
      if( query.contains( g.getGroupKey() ) ) {
        groupIDs.add( g.getID() );
      }
    } );
    return groupIDs;
  }

  @Override
  public UserGroupInfo getGroup( GUID groupID ) {
    requireNotNull( groupID, "groupID" );
    awaitInitialization();
    try {
      readLock.lock();
      UserGroupInfo group = groupInfoCache.get( groupID );
      if( group == null || !group.isAuthenticationGroup() ) {
        return group;
      }
      // the method is expected to provide UserGroupInfo which contains group
      // members, so we have to newly create a UserGroupInfo with the data here
      return withAuthMembers( group );
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public UserGroupInfo getGroup( String groupName, GroupType groupType ) {
    requireNotNull( groupType, "groupType" );
    // Rejected before waiting, because with duplicate names one name could match several groups.
    // This check needs only groupTypeDefs.
    if( getGroupTypeDef( groupType ).allowsNonUniqueNames() ) {
      throw new UnsupportedOperationException( "this method does not work with groups of types that allow nonUnique names" );
    }
    awaitInitialization();
    try {
      readLock.lock();
      // Null when nothing matches.
      return lookupGroupByKey( groupName, groupType );
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public Set<String> getNamesOfAuthGroupsWithPermissions() {
    awaitInitialization();
    try {
      readLock.lock();
      HashSet<String> names = new HashSet<>();
      forEachGroup( g -> {
        // Permissions of auth groups are held in the cache even though their members come from the
        // provider.
        if( g.isAuthenticationGroup() && !g.getPermissions().isEmpty() ) {
          names.add( g.getName() );
        }
      } );
      return names;
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public void registerListener( UserGroupEventListener listener ) {
    eventDispatcher.registerListener( listener );
  }

  @Override
  public void unregisterListener( UserGroupEventListener listener ) {
    eventDispatcher.unregisterListener( listener );
  }

  @Override
  public List<UserGroupField<?>> getAllFields() {
    List<?> res = groupFields;
    // The list set by init, viewed with a wildcard element type; it is null before init.
    return (List<UserGroupField<?>>)res;
  }

  @Override
  public UserGroupField<Object> getField( String fieldKey ) {
    for( UserGroupField<Object> field : groupFields ) {
      // Keys match case-insensitively. A null key matches nothing and yields null.
      if( field.getKey().equalsIgnoreCase( fieldKey ) ) {
        return field;
      }
    }
    return null;
  }

  /**
   * Performs the search in the user-group search engine.
   * 
   * @param phrase phrase to be searched for
   * @param additionalExpressions list of additional expressions for the search
   * @param boostingExpressions list of boosting expressions for the search
   * @param maxResults number of maximum results
   * @param searchID id of the executing search
   * @return search result from user-group search engine
   */
  @Override
  public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions,
                                    List<SearchExpression> boostingExpressions, int maxResults,
                                    @Nullable SearchID searchID ) {
    if( phrase == null ) {
      throw new IllegalArgumentException( "phrase must not be null" );
    }
    if( additionalExpressions == null ) {
      throw new IllegalArgumentException( "list of additional expressions must not be null" );
    }
    if( boostingExpressions == null ) {
      throw new IllegalArgumentException( "list of boosting expressions must not be null" );
    }
    // Arguments are validated before waiting, so bad calls fail even during startup.
    if( maxResults <= 0 ) {
      throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
    }
    awaitInitialization();
    try {
      readLock.lock();

      // awaitInitialization has already returned above, so this second wait returns at once.
      UserGroupSearchEngine se = getSearchEngineWhenReady();
      return se.search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID );
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public IndexSearchEngine<GUID> getSearchEngine() {
    // Only the initialization wait; no read lock is taken.
    return getSearchEngineWhenReady().getSearchEngine();
  }

  /**
   * Utility method to provide {@link GroupTypeDef} that corresponds
   * {@link GroupType} received as parameter, available registered group type
   * definitions of the implementation can not accommodate
   * {@link GroupTypeDef#getGroupType() group type} that matches, the operation
   * terminates with {@link IllegalArgumentException}.
   * 
   * Note: used for parameter validation in
   * {@link #createGroup(GUID, String, GroupType, MutableUserGroupData)} and
   * other group-addressing operations.
   * 
   * @param groupType Applicable group type
   * 
   * @throws IllegalArgumentException if the {@link GroupTypeDef} is not found
   * @return a group type definition (never null)
   */
  private GroupTypeDef getGroupTypeDef( GroupType groupType ) {
    //@formatter:off
    GroupTypeDef groupTypeMeta = groupTypeDefs.get( groupType.getName() );
    if( groupTypeMeta == null ) {
      throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );
    }
    return groupTypeMeta;
  }

  //@formatter:on

  /**
   * Verify contents of received map intended for manipulating membership
   * information on some group.
   * 
   * Ensures that the keys are not nulls and values contain only known
   * {@link MembershipType MembershipTypes}.
   * 
   * @param membership Map variable received as parameter of the operation
   * @param mapName Name of the map that can be part of developed message of
   *          exception thrown when the requirements are not met
   * @param acceptableTypes Set of membership types present in GroupTypeDef
   *          corresponding to the group for which the operation is performed;
   *          can be {@code null}, in that case, the types are not checked
   */
  private void validateMembershipMap( Map<GUID, Set<MembershipType>> membership, String mapName,
                                      @Nullable Set<MembershipType> acceptableTypes ) {
    requireNotNull( membership, mapName );
    for( GUID key : membership.keySet() ) {
      if( key == null ) {
        throw new IllegalArgumentException( String.format( "%s must not contain null elements: key=\"%s\"", mapName,
                                                           membership.keySet() ) );
      }
      Set<MembershipType> value = membership.get( key );
      if( value == null || value.contains( null ) ) {
        String msg = String.format( "%s must not contain null elements: key=\"%s\", value=\"%s\"", mapName, key,
                                    value );
        throw new IllegalArgumentException( msg );
      }

      if( acceptableTypes != null ) {
        // The value is copied so the caller's set stays untouched. Example: allowed {T1} and value
        // {T1, T2} give invalid {T2}, which throws.
        HashSet<MembershipType> invalid = new HashSet<>( value );
        invalid.removeAll( acceptableTypes );
        if( !invalid.isEmpty() ) {
          String msg = String.format( "%s must not contain elements with invalid membership types: "
                                      + "key=\"%s\", value=\"%s\", invalid=\"%s\"",
                                      mapName, key, value, invalid );
          throw new IllegalArgumentException( msg );
        }
      }
    }
  }

  private void requireNotNull( Object obj, String parameterName ) {
    if( obj == null ) {
      throw new IllegalArgumentException( parameterName + " must not be null" );
    }
  }

  private static void requireGroupExists( @Nullable UserGroupInfo g, @Nonnull GUID groupID ) {
    if( g == null ) {
      throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
    }
  }

  /**
   * Resets the {@link FileSystemUserGroupPersistence} of the
   * {@link BaseUserGroupManager} from the provided groups directory.
   * 
   * @param newDir the new groups directory
   * @throws IOException if the groups could not be loaded
   */
  @Override
  public void hardResetPersistenceFromGroupsDirectory( Path newDir ) throws IOException {
    // With any other persistence type this does nothing.
    if( persistence instanceof FileSystemUserGroupPersistence ) {
      FileSystemUserGroupPersistence fsup = (FileSystemUserGroupPersistence)persistence;
      try {
        writeLock.lock();
        // Order: reset the files, drop the cache, reload, recreate missing predefined groups, then
        // start an asynchronous reindex, since the whole group set was replaced.
        fsup.hardResetPersistenceFromGroupsDirectory( newDir );
        groupInfoCache.clear();
        loadGroupsFromPersistence();
        initialize();
        UserGroupManager.getRecoveryEnabledInstance().getSearchEngine().reIndexAsync();
      } finally {
        writeLock.unlock();
      }
    }
  }
}
