package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.FileSystemPersistenceHelper;
import com.inet.usersandgroups.api.PersistenceException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Container for the data of a user group that is converted to and from JSON with our JSON library. All values are
 * stored as strings, the members and permissions in their JSON form.
 */
@JsonData
public class UserGroupPersistenceUnit
{

  public static final String PROPERTY_PARENTID = "parentID";

  public static final String PROPERTY_GROUPNAME = "groupName";

  public static final String PROPERTY_GROUPTYPE = "groupType";

  public static final String PROPERTY_LASTMODIFIED = "lastModified";

  public static final String PROPERTY_MEMBERS = "members";

  public static final String PROPERTY_PERMISSIONS = "permissions";

  private HashMap<String, String> properties;

  private HashMap<String, String> fields;

  /**
   * Creates a new persistence unit from the given data and returns it in JSONized form.
   *
   * @param parentID the ID of the parent, can be null
   * @param groupName the group name, not null
   * @param groupType the group type, not null
   * @param lastModified the last modified time stamp
   * @param members the membership with the members and their membership types, not null
   * @param fields the user group data with the fields and their values, not null
   * @param permissions the permissions, not null
   * @return the JSONized persistence unit as byte array
   */
  public static byte[] toJsonizedPersistenceUnit( @Nullable GUID parentID,
                                                  String groupName,
                                                  String groupType,
                                                  long lastModified,
                                                  UserGroupMembership members,
                                                  MutableUserGroupData fields,
                                                  Set<String> permissions )
  {
    try
    {
      Set<UserGroupField<Object>> fieldSet = fields.getIncludedFields();
      HashMap<String, String> fieldValues = new HashMap<>( fieldSet.size() );

      for( UserGroupField<?> field : fieldSet )
      {
        Object value = fields.get( field );

        final String valueAsSting = new Json().toJson( value );
        fieldValues.put( field.getKey(), valueAsSting );
      }

      HashMap<GUID, Set<String>> membersMap = convertToMembersMap( members );

      UserGroupPersistenceUnit persistenceUnit = new UserGroupPersistenceUnit( parentID,
                                                                               groupName,
                                                                               groupType,
                                                                               lastModified,
                                                                               membersMap,
                                                                               fieldValues,
                                                                               permissions );

      return FileSystemPersistenceHelper.toEncodedJsonized( persistenceUnit );
    }
    catch( Exception e )
    {
      throw new PersistenceException( e );
    }

  }

  private static HashMap<GUID, Set<String>> convertToMembersMap( UserGroupMembership members )
  {
    HashMap<GUID, Set<String>> membersMap = new HashMap<>();
    for( GUID memberID : members.getMemberIDs() )
    {
      Set<MembershipType> membershipTypes = members.getMembershipTypes( memberID );
      Set<String> membershipTypeKeys = membershipTypes.stream().map( MembershipType::getKey ).collect( Collectors.toSet() );
      membersMap.put( memberID, membershipTypeKeys );
    }
    return membersMap;
  }

  /**
   * Creates a new persistence unit which contains no data and is only used as a replacement in case that the original
   * persistence unit is corrupted.
   */
  public static UserGroupPersistenceUnit createReplacementForCorruptedData()
  {
    return new UserGroupPersistenceUnit();
  }

  private UserGroupPersistenceUnit()
  {
  }

  /**
   * Creates a new persistence unit with the given user group data.
   *
   * @param parentID the ID of the parent, can be null for no parent group
   * @param groupName the group name, not null
   * @param groupType the group type, not null
   * @param lastModified the last modified time stamp
   * @param members the members and their respective membership type keys, not null
   * @param fields the fields and their JSON values, not null
   * @param permissions the permissions, not null
   */
  public UserGroupPersistenceUnit( @Nullable GUID parentID,
                                   String groupName,
                                   String groupType,
                                   long lastModified,
                                   HashMap<GUID, Set<String>> members,
                                   HashMap<String, String> fields,
                                   Set<String> permissions )
  {
    this.properties = new HashMap<>();
    if( parentID != null )
    {
      properties.put( PROPERTY_PARENTID, parentID.toString() );
    }
    properties.put( PROPERTY_GROUPNAME, groupName );
    properties.put( PROPERTY_GROUPTYPE, groupType );
    properties.put( PROPERTY_LASTMODIFIED, String.valueOf( lastModified ) );
    properties.put( PROPERTY_MEMBERS, new Json().toJson( members ) );
    properties.put( PROPERTY_PERMISSIONS, new Json().toJson( permissions ) );

    this.fields = fields;
  }

  /**
   * Returns the ID of the parent user group.
   *
   * @return the ID or null if the stored group has no parent or the parentID could not be parsed.
   */
  public GUID getParentID()
  {
    String parentID = getProperty( PROPERTY_PARENTID );
    try
    {
      return new GUID( parentID );
    }
    catch( Throwable t )
    {
      return null;
    }
  }

  /**
   * Returns the group name as defined when creating this persistence unit.
   * 
   * @return the group name
   */
  public String getGroupName()
  {
    return getProperty( PROPERTY_GROUPNAME );
  }

  /**
   * Returns the group type as defined when creating this persistence unit.
   * 
   * @return the group type
   */
  public String getGroupType()
  {
    return getProperty( PROPERTY_GROUPTYPE );
  }

  /**
   * Returns the last modified time stamp as defined when creating this persistence unit.
   *
   * @return the last modified time stamp or system time if the stored value could not be parsed.
   */
  public long getLastModified()
  {
    try
    {
      return Long.parseLong( getProperty( PROPERTY_LASTMODIFIED ) );
    }
    catch( NumberFormatException e )
    {
      return System.currentTimeMillis();
    }
  }

  /**
   * Returns all members and their respective membership type keys that were defined when creating this persistence
   * unit.
   *
   * @return all members and their membership type keys as map or an empty map if the members could not be parsed.
   */
  public HashMap<GUID, Set<String>> getMembers()
  {
    try
    {
      String members = getProperty( PROPERTY_MEMBERS );
      return new Json().fromJson( members,
                                  new JsonParameterizedType( Map.class,
                                                             GUID.class,
                                                             new JsonParameterizedType( Set.class, String.class ) ) );
    }
    catch( JsonException e )
    {
      return new HashMap<>();
    }
  }

  /**
   * Returns all fields and their respective values that were defined when creating this persistence unit.
   * 
   * @return all fields and their values as map or an empty map if the fields and their values were not defined
   */
  public HashMap<String, String> getFields()
  {
    return fields == null ? new HashMap<>() : fields;
  }

  /**
   * Returns all permissions that were defined when creating this persistence unit.
   *
   * @return all permissions or an empty set if the permissions could not be parsed.
   */
  public Set<String> getPermissions()
  {
    try
    {
      String permissions = getProperty( PROPERTY_PERMISSIONS );
      return new Json().fromJson( permissions, new JsonParameterizedType( Set.class, String.class ) );
    }
    catch( JsonException e )
    {
      return new HashSet<>();
    }
  }

  /**
   * Returns the property with the given key or null if the key is not part of the persistence unit.
   *
   * @param key the property key
   * @return the property value, null if the key is not part of the persistence unit.
   */
  private String getProperty( String key )
  {
    return properties == null ? null : properties.get( key );
  }

}
