/*
 * Stores each user group as a JSON file whose location FileSystemPersistenceDirectoryStructure
 * derives from the group ID, below persistenceFolder/usersandgroups/groups. init must run first,
 * because it fills the type-name map and the field association map that the other methods read.
 * Each update follows the same path: read the group's file into a UserGroupPersistenceUnit,
 * resolve its GroupTypeDef by type name, build a new unit with one part replaced, write it back
 * over the existing file, then turn the unit into a UserGroupInfo. In maintenance mode file writes
 * are skipped, but results are still returned. The iterator reads group files lazily and skips
 * groups it cannot read or whose type is not registered.
 */
package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.FileSystemPersistenceHelper;
import com.inet.usersandgroups.api.NodeIdIterator;
import com.inet.usersandgroups.api.PersistenceException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link UserGroupPersistence} that stores each user group in a file, located in the directory
 * "usersandgroups/groups" below the persistence folder.
 * <p>
 * See {@link FileSystemPersistenceDirectoryStructure} for more details.
 */
@InternalApi
public class FileSystemUserGroupPersistence implements UserGroupPersistence
{

  /**
   * Resolves the JSON data file and node directory for a group ID. Every read, write, delete and
   * the iterator go through it, so all of them agree on where a group lives.
   */
  private final FileSystemPersistenceDirectoryStructure directoryStructure;

  /**
   * The root of all group data. deleteAll and hardResetPersistenceFromGroupsDirectory act on this
   * path directly instead of on single node directories.
   */
  private final Path groupsDirectory;

  // never null after init has been called
  private Map<String, GroupTypeDef> groupTypeDefs;

  // never null after init has been called
  private FieldAndGroupTypeAssociationMap associationMap;


  /**
   * @param persistenceFolder the mandatory persistence folder defining the filesystem path of the persistence directory
   */
  public FileSystemUserGroupPersistence( Path persistenceFolder )
  {
    if( persistenceFolder == null )
    {
      throw new IllegalArgumentException( "persistence folder must not be null" );
    }

    // For a persistence folder P this yields P/usersandgroups/groups. Nothing is created on disk
    // here; directories appear only when saveNew writes the first file.
    this.groupsDirectory = persistenceFolder.resolve( "usersandgroups" ).resolve( "groups" );

    this.directoryStructure = new FileSystemPersistenceDirectoryStructure( groupsDirectory );
  }

  @Override
  public void init( Set<GroupTypeDef> groupTypes, FieldAndGroupTypeAssociationMap associationMap )
  {
    if( groupTypes == null )
    {
      throw new IllegalArgumentException( "group types must not be null" );
    }
    if( groupTypes.isEmpty() )
    {
      throw new IllegalArgumentException( "there must be at least one group type" );
    }
    if( associationMap == null )
    {
      throw new IllegalArgumentException( "association map must not be null" );
    }

    // groupTypeDefs is null until init has run, so it doubles as the initialized flag. The check
    // comes after argument validation, so a second call with invalid arguments reports
    // IllegalArgumentException instead.
    if( this.groupTypeDefs != null )
    {
      throw new IllegalStateException( "persistence is already initialized" );
    }

    this.groupTypeDefs = new HashMap<>();
    // Keyed by type name because the stored files keep the type only as its name string. If two
    // defs share a name, only the last one processed stays in the map.
    groupTypes.forEach( def -> groupTypeDefs.put( def.getGroupType().getName(), def ) );

    this.associationMap = associationMap;
  }

  @Override
  public UserGroupInfo saveNew( @Nonnull GUID groupID,
                                @Nullable GUID parentID,
                                String groupName,
                                GroupType groupType,
                                long lastModified,
                                MutableUserGroupData groupData )
  {
    // Looked up by name among the types registered in init. An unregistered type is rejected
    // before anything is serialized or written.
    GroupTypeDef groupTypeDef = groupTypeDefs.get( groupType.getName() );
    if( groupTypeDef == null )
    {
      throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );
    }

    // A new group starts without members. Its membership still carries the type's membership types
    // and cardinality, so the returned info reflects the rules of that type.
    UserGroupMembership membership = new UserGroupMembership( groupTypeDef.getMembershipTypes(),
                                                             groupTypeDef.getMemberToTypeCardinality(),
                                                             Collections.emptyMap() );

