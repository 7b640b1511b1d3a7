package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Contains membership data for a user group
 */
@InternalApi
public class UserGroupMembership
{
  private final Set<MembershipType> allMembershipTypes;

  private final MemberToTypeCardinality cardinality;

  /**
   * Membership data: key=GUID of member; value=set of types of membership
   */
  private final Map<GUID, Set<MembershipType>> members;

  /**
   * @param memberIDs members to create data for; no actual membership assignments exist here
   */
  public UserGroupMembership( Set<GUID> memberIDs )
  {
    this.allMembershipTypes = Collections.emptySet();

    // we don't want type limits here
    this.cardinality = MemberToTypeCardinality.Zero;

    // populate data, members have no membership types
    this.members = new HashMap<GUID, Set<MembershipType>>();
    // Every member gets the shared empty set, so getMembershipTypes never returns null for a
    // member of this object.
    memberIDs.forEach( userID -> this.members.put( userID, Collections.emptySet() ) );
  }

  /**
   * Initialize data structure with copies of the input data. No validation is performed here; call {@link #validate()}
   * after creation to check the data.
   * 
   * @param membershipTypes Set of allowed membership types
   * @param cardinality cardinality applicable to this membership data
   * @param members members to create data for; key=GUID of member, value=set of membership types of this member
   */
  public UserGroupMembership( Set<MembershipType> membershipTypes,
                              MemberToTypeCardinality cardinality,
                              Map<GUID, Set<MembershipType>> members )
  {
    // Nulls are kept rather than rejected so that validate can report them. The query methods
    // below assume validate succeeded.
    this.allMembershipTypes = membershipTypes == null ? null : Collections.unmodifiableSet( new HashSet<>( membershipTypes ) );
    this.cardinality = cardinality;
    if( members == null )
    {
      this.members = null;
    }
    else
    {
      Map<GUID, Set<MembershipType>> tempMembers = new HashMap<>();
      for( GUID userID : members.keySet() )
      {
        Set<MembershipType> assignSet = members.get( userID );
        if( assignSet == null )
        {
          // A null type set is kept as null for validate to report.
          tempMembers.put( userID, assignSet );
        }
        else
        {
          // Empty sets share Collections.emptySet(); others are copied into unmodifiable sets.
          // Later changes to the caller's map or sets have no effect here.
          Set<MembershipType> current = assignSet.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet( new HashSet<>( assignSet ) );
          tempMembers.put( userID, current );
        }
      }
      this.members = Collections.unmodifiableMap( tempMembers );
    }
  }

  /**
   * Validate data
   * 
   * @return optional validation errors
   */
  public Optional<String> validate()
  {
    // Checks run in this order and only the first problem found is returned. An empty result means
    // every member passed.
    if( allMembershipTypes == null )
    {
      return Optional.of( "set of membership types must not be null" );
    }
    if( allMembershipTypes.contains( null ) )
    {
      return Optional.of( "set of membership types must not contain null" );
    }
    if( cardinality == null )
    {
      return Optional.of( "cardinality must not be null" );
    }
    if( members == null )
    {
      return Optional.of( "membership data must not be null" );
    }
    // Error messages list membership types by their key.
    Function<Set<MembershipType>, Set<String>> convertToGroupKey = set -> set.stream().map( MembershipType::getKey ).collect( Collectors.toSet() );
    for( Map.Entry<GUID, Set<MembershipType>> membership : members.entrySet() )
    {
      if( membership == null )
      {
        return Optional.of( "map with membership data must not contain null as key which represents member ID" );
      }
      GUID userID = membership.getKey();
      Set<MembershipType> membershipTypes = membership.getValue();
      if( membershipTypes == null )
      {
        return Optional.of( String.format( "set of membership types assigned to user with ID %s must not be null", userID ) );
      }
      if( membershipTypes.contains( null ) )
      {
        return Optional.of( String.format( "set of membership types assigned to user with ID %s must not contain null", userID ) );
      }
      // Every assigned type must be one of the allowed types. With an empty allowed set, only
      // members without types pass.
      if( membershipTypes.stream().anyMatch( membershipType -> !allMembershipTypes.contains( membershipType ) ) )
      {
        String s = "set of membership types assigned to user with ID %s contains invalid element(s): allowed=\"%s\", actual=\"%s\"";
        return Optional.of( String.format( s,
                                           userID,
                                           convertToGroupKey.apply( allMembershipTypes ),
                                           convertToGroupKey.apply( membershipTypes ) ) );
      }
      // The number of types per member must be accepted by the cardinality.
      if( !cardinality.isAcceptableNumberOfTypes( membershipTypes.size() ) )
      {
        String s = "set of membership types assigned to user with ID %s contains incorrect number of elements: cardinality=\"%s\", elements=\"%s\"";
        return Optional.of( String.format( s,
                                           userID,
                                           cardinality.name(),
                                           convertToGroupKey.apply( membershipTypes ) ) );
      }
    }
    return Optional.empty();
  }

  /**
   * @return IDs of users assigned to group
   */
  @Nonnull
  public Set<GUID> getMemberIDs()
  {
    // Returns the key set of the stored map, not a copy.
    return this.members.keySet();
  }

  /**
   * @param userID user ID
   * @return true if user is contained in the membership data, otherwise false
   */
  public boolean contains( GUID userID )
  {
    return this.members.containsKey( userID );
  }

  /**
   * @return false if data contains at least one group user assignment, otherwise true
   */
  public boolean isEmpty()
  {
    return this.members.isEmpty();
  }

  /**
   * @return set of allowed membership types for group
   */
  public Set<MembershipType> getAllMembershipTypes()
  {
    return this.allMembershipTypes;
  }

  /**
   * @return cardinality of membership
   */
  public MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return this.cardinality;
  }

  /**
   * Get type(s) of membership that user has in this type.
   *
   * @param userID user ID
   * @return type(s) of membership that user has in this type
   */
  public Set<MembershipType> getMembershipTypes( GUID userID )
  {
    // Gives null for a user who is not a member.
    return this.members.get( userID );
  }

  /**
   * @param membershipType membership type
   * @return IDs of users assigned to this group with specified membership type
   */
  public Set<GUID> getMemberIDs( MembershipType membershipType )
  {
    // Builds a new set on each call. Members whose type set lacks the given type are left out.
    Set<GUID> memberIDs = new HashSet<GUID>();
    for( GUID userID : this.members.keySet() )
    {
      Set<MembershipType> userMembershipTypes = this.members.get( userID );
      // entries are assumed to be non-null, see validate()
      if( userMembershipTypes.contains( membershipType ) )
      {
        memberIDs.add( userID );
      }
    }
    return memberIDs;
  }

}
