package com.inet.usersandgroups.api.user.search;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Map} view of a {@link UserAccount} whose values are resolved on access. The entry set is built once on
 * first request and cached.
 */
class UserAttributeMap extends AbstractMap<String, Object>
{
  /** The special (non profile field) keys of a user account represented by this map. */
  private static final String[] SPECIAL_KEYS = {
          "useraccountid", "active", "locked",
          "loginsettings", "loginid", "useraccounttype",
          "permissions", "authgroupname", "lastaccess"
  };

  private final UserAccount account;

  private final Map<String, UserField> fieldsByKey;

  @Nullable
  private final UserPersistence persistence;

  /**
   * Built on the first entrySet() call and never rebuilt, so later account changes show up in
   * get() but not in entrySet().
   */
  private Set<Entry<String, Object>> cachedEntries;

  /**
   * @param account the user account
   * @param fieldsByKey the searchable fields of the account, indexed by their key
   * @param persistence the persistence used to resolve the "authgroupname" value, may be null
   */
  UserAttributeMap( @Nonnull UserAccount account, @Nonnull Map<String, UserField> fieldsByKey,
                    @Nullable UserPersistence persistence )
  {
    this.account = account;
    this.fieldsByKey = fieldsByKey;
    this.persistence = persistence;
  }

  @Override
  @Nullable
  public Object get( Object key )
  {
    // Profile fields are looked up first, so a field whose key equals a special key hides the
    // special value in get().
    UserField field = fieldsByKey.get( key );
    if( field != null )
    {
      return account.getValue( field );
    }
    // A non-String key throws ClassCastException, and a null key makes the switch throw
    // NullPointerException.
    return resolveSpecialValue( (String)key );
  }

  /**
   * Resolves the value of a special (non profile field) key of the user account.
   *
   * @param key the key to resolve
   * @return the value, null if the key is unknown or the value itself is null
   */
  @Nullable
  private Object resolveSpecialValue( String key )
  {
    switch( key )
    {
      case "useraccountid":
        return account.getID().toString();

      case "active":
        return SearchTagActive.valueAsInt( account.isActive() );

      case "locked":
        // Locked is 1 whenever the locked field holds any non-null value, whatever that value is.
        return SearchTagActive.valueAsInt( account.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null );

      case "loginsettings":
        return account.getLoginSettings();

      case "loginid":
        // Display names joined by ", ", e.g. "a" and "b" give "a, b". No settings give "", which
        // is non-null and so stays in entrySet().
        return account.getLoginSettings().stream().map( settings -> settings.getDisplayName() )
                      .collect( Collectors.joining( ", " ) );

      case "useraccounttype":
        return account.getAccountType();

      case "permissions":
        return Permission.filterOutPermissionsWithoutGrantedAncestorPermissions( account.getPermissions() );

      case "lastaccess":
        return account.getLastAccess();

      case "authgroupname":
        // Without persistence this key resolves to null and is left out of entrySet().
        if( persistence != null )
        {
          return BaseUserManager.loadAuthGroupNames( persistence, account.getID() );
        }
        break;

      default:
        break;
    }
    return null;
  }

  @Override
  public Set<Entry<String, Object>> entrySet()
  {
    if( cachedEntries == null )
    {
      // Null values are skipped, so the entry set only holds keys that have a value.
      HashMap<String, Object> map = new HashMap<>();
      for( UserField field : fieldsByKey.values() )
      {
        Object value = account.getValue( field );
        if( value != null )
        {
          map.put( field.getKey(), value );
        }
      }
      // Special keys are added after the fields, so here a special value replaces a field value
      // with the same key.
      for( String key : SPECIAL_KEYS )
      {
        Object value = resolveSpecialValue( key );
        if( value != null )
        {
          map.put( key, value );
        }
      }
      // Unmodifiable, because the same cached set is handed to every caller.
      cachedEntries = Collections.unmodifiableSet( map.entrySet() );
    }
    return cachedEntries;
  }
}