    // Serialization happens before any file access, so a conversion failure throws
    // PersistenceException without touching the disk. A new group always starts with an empty
    // permission set.
    byte[] content = UserGroupPersistenceUnit.toJsonizedPersistenceUnit( parentID,
                                                                         groupName,
                                                                         groupType.getName(),
                                                                         lastModified,
                                                                         membership,
                                                                         groupData,
                                                                         Collections.emptySet() );

    Path targetFile = directoryStructure.getJsonDataFile( groupID );

    try
    {
      // In maintenance mode nothing reaches the disk, yet the method still returns a UserGroupInfo
      // as if the group had been saved.
      if( !FileSystemPersistenceHelper.isMaintenanceMode() )
      {
        Files.createDirectories( targetFile.getParent() );
        // With CREATE_NEW the write fails with an IOException, wrapped as PersistenceException, if
        // a file already exists for this ID. saveNew therefore never overwrites an existing group.
        Files.write( targetFile, content, StandardOpenOption.CREATE_NEW );
      }
    }
    catch( IOException e )
    {
      throw new PersistenceException( e );
    }

    return UserGroupInfo.create( parentID,
                                 groupID,
                                 groupName,
                                 groupType,
                                 lastModified,
                                 membership,
                                 groupData,
                                 Collections.emptySet() );
  }

  @Override
  public UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified )
  {
    try
    {
      Path dataFile = directoryStructure.getJsonDataFile( groupID );
      // Fails with IOException if the group has no file. If the stored name or type is missing,
      // readPersistenceUnit throws PersistenceException itself.
      UserGroupPersistenceUnit persistenceUnit = readPersistenceUnit( dataFile );
      // The type is resolved before writing, so a group with an unregistered type is rejected and
      // its file is left unchanged.
      GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

      // Units are rebuilt, not mutated. Every other value is copied from the unit just read, and
      // only name and lastModified change. Members or permissions whose stored JSON the getters
      // cannot parse come back empty and are written back empty.
      persistenceUnit = new UserGroupPersistenceUnit( persistenceUnit.getParentID(),
                                                      newGroupName,
                                                      persistenceUnit.getGroupType(),
                                                      lastModified,
                                                      persistenceUnit.getMembers(),
                                                      persistenceUnit.getFields(),
                                                      persistenceUnit.getPermissions() );

      writePersistenceUnit( groupID, persistenceUnit );
      return createUserGroupInfo( groupID, getGroupTypeFields( groupTypeDef ), persistenceUnit );
    }
    catch( JsonException | IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  @Override
  public UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData )
  {
    try
    {
      Path dataFile = directoryStructure.getJsonDataFile( groupID );
      UserGroupPersistenceUnit persistenceUnit = readPersistenceUnit( dataFile );
      GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

      // Each included field value becomes its JSON string, the same form the file stores, so the
      // new values can be compared key by key with the persisted ones.
      Map<String, String> newFields = new HashMap<>();
      for( UserGroupField<?> field : groupData.getIncludedFields() )
      {
        Object value = groupData.get( field );

        final String valueAsString = new Json().toJson( value );
        newFields.put( field.getKey(), valueAsString );
      }
      // The file is written only when hasDifferencesBetweenValues reports a change. Otherwise the
      // stored lastModified is kept and the info is built from the unit as read.
      if( UserGroupPersistenceUtils.hasDifferencesBetweenValues( persistenceUnit.getFields(), newFields ) )
      {
        // Fields not included in groupData keep their stored values, and included ones overwrite.
        // For example, stored {a:1, b:2} with new {b:3} gives {a:1, b:3}.
        HashMap<String, String> newFieldsIncludingUnchanged = new HashMap<>( persistenceUnit.getFields() );
        newFieldsIncludingUnchanged.putAll( newFields );
        persistenceUnit = new UserGroupPersistenceUnit( persistenceUnit.getParentID(),
                                                        persistenceUnit.getGroupName(),
                                                        persistenceUnit.getGroupType(),
                                                        lastModified,
                                                        persistenceUnit.getMembers(),
                                                        newFieldsIncludingUnchanged,
                                                        persistenceUnit.getPermissions() );

        writePersistenceUnit( groupID, persistenceUnit );
      }

      return createUserGroupInfo( groupID, getGroupTypeFields( groupTypeDef ), persistenceUnit );
    }
    catch( JsonException | IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  @Override
  public UserGroupInfo updateMembers( GUID groupID,
                                      long lastModified,
                                      Map<GUID, Set<MembershipType>> membersToAdd,
                                      Map<GUID, Set<MembershipType>> membersToRemove )
  {
    try
    {
      Path dataFile = directoryStructure.getJsonDataFile( groupID );
      UserGroupPersistenceUnit persistenceUnit = readPersistenceUnit( dataFile );

      GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );
      MemberToTypeCardinality cardinality = groupTypeDef.getMemberToTypeCardinality();

      // The helper receives a mutable copy of the stored members together with the type's
      // cardinality. The file is written only if the helper returns normally, so an exception
      // leaves the stored members unchanged.
      HashMap<GUID, Set<String>> members = new HashMap<>( persistenceUnit.getMembers() );
      UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, members, membersToAdd, membersToRemove, cardinality );

      persistenceUnit = new UserGroupPersistenceUnit( persistenceUnit.getParentID(),
                                                      persistenceUnit.getGroupName(),
                                                      persistenceUnit.getGroupType(),
                                                      lastModified,
                                                      members,
                                                      persistenceUnit.getFields(),
                                                      persistenceUnit.getPermissions() );

      writePersistenceUnit( groupID, persistenceUnit );
      return createUserGroupInfo( groupID, getGroupTypeFields( groupTypeDef ), persistenceUnit );
    }
    catch( JsonException | IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  @Override
  public UserGroupInfo updatePermissions( GUID groupID,
                                          long lastModified,
                                          Set<String> permissionsToAdd,
                                          Set<String> permissionsToRemove )
  {
    try
    {
      Path dataFile = directoryStructure.getJsonDataFile( groupID );
      UserGroupPersistenceUnit persistenceUnit = readPersistenceUnit( dataFile );
      GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

      // Additions are applied before removals, so a permission present in both sets ends up
      // absent. For example, stored {A}, add {B, C}, remove {C} gives {A, B}. Set semantics make
      // re-adding an existing key or removing a missing one a no-op.
      Set<String> newPermissions = new HashSet<>( persistenceUnit.getPermissions() );
      newPermissions.addAll( permissionsToAdd );
      newPermissions.removeAll( permissionsToRemove );

      persistenceUnit = new UserGroupPersistenceUnit( persistenceUnit.getParentID(),
                                                      persistenceUnit.getGroupName(),
                                                      persistenceUnit.getGroupType(),
                                                      lastModified,
                                                      persistenceUnit.getMembers(),
                                                      persistenceUnit.getFields(),
                                                      newPermissions );

      writePersistenceUnit( groupID, persistenceUnit );
      return createUserGroupInfo( groupID, getGroupTypeFields( groupTypeDef ), persistenceUnit );
    }
    catch( JsonException | IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  /**
   * @param groupID used to create exception descriptive but not used otherwise
   * @param groupType describing the needed {@link GroupTypeDef}
   * @return the found {@link GroupTypeDef}
   * @throws IllegalArgumentException when no {@link GroupTypeDef} could be found for the given groupType.
   */
  private GroupTypeDef getGroupTypeDef( GUID groupID, String groupType )
  {
    GroupTypeDef groupTypeDef = groupTypeDefs.get( groupType );
    if( groupTypeDef == null )
    {
      // This is an IllegalArgumentException, so the update methods' catch blocks do not wrap it
      // into a PersistenceException; callers see it unchanged.
      throw new IllegalArgumentException( String.format( "group with ID %s has unsupported type: %s",
                                                         groupID,
                                                         groupType ) );
    }
    return groupTypeDef;
  }

  @Override
  public UserGroupInfo setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID, long lastModified )
  {
    try
    {
      Path dataFile = directoryStructure.getJsonDataFile( groupID );
      UserGroupPersistenceUnit persistenceUnit = readPersistenceUnit( dataFile );
      GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

      // Passing null as parentID leaves the parent property out of the stored map, and getParentID
      // then returns null for this group.
      persistenceUnit = new UserGroupPersistenceUnit( parentID,
                                                      persistenceUnit.getGroupName(),
                                                      persistenceUnit.getGroupType(),
                                                      lastModified,
                                                      persistenceUnit.getMembers(),
                                                      persistenceUnit.getFields(),
                                                      persistenceUnit.getPermissions() );

      writePersistenceUnit( groupID, persistenceUnit );
      return createUserGroupInfo( groupID, getGroupTypeFields( groupTypeDef ), persistenceUnit );
    }
    catch( JsonException | IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  @Override
  public void delete( GUID groupID )
  {
    try
    {
      // Removes the group's whole node directory rather than only its JSON file, so anything else
      // stored beside that file goes too.
      IOFunctions.deleteDir( directoryStructure.getNodeDirectory( groupID ) );
    }
    catch( IOException e )
    {
      throw new PersistenceException( e );
    }
  }

  @Override
  public void deleteAll()
  {
    try
    {
      // Removes the whole groups root. A later saveNew recreates the parent directories it needs
      // through createDirectories.
      IOFunctions.deleteDir( groupsDirectory );
    }
    catch( IOException e )
    {
      throw new PersistenceException( e );
    }
  }


  private UserGroupPersistenceUnit readPersistenceUnit( Path dataFile )
    throws IOException
  {
    // The JSON is parsed straight from this reader. Malformed content raises JsonException, which
    // the update methods wrap and the iterator logs before skipping the group.
    Reader jsonReader = FileSystemPersistenceHelper.getEncodedReder( dataFile );
    UserGroupPersistenceUnit result = new Json().fromJson( jsonReader,
                                                           UserGroupPersistenceUnit.class,
                                                           new HashMap<>() );

    // Name and type are the only required values: every caller needs the type to resolve a
    // GroupTypeDef. The other getters fall back instead, for example to an empty member map or to
    // the current time for lastModified.
    if( result.getGroupName() == null || result.getGroupType() == null )
    {
      String msg = "data of the user group can not be used because of missing information about name and/or type";
      UsersAndGroups.LOGGER.error( msg + ": file=" + dataFile.toAbsolutePath().toString() );
      throw new PersistenceException( msg );
    }

    return result;
  }


  private void writePersistenceUnit( GUID groupID, UserGroupPersistenceUnit persistenceUnit )
    throws IOException
  {
    if( !FileSystemPersistenceHelper.isMaintenanceMode() )
    {
      byte[] content = FileSystemPersistenceHelper.toEncodedJsonized( persistenceUnit );
      Path dataFile = directoryStructure.getJsonDataFile( groupID );
      // TRUNCATE_EXISTING without CREATE means the file must already exist. Updating a group that
      // was never saved, or was deleted, fails with an IOException instead of creating a new file.
      Files.write( dataFile, content, StandardOpenOption.TRUNCATE_EXISTING );
    }
  }

  private UserGroupInfo createUserGroupInfo( GUID groupID,
                                             List<UserGroupField<Object>> fields,
                                             UserGroupPersistenceUnit persistenceUnit )
  {
    // Stored JSON strings are converted back into typed values using the field list associated
    // with the group's type.
    MutableUserGroupData groupData = UserGroupPersistenceUtils.convertToMutableUserGroupData( groupID,
                                                                                             fields,
                                                                                             persistenceUnit.getFields() );
    // Only the field list is passed in, so the GroupTypeDef is resolved again from the stored type
    // name. It supplies the rules for rebuilding and checking the membership and the GroupType
    // placed in the result.
    GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );
    UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid( groupID,
                                                                                                             groupTypeDef,
                                                                                                             persistenceUnit.getMembers() );
    // Converts the stored permission keys into the permission values that UserGroupInfo.create
    // receives.
    Set permissions = UserGroupPersistenceUtils.convertKeysToPermissions( persistenceUnit.getPermissions() );

    return UserGroupInfo.create( persistenceUnit.getParentID(),
                                 groupID,
                                 persistenceUnit.getGroupName(),
                                 groupTypeDef.getGroupType(),
                                 persistenceUnit.getLastModified(),
                                 membership,
                                 groupData,
                                 permissions );
  }

  @Override
  public Iterator<UserGroupInfo> getUserGroupInfoIterator()
  {
    // Group IDs are pulled one at a time as the caller advances; no group file is read before
    // hasNext or next asks for it.
    NodeIdIterator nodeIds = directoryStructure.getNodeIdIterator( null );

    return new Iterator<UserGroupInfo>()
    {
      // null: not yet looked ahead, empty: no further element
      private Optional<UserGroupInfo> pending;

      // hasNext only looks ahead and caches the found group in pending. Calling it several times
      // in a row does not skip any group.
      @Override
      public boolean hasNext()
      {
        fillNext();
        return pending.isPresent();
      }

      public UserGroupInfo takeNext()
      {
        fillNext();

        if( pending.isPresent() )
        {
          UserGroupInfo result = pending.get();
          // Clearing pending back to null makes the next hasNext or next read forward to a further
          // group.
          pending = null;
          return result;
        }
        else
        {
          throw new NoSuchElementException();
        }
      }

      private void fillNext()
      {
        if( pending != null )
        {
          // is already filled
          return;
        }

        while( nodeIds.hasNext() )
        {
          GUID groupID = nodeIds.next();
          Path dataFile = directoryStructure.getJsonDataFile( groupID );

          UserGroupPersistenceUnit persistenceUnit;
          // Any exception skips the group without ending the iteration. Only JsonException is
          // logged here; a missing name or type was already logged inside readPersistenceUnit, and
          // other errors such as IOException are skipped silently.
          try
          {
            persistenceUnit = readPersistenceUnit( dataFile );
          }
          catch( Exception e )
          {
            if( e instanceof JsonException )
            {
              // JsonException can occur if the persistence file is corrupted
              String logtext = "data of the user group can not be deserialized: file="
                               + dataFile.toAbsolutePath().toString();
              UsersAndGroups.LOGGER.error( logtext );
              UsersAndGroups.LOGGER.error( e );
            }
            continue;
          }

          // Unlike the update methods, which throw for an unknown type, the iterator quietly skips
          // groups whose stored type was not registered in init.
          GroupTypeDef typeDef = groupTypeDefs.get( persistenceUnit.getGroupType() );
          if( typeDef != null )
          {
            List<UserGroupField<Object>> groupTypeFields = getGroupTypeFields( typeDef );
            pending = Optional.of( createUserGroupInfo( groupID, groupTypeFields, persistenceUnit ) );
            return;
          }
        }

        // Once the IDs are exhausted, pending stays empty. Every later hasNext then returns false
        // and next throws NoSuchElementException.
        pending = Optional.empty();
      }

      @Override
      public UserGroupInfo next()
      {
        return takeNext();
      }
    };
  }

  /**
   * @param groupTypeDef the group type definition
   * @return all {@link UserGroupField} that the association map returns for the given group type
   */
  @SuppressWarnings("unchecked")
  @Nonnull
  private List<UserGroupField<Object>> getGroupTypeFields( GroupTypeDef groupTypeDef )
  {
    // The returned list also decides which stored field keys createUserGroupInfo turns back into
    // typed values.
    return associationMap.getFieldsFor( groupTypeDef.getGroupType() );
  }

  /**
   * Deletes the current groups directory and moves the given directory in its place.
   */
  public void hardResetPersistenceFromGroupsDirectory( Path newGroupsDir )
    throws IOException
  {
    // Order matters here. The old tree is deleted, an empty directory is recreated so its parents
    // exist, and the move then replaces that empty directory with newGroupsDir. If the move fails,
    // the groups directory is left empty.
    UsersAndGroups.LOGGER.debug( "deleting old groups dir..." );
    IOFunctions.deleteDir( groupsDirectory );
    UsersAndGroups.LOGGER.debug( "creating new empty groups dir..." );
    Files.createDirectories( groupsDirectory );
    // REPLACE_EXISTING lets the move overwrite the directory created just before, since a
    // directory can only be replaced while it is empty.
    Files.move( newGroupsDir, groupsDirectory, StandardCopyOption.REPLACE_EXISTING );
  }


}
