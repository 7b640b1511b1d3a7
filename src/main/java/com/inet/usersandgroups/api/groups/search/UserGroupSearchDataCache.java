package com.inet.usersandgroups.api.groups.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.SessionSafeCache;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.groups.search.SearchTagGroupName;
import com.inet.usersandgroups.groups.search.SearchTagGroupPermissions;
import com.inet.usersandgroups.groups.search.SearchTagGroupType;
import com.inet.usersandgroups.groups.search.SearchTagMemberId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A SearchDataCache implementation which wraps a SessionSafeCache.
 * <p>
 *  Additionally, the class provides functionality to notify listeners about changes of group
 *  information.
 */
@InternalApi
public class UserGroupSearchDataCache extends AbstractSearchDataCache<GUID> {

    private SessionSafeCache<GUID, UserGroupInfo> groupInfoCache;

    private List<SearchTag> searchTags;

    private List<UserGroupField<Object>> searchFields;


    /**
     * @param groupInfoCache a session safe cache mapping GUIDs to group information
     * @param userGroupFields a list of all user group fields
     */
    public UserGroupSearchDataCache( SessionSafeCache<GUID, UserGroupInfo> groupInfoCache,
                                     List<UserGroupField<Object>> userGroupFields ) {
        if( groupInfoCache == null ) {
            throw new IllegalArgumentException( "groupInfoCache must not be null" );
        }
        if( userGroupFields == null ) {
            throw new IllegalArgumentException( "list of fields must not be null" );
        }
        this.groupInfoCache = groupInfoCache;

        // Only fields with a search tag are indexed. The list is a fresh unmodifiable copy, so
        // later changes to userGroupFields have no effect.
        this.searchFields = Collections.unmodifiableList( userGroupFields
                .stream()
                .filter( field -> field.getSearchTag() != null )
                .collect( Collectors.toList() ) );

        // Tags of the fields come first, followed by the four predefined tags.
        List<SearchTag> tmp = searchFields
                .stream()
                .map( Field::getSearchTag )
                .collect( Collectors.toList() );

        //add predefined search tags
        tmp.add( new SearchTagGroupName() );
        tmp.add( new SearchTagGroupType() );
        tmp.add( new SearchTagMemberId() );
        tmp.add( new SearchTagGroupPermissions() );
        searchTags = Collections.unmodifiableList( tmp );
    }

    List<SearchTag> getSearchTags(){
        return searchTags;
    }

    @Override
    public Map<String, Object> getCacheEntry( @Nonnull GUID groupId ) {
        // An ID without group info yields null, not an empty entry.
        UserGroupInfo info = groupInfoCache.getFromGlobalMap( groupId );
        if( info == null ) {
            return null;
        }
        return buildCacheEntry( info );
    }

    public Map<GUID, Map<String, Object>> getCacheEntries( @Nonnull List<GUID> keys, int limit ) {
        final Map<GUID, Map<String, Object>> result = new HashMap<>();
        for( GUID id : keys ) {
            // The limit is checked before each lookup, so at most limit entries are returned. A
            // limit of 0 returns an empty map, and a negative limit never matches. IDs without
            // info do not count toward the limit.
            if( result.size() == limit ) {
                return result;
            }
            UserGroupInfo info = groupInfoCache.getFromGlobalMap( id );
            if( info != null ) {
                // The result is keyed by the ID stored in the info, not by the requested ID.
                result.put( info.getID(), buildCacheEntry( info ) );
            }
        }
        return result;
    }

    @Override
    public Iterator<GUID> iterator() {
        return this.groupInfoCache.keySetFromGlobalMap().iterator();
    }


    /**
     * Updates all {@link SearchDataCacheChangeListener} listeners that a group was created. So they can refresh their internal data.
     *
     * @param info the new created group
     */
    public void groupCreated( UserGroupInfo info ) {
        GUID id = info.getID();
        Map<String, Object> entry = buildCacheEntry( info );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryAdded( id, entry );
        }
    }

    /**
     * Updates all {@link SearchDataCacheChangeListener} listeners that a group was deleted. So they can refresh their internal data.
     *
     * @param info the deleted group
     */
    public void groupDeleted( UserGroupInfo info ) {
        GUID id = info.getID();
        Map<String, Object> entry = buildCacheEntry( info );
        // Listeners receive the full entry of the deleted group, not only its ID.
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryRemoved( id, entry );
        }
    }

    /**
     * Updates all {@link SearchDataCacheChangeListener} listeners that a group was updated. So they can refresh their internal data.
     *
     * @param oldInfo the old group
     * @param newInfo the changed group
     */
    public void groupUpdated( UserGroupInfo oldInfo, UserGroupInfo newInfo ) {
        // The ID comes from the old info, so both infos are expected to describe the same group.
        GUID id = oldInfo.getID();
        Map<String, Object> oldEntry = buildCacheEntry( oldInfo );
        Map<String, Object> newEntry = buildCacheEntry( newInfo );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryChanged( id, oldEntry, newEntry );
        }
    }

    private Map<String, Object> buildCacheEntry( UserGroupInfo groupInfo ) {
        Map<String, Object> map = new HashMap<>();

        //add predefined search tags
        map.put( "groupname", groupInfo.getID().toString() );
        map.put( "grouptype", groupInfo.getType().getName() );
        map.put( "memberid", groupInfo.getMemberIDs() );

        //filter out all restricted permissions
        map.put( "permissions", Permission.filterOutPermissionsWithoutGrantedAncestorPermissions( groupInfo.getPermissions() ) );

        for( UserGroupField<Object> field : searchFields ) {
            // Field keys are written after the predefined ones, so a field whose key equals one of
            // them, such as grouptype, overwrites that value.
            map.put( field.getKey(), groupInfo.getValue( field ) );
        }

        return map;
    }
}
