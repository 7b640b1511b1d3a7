package com.inet.usersandgroups.api.groups.persistence;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.PersistenceException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Contains utility methods used by classes that may need to persist user group data.
 */
public class UserGroupPersistenceUtils {

    /**
     * Checks if values associated with keys that occur in updatedData are different from the values associated
     * with the same key in persistedData. Also, if updated data contains values that are assigned to keys that
     * do not occur in persisted data, the method will consider those values to be different.
     */
    public static boolean hasDifferencesBetweenValues( Map<String, String> persistedData, Map<String, String> updatedData ) {
        // Only keys of updatedData are compared, so a key that exists only in persistedData never
        // counts as a difference. A key missing from persistedData compares null with the new
        // value and differs unless that value is null too.
        for( String key : updatedData.keySet() ) {
            if( !Objects.equals( persistedData.get( key ), updatedData.get( key ) ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts mapped values to instances of objects.
     *
     * @param groupID              ID of the group
     * @param fieldsToInclude      list of fields to be included in the returned data object
     * @param actualData           previously mapped values of fields
     * @return MutableUserGroupData instance for the fields to include. Values for keys that occur in actualData are
     * converted to instances of objects. Values that could not be deserialized are replaced with the default value.
     */
    public static MutableUserGroupData convertToMutableUserGroupData( GUID groupID, List<UserGroupField<Object>> fieldsToInclude, HashMap<String, String> actualData ) {
        // Fields whose key is absent or whose value fails to parse get no entry here. Per the log
        // message below, the default value is then used for them.
        Map<UserGroupField<Object>, Object> actualValues = new HashMap<>();
        for( UserGroupField<Object> field : fieldsToInclude ) {
            String key = field.getKey();
            // This tests key presence, so a key mapped to null is still handed to the parser.
            if( actualData.containsKey( key ) ) {
                String serializedValue = actualData.get( key );
                try {
                    actualValues.put( field, new Json().fromJson( serializedValue, field.getValueType() ) );
                } catch( JsonException e ) {
                    String message = String.format( "Could not deserialize value of field \"%s\" defined for group " +
                            "with ID \"%s\". Default value will be used instead.", key, groupID );
                    UsersAndGroups.LOGGER.warn( message );
                    UsersAndGroups.LOGGER.warn( e );
                }
            }
        }
        return MutableUserGroupData.createAndFillWithValidValues( groupID, fieldsToInclude, actualValues );
    }

    /**
     * Converts serialized permission keys to Permission instances.
     *
     * @param permissionKeys keys that identify permissions
     * @return set of all Permission instances that could be retrieved based on the keys
     */
    public static Set<Permission> convertKeysToPermissions( Set<String> permissionKeys ) {
        // Unknown keys are dropped without logging, so the result can be smaller than the input.
        // An empty input yields an empty set.
        Set<Permission> result = new HashSet<>();
        for( String key : permissionKeys ) {
            try {
                result.add( Permission.valueOf( key ) );
            } catch( IllegalArgumentException ignored ) {
                // unknown permission keys are skipped
            }
        }
        return result;
    }

    /**
     * Converts the membership data map to an instance of the UserGroupMembership class.
     *
     * @throws PersistenceException if membership data is invalid
     * @param groupID groupID of the group
     * @param groupTypeDef the group type definition
     * @param membersMap the membership data
     * @return the user group membership
     */
    public static UserGroupMembership convertToUserGroupMembershipOrThrowIfInvalid(GUID groupID, GroupTypeDef groupTypeDef,
                                                                                  Map<GUID, Set<String>> membersMap ) {
        // Unknown type keys are already dropped by this call, so validation only ever sees known
        // membership types.
        Map<GUID, Set<MembershipType>> membershipMap = toMembershipTypes(groupID, groupTypeDef, membersMap);
        UserGroupMembership membership = new UserGroupMembership( groupTypeDef.getMembershipTypes(),
                groupTypeDef.getMemberToTypeCardinality(), membershipMap );
        // A present message means the membership breaks the group type's rules. It is reported as
        // a PersistenceException wrapping an IllegalStateException.
        Optional<String> invalidMsgProvider = membership.validate();
        if( invalidMsgProvider.isPresent() ) {
            throw new PersistenceException( new IllegalStateException( invalidMsgProvider.get() ) );
        }
        return membership;
    }

    /**
     * Converts the membership data from raw keys to MembershipType objects.
     *
     * Invalid membership type keys are logged and ignored.
     *
     * @param groupID the ID of the group
     * @param groupTypeDef the group type definition
     * @param membersMap the membership data
     * @return the membership data with the membership type keys replaced by the MembershipType objects
     */
    private static Map<GUID, Set<MembershipType>> toMembershipTypes( GUID groupID, GroupTypeDef groupTypeDef,
                                                                     Map<GUID, Set<String>> membersMap ) {
        Map<GUID, Set<MembershipType>> membershipMap = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two membership types of the group type
        // share a key.
        Map<String, MembershipType> membershipTypes = groupTypeDef.getMembershipTypes().stream()
                .collect( Collectors.toMap( MembershipType::getKey, Function.identity() ) );
        for( GUID userAccountID : membersMap.keySet() ) {
            Set<String> keys = membersMap.get( userAccountID );
            // A member with no types keeps an empty set instead of being dropped, so validation
            // can judge a zero-type membership against the cardinality.
            if( keys.isEmpty() ) {
                membershipMap.put( userAccountID, Collections.emptySet() );
                continue;
            }
            Set<MembershipType> memberships = new HashSet<>();
            for( String key : keys ) {
                // Stored keys are lower-cased before the lookup, so matching ignores their case.
                key = key.toLowerCase();
                MembershipType type = membershipTypes.get( key );
                if( type == null ) {
                    StringBuilder logMessageBuilder = new StringBuilder();
                    logMessageBuilder.append( "Found that invalid membership type is assigned to group member: " );
                    logMessageBuilder.append( "UserAccountID=\"" ).append( userAccountID ).append( "\", " );
                    logMessageBuilder.append( "GroupID=\"" ).append( groupID ).append( "\", " );
                    logMessageBuilder.append( "KeyOfInvalidMembershipType=\"" ).append( key ).append( "\", " );
                    logMessageBuilder.append( "KeysOfValidMembershipTypes=\"" ).append( membershipTypes.keySet() ).append( "\"" );
                    UsersAndGroups.LOGGER.error( logMessageBuilder.toString() );
                    // An unknown key is logged and skipped. If every key of a member is unknown,
                    // the member still ends up with an empty set.
                    continue;
                }
                memberships.add( type );
            }
            membershipMap.put( userAccountID, memberships );
        }
        return membershipMap;
    }

    /**
     * Tries to update the membership data map.
     *
     * If the number of membership types assigned to a user account would become invalid, an
     * IllegalArgumentException is thrown.
     *
     * @param groupID the ID of the user group
     * @param membersMap the map to be updated
     * @param membersToAdd the membership data to be added
     * @param membersToRemove the membership data to be removed
     * @param cardinality the cardinality of member accounts to membership type. The map can only be updated if the
     *                    update would not result in a member account having too few or too many membership types
     *                    assigned based on this cardinality
     */
    public static void updateMembersMapAndThrowIfInvalid( GUID groupID, Map<GUID, Set<String>> membersMap,
                                                          Map<GUID, Set<MembershipType>> membersToAdd,
                                                          Map<GUID, Set<MembershipType>> membersToRemove,
                                                          MemberToTypeCardinality cardinality ) {
        // Adding runs before removing, so a type both added and removed for one member in the same
        // call ends up removed.
        addMembershipKeys( membersMap, membersToAdd );
        // A member may keep an empty key set only if the cardinality accepts zero types. Otherwise
        // the member is dropped once its last key is removed.
        removeMembershipKeys( membersMap, membersToRemove, !cardinality.isAcceptableNumberOfTypes( 0 ) );
        // Only members named in either argument are checked. The map has already been changed in
        // place, so after an exception it holds the rejected state.
        Set<GUID> membersToCheck = new HashSet<>( membersToAdd.keySet() );
        membersToCheck.addAll( membersToRemove.keySet() );
        for( GUID userAccountID : membersToCheck ) {
            Set<String> membershipKeys = membersMap.get( userAccountID );
            // A member no longer in the map passes, so removing a member entirely is never
            // rejected here. Example: with exactly one type allowed, adding b to a member holding
            // {a} gives size 2 and throws.
            if( membershipKeys != null && !cardinality.isAcceptableNumberOfTypes( membershipKeys.size() ) ) {
                String message = String.format( "membership data of group with ID %s can not be edited because "
                        + "number of membership types assigned to member with ID %s would be incorrect", groupID,
                        userAccountID );
                throw new IllegalArgumentException( message );
            }
        }
    }

    /**
     * Adds the keys of the provided membership types to the provided map.
     *
     * @param appMrshals the map to be updated
     * @param membersToAdd the membership data to be added
     */
    private static void addMembershipKeys( Map<GUID, Set<String>> appMrshals, Map<GUID, Set<MembershipType>> membersToAdd ) {
        for( GUID userAccountID : membersToAdd.keySet() ) {
            // A new member starts with an empty set, and adding an already present key changes
            // nothing.
            if( !appMrshals.containsKey( userAccountID ) ) {
                appMrshals.put( userAccountID, new HashSet<>() );
            }
            Set<String> membershipKeys = appMrshals.get( userAccountID );
            membersToAdd.get( userAccountID ).forEach( type -> membershipKeys.add( type.getKey() ) );
        }
    }

    /**
     * Removes the keys of the provided membership types from the provided map.
     *
     * @param appMrshals the map to be updated
     * @param membersToRemove the membership data to be removed
     * @param removeIfEmpty whether a member whose membership keys become empty is removed from the map
     */
    private static void removeMembershipKeys( Map<GUID, Set<String>> appMrshals,
                                              Map<GUID, Set<MembershipType>> membersToRemove, boolean removeIfEmpty ) {
        for( GUID userAccountID : membersToRemove.keySet() ) {
            // Removing types from a member not in the map is a no-op.
            if( !appMrshals.containsKey( userAccountID ) ) {
                continue;
            }
            Set<MembershipType> membershipTypes = membersToRemove.get( userAccountID );
            // An empty removal set removes the member entirely, regardless of removeIfEmpty.
            if( membershipTypes.isEmpty() ) {
                appMrshals.remove( userAccountID );
                continue;
            }
            Set<String> membershipKeys = appMrshals.get( userAccountID );
            membershipTypes.forEach( type -> membershipKeys.remove( type.getKey() ) );
            if( removeIfEmpty && membershipKeys.isEmpty() ) {
                appMrshals.remove( userAccountID );
            }
        }
    }

}
