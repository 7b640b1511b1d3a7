package com.inet.usersandgroups.api.user.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagAuthGroupName;
import com.inet.usersandgroups.user.search.SearchTagLastAccess;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroups.user.search.SearchTagLoginId;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;
import com.inet.usersandgroups.user.search.SearchTagUserAccountId;
import com.inet.usersandgroups.user.search.SearchTagUserAccountType;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The search data cache for the {@link UserSearchEngine}.
 */
@InternalApi
public class UserSearchDataCache extends AbstractSearchDataCache<GUID>
{

    private UserPersistence persistence;

    private List<UserField<Object>> userFields;

    private List<SearchTag> searchTags;

    private final Map<String, UserField> fieldsByKey = new HashMap<>();

    /**
     * Create a new instance.
     * 
     * @param persistence the persistence for the user account data
     * @param userFields the list of user account fields
     */
    public UserSearchDataCache( UserPersistence persistence, List<UserField<Object>> userFields )
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        if( userFields == null )
        {
            throw new IllegalArgumentException( "list of fields must not be null" );
        }
        this.persistence = persistence;
        // Only fields with a search tag are kept here. fieldsByKey is filled from the unfiltered
        // parameter, so it also holds fields without a tag. On a duplicate key, the later field
        // wins.
        this.userFields = Collections.unmodifiableList( userFields.stream().filter( f -> f.getSearchTag() != null ).collect( Collectors.toList() ) );
        for( UserField userField : userFields )
        {
            fieldsByKey.put( userField.getKey(), userField );
        }

        // Field tags come first, followed by the fixed account tags. The list is made unmodifiable
        // once complete.
        List<SearchTag> tags = this.userFields.stream().map( Field::getSearchTag ).collect( Collectors.toList() );
        tags.add( new SearchTagUserAccountId() );
        tags.add( new SearchTagActive() );
        tags.add( new SearchTagLocked() );
        tags.add( new SearchTagLoginSettings() );
        tags.add( new SearchTagLoginId() );
        tags.add( new SearchTagAuthGroupName() );
        tags.add( new SearchTagUserAccountType() );
        tags.add( new SearchTagUserPermissions() );
        tags.add( new SearchTagLastAccess() );
        this.searchTags = Collections.unmodifiableList( tags );
    }

    /**
     * Get the list of search tags to all user account data/fields.
     * 
     * @return the list of search tags
     */
    List<SearchTag> getSearchTags()
    {
        return searchTags;
    }

    @Override
    public Map<String, Object> getCacheEntry( @Nonnull GUID id )
    {
        UserAccount userAccount = persistence.load( id );
        if( userAccount == null )
        {
            // An id the persistence does not know yields no entry.
            return null;
        }
        // Passes true, so the map is given the persistence. The event methods below pass false, so
        // maps built for listeners get null instead.
        return createSearchMap( userAccount, true );
    }

    @Override
    public Iterator<GUID> iterator()
    {
        return persistence.getUserAccountIdIterator();
    }

    /**
     * Call when a new user account is created
     * 
     * @param userAccount the new account
     */
    public void userCreated( UserAccount userAccount )
    {
        GUID id = userAccount.getID();
        Map<String, Object> entry = createSearchMap( userAccount, false );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryAdded( id, entry );
        }
    }

    /**
     * Call when a user account is deleted
     * 
     * @param userAccount the deleted account
     * @param authGroupNames all auth group names the account belongs to
     */
    public void userDeleted( UserAccount userAccount, Set<String> authGroupNames )
    {
        GUID id = userAccount.getID();
        Map<String, Object> entry = createSearchMap( userAccount, false );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryRemoved( id, entry );
            // Each listener gets two removals: the account attributes, and the caller-supplied
            // group names as a separate "authgroupname" entry.
            listener.entryRemoved( id, Collections.singletonMap( "authgroupname", authGroupNames ) );
        }
    }

    /**
     * Call when a user account is modified.
     *
     * @param oldUserAccount the old data
     * @param newUserAccount the new data
     */
    public void userUpdated( UserAccount oldUserAccount, UserAccount newUserAccount )
    {
        // The id is taken from the old account; both accounts are expected to share it.
        GUID id = oldUserAccount.getID();
        Map<String, Object> oldEntry = createSearchMap( oldUserAccount, false );
        Map<String, Object> newEntry = createSearchMap( newUserAccount, false );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( id, oldEntry, newEntry );
        }
    }

    /**
     * Call when the list of auth group names for a user account is modified.
     * 
     * @param accountId the account id
     * @param oldAuthGroupNames the old list of auth group names
     * @param newAuthGroupNames the new list of auth group names
     */
    public void userAuthGroupNamesUpdated( GUID accountId, Set<String> oldAuthGroupNames, Set<String> newAuthGroupNames )
    {
        // Only the changed key is sent, as single-entry old and new maps.
        Map<String, Object> oldEntry = Collections.singletonMap( "authgroupname", oldAuthGroupNames );
        Map<String, Object> newEntry = Collections.singletonMap( "authgroupname", newAuthGroupNames );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( accountId, oldEntry, newEntry );
        }
    }

    /**
     * Call when the last access of a user account is modified.
     * 
     * @param accountId the account id
     * @param oldLastAccess the old last access
     * @param newLastAccess the new last access
     */
    public void userAccountLastAccessUpdated( GUID accountId, long oldLastAccess, long newLastAccess )
    {
        // The long values are boxed into Long for the map.
        Map<String, Object> oldEntry = Collections.singletonMap( "lastaccess", oldLastAccess );
        Map<String, Object> newEntry = Collections.singletonMap( "lastaccess", newLastAccess );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( accountId, oldEntry, newEntry );
        }
    }

    /**
     * Create the map of all attributes for a user account.
     *
     * @param userAccount the data of the user account
     * @param excludeContentSensitiveAttributes true, if the map gets access to the persistence
     * @return the map
     */
    @Nonnull
    Map<String, Object> createSearchMap( UserAccount userAccount, boolean excludeContentSensitiveAttributes )
    {
        // The persistence is handed over only when the flag is true; otherwise null is passed.
        return new UserAttributeMap( userAccount, fieldsByKey, excludeContentSensitiveAttributes ? persistence : null );
    }

}
