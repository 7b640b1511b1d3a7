package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is a container for all information of an user group. It is delivered to listeners like
 * {@link UserGroupEventListener#groupCreated(UserGroupInfo)}, {@link UserGroupEventListener#groupDataUpdated(UserGroupInfo)} and
 * {@link UserGroupEventListener#groupDeleted(UserGroupInfo)}.
 */
@InternalApi
public class UserGroupInfo implements DisplayableKey<String>
{
  /**
   * @param parent optional GUID for parent group
   * @param groupID group ID of newly created group
   * @param groupName the name of the newly created group
   * @param groupType the group type of the group
   * @param lastModified last modification time
   * @param membership group membership object
   * @param groupData group data object
   * @param permissions permissions of group
   * @return info object for group
   */
  public static UserGroupInfo create( @Nullable GUID parent,
                                      @Nonnull GUID groupID,
                                      @Nonnull String groupName,
                                      @Nonnull GroupType groupType,
                                      long lastModified,
                                      @Nonnull UserGroupMembership membership,
                                      @Nonnull MutableUserGroupData groupData,
                                      @Nonnull Set<Permission> permissions )
  {
    return new UserGroupInfo( parent, groupID, groupName, groupType, lastModified, membership, groupData, permissions );
  }

  /**
   * Built lazily on the first getDisplayName call and shared by all instances. It holds the
   * predefined groups known at that moment.
   */
  private static Map<UserGroupKey, PredefinedUserGroup> predefinedGroups;

  private final GUID groupID;

  private final GUID parentID;

  private final String name;

  private final GroupType type;

  private final long lastModified;

  private final UserGroupMembership membership;

  private final MutableUserGroupData groupData;

  /* returned set must not be changed */
  private final Set<Permission> permissions;

  private UserGroupInfo( GUID parent,
                         @Nonnull GUID groupID,
                         @Nonnull String groupName,
                         @Nonnull GroupType groupType,
                         long lastModified,
                         @Nonnull UserGroupMembership membership,
                         @Nonnull MutableUserGroupData groupData,
                         @Nonnull Set<Permission> permissions )
  {
    // groupData is stored as its copy() result and permissions as an unmodifiable copy. The
    // membership object is kept as the passed reference.
    this.parentID = parent;
    this.groupID = groupID;
    this.name = groupName;
    this.type = groupType;
    this.lastModified = lastModified;
    this.membership = membership;
    this.groupData = groupData.copy();;
    this.permissions = Collections.unmodifiableSet( new HashSet<Permission>( permissions ) );
  }

  /**
   * @return the GUID of the group
   */
  public GUID getID()
  {
    return groupID;
  }

  /**
   * If a group has a parent group this method returns {@code true}.
   *
   * @return {@code true}, if this group has a parent group
   */
  public boolean hasParent()
  {
    return getParentID() != null;
  }

  /**
   * @return the GUID of the parent group or {@code null} if the group has no parent
   */
  public GUID getParentID()
  {
    return parentID;
  }

  /**
   * @return key to identify the user group
   */
  public UserGroupKey getGroupKey()
  {
    // Keyed by name and type rather than GUID, which is how predefined groups are matched in
    // getDisplayName.
    return UserGroupKey.of( this.name, this.type );
  }

  /**
   * @return the name of the group
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the group type of the group
   */
  public GroupType getType()
  {
    return type;
  }

  /**
   * @return {@code true} if the group is a {@link UsersAndGroups#GROUPTYPE_AUTH}
   */
  public boolean isAuthenticationGroup()
  {
    return UsersAndGroups.GROUPTYPE_AUTH.equals( type );
  }

  /**
   * @return returns the modification date
   */
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * @return the permissions of the group
   */
  public Set<Permission> getPermissions()
  {
    return permissions;
  }

  /**
   * @return IDs of users assigned to this group
   */
  @Nonnull
  public Set<GUID> getMemberIDs()
  {
    // Delegates to the membership object and returns the set it holds, not a copy.
    return membership.getMemberIDs();
  }

  /**
   * @param membershipType membership type
   * @return IDs of users assigned to this group with specified membership type
   */
  public Set<GUID> getMemberIDs( MembershipType membershipType )
  {
    return membership.getMemberIDs( membershipType );
  }

  /**
   * @return true if this group has members otherwise false
   */
  public boolean hasMembers()
  {
    return !membership.isEmpty();
  }

  /**
   * @param userID user ID
   * @return true if user is a member of this group, otherwise false
   */
  public boolean hasMember( GUID userID )
  {
    return membership.contains( userID );
  }

  /**
   * @return set of allowed membership types for this group
   */
  public Set<MembershipType> getAllMembershipTypes()
  {
    return membership.getAllMembershipTypes();
  }

  /**
   * @param userID user ID
   * @return type(s) of membership that user has in this type
   */
  public Set<MembershipType> getMembershipTypes( GUID userID )
  {
    // Gives null for a user who is not a member.
    return membership.getMembershipTypes( userID );
  }

  /**
   * @return MemberToTypeCardinality data from underlying membership object
   */
  public MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return membership.getMemberToTypeCardinality();
  }

  /**
   * @param field field to get data for
   * @return data for field
   */
  @SuppressWarnings("unchecked")
  public <VALUE> VALUE getValue( UserGroupField<VALUE> field )
  {
    Object value = groupData.get( field );
    // A missing value gives null without calling copyValue. Otherwise the caller gets the field's
    // copy of the stored value.
    return value == null ? null : field.copyValue( (VALUE)value );
  }

  /**
   * @return set of fields that were used to generate {@link #groupData}
   */
  public Set<UserGroupField<Object>> getIncludedFields()
  {
    return groupData.getIncludedFields();
  }

  /**
   * Creates a copy of this object with altered membership data.
   * 
   * @param newMembership altered membership data
   * @return copy of this object with new membership data
   */
  public UserGroupInfo copyWith( UserGroupMembership newMembership )
  {
    // create copies groupData and permissions again. The result shares only the passed membership
    // with its caller.
    return UserGroupInfo.create( this.parentID,
                                 this.groupID,
                                 this.name,
                                 this.type,
                                 this.lastModified,
                                 newMembership,
                                 this.groupData,
                                 this.permissions );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getKey()
  {
    // The key is the GUID string, not the name, so groups with equal names keep distinct keys.
    return getID().toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    // create a map from the predefined groups to have a performant lookup
    if( predefinedGroups == null )
    {
      // create new map to have the guaranty that all items are added at map reference once
      Map<UserGroupKey, PredefinedUserGroup> predefinedGroups = new HashMap<>();
      // If two plugins provide the same group key, the one iterated last wins.
      ServerPluginManager.getInstance()
                         .get( PredefinedUserGroup.class )
                         .forEach( group -> predefinedGroups.put( group.getGroupKey(), group ) );
      UserGroupInfo.predefinedGroups = predefinedGroups;
    }

    PredefinedUserGroup predefinedUserGroup = predefinedGroups.get( getGroupKey() );
    // Groups that are not predefined fall back to their stored name.
    return predefinedUserGroup == null ? getName() : predefinedUserGroup.getDisplayName();
  }

}
