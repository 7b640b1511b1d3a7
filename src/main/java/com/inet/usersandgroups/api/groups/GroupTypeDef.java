package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Definition of a group type
 */
@InternalApi
public abstract class GroupTypeDef
{
  /**
   * Used to sort group types against each other.
   */
  private final int priority;

  private final GroupType groupType;

  private final Set<MembershipType> membershipTypes;

  private final MemberToTypeCardinality cardinality;

  /** optional restrictions */
  private final Set<GroupTypeRestrictions> restrictions;

  /**
   * @param priority priority of this group type
   * @param groupType The group type id of this group type.
   * @param restrictions the optional restrictions for this type which should be enforced
   */
  public GroupTypeDef( int priority, GroupType groupType, GroupTypeRestrictions... restrictions )
  {
    // Groups of this type carry no membership types. Zero cardinality goes with the empty set, so
    // this passes the check in the main constructor.
    this( priority, groupType, Collections.emptySet(), MemberToTypeCardinality.Zero, restrictions );
  }

  /**
   * @param priority priority of this group type
   * @param groupType type ID of this group type
   * @param membershipTypes Set of allowed membership types
   * @param cardinality cardinality of membership
   * @param restrictions the optional restrictions for this type which should be enforced
   */
  public GroupTypeDef( int priority,
                       GroupType groupType,
                       Set<MembershipType> membershipTypes,
                       MemberToTypeCardinality cardinality,
                       GroupTypeRestrictions... restrictions )
  {
    // Only a null restrictions array is rejected. Null elements inside the array are not checked.
    if( groupType == null )
    {
      throw new IllegalArgumentException( "group type must not be null" ); //$NON-NLS-1$
    }
    if( membershipTypes == null )
    {
      throw new IllegalArgumentException( "set of membership types must not be null" ); //$NON-NLS-1$
    }
    if( membershipTypes.contains( null ) )
    {
      throw new IllegalArgumentException( "set of membership types must not contain null" ); //$NON-NLS-1$
    }
    if( cardinality == null )
    {
      throw new IllegalArgumentException( "cardinality must not be null" ); //$NON-NLS-1$
    }
    if( restrictions == null )
    {
      throw new IllegalArgumentException( "restrictions must not be null" ); //$NON-NLS-1$
    }
    // Zero cardinality means members carry no type, so any allowed membership type would
    // contradict it. Other cardinalities also accept an empty set.
    if( MemberToTypeCardinality.Zero.equals( cardinality ) && !membershipTypes.isEmpty() )
    {
      String s = String.format( "set of membership types must be empty if cardinality is set to \"Zero\": groupType=\"%s\", membershipTypes=\"%s\"", groupType.getName(), membershipTypes ); //$NON-NLS-1$
      throw new IllegalArgumentException( s );
    }
    // end of checks

    this.priority = priority;
    this.groupType = groupType;
    // The set is copied into an unmodifiable set. Later changes to the caller's set do not reach
    // this definition, so the getter can return the field directly.
    this.membershipTypes = Collections.unmodifiableSet( new HashSet<MembershipType>( membershipTypes ) );
    this.cardinality = cardinality;
    // Duplicate restrictions collapse into one entry. Passing no restrictions gives an empty set.
    this.restrictions = Collections.unmodifiableSet( new HashSet<GroupTypeRestrictions>( Arrays.asList( restrictions ) ) );
  }

  /**
   * Get the identifier of the GroupType. This id may be used for example to identity a group icon.
   *
   * @return type ID of this group type
   */
  public final GroupType getGroupType()
  {
    return groupType;
  }

  public final Set<MembershipType> getMembershipTypes()
  {
    return membershipTypes;
  }

  public final MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return cardinality;
  }

  public final Set<GroupTypeRestrictions> getRestrictions()
  {
    return restrictions;
  }

  public final boolean isRestrictedBy( GroupTypeRestrictions type )
  {
    return this.restrictions.contains( type );
  }

  /**
   * @return true if duplicated group names should be allowed
   */
  public boolean allowsNonUniqueNames()
  {
    // Group names must be unique unless a subclass overrides this.
    return false;
  }

  /**
   * @return priority value used for sorting group types
   */
  public int getPriority()
  {
    return priority;
  }

  /**
   * If the group type supports multiple levels of groups, the max level can be defined here.
   *
   * @return the max tree level
   */
  public int getMaxTreeLevel()
  {
    // The default of 1 gives a single level, so groups of this type have no sub groups unless a
    // subclass overrides it.
    return 1;
  }

  /**
   * @return display name of group type
   */
  public abstract String getDisplayName();

  /**
   * A label for the create group dialog headline. By default the same as {@link #getDisplayName()}.
   *
   * @return the label for creating a group of this type
   */
  public String getCreateLabel()
  {
    return getDisplayName();
  }

  /**
   * @return descriptive text describing the group type
   */
  public abstract String getDescription();

  /**
   * @param height the height of the icon
   * @return optional icon
   */
  @Nullable
  public abstract URL getIconURL( int height );

  /**
   * Restrictions a group type can declare in its constructor, queried with isRestrictedBy.
   */
  public static enum GroupTypeRestrictions
  {
    PreventCreation,
    PreventRenaming,
    PreventRemoval,
    PreventDataEditing,
    PreventMembershipEditing,
    PreventPermissionEditing;
  }
}
