package com.inet.usersandgroups.user.search;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.permissions.Permission;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PermissionsTokenizer;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tag for the permissions of a user.
 */
public class SearchTagUserPermissions extends SearchTag
{
  /**
   * Set this to {@code true} if the permissions should not be included in text searches. You may then do searches in
   * the permission fields with the permission tags only.
   */
  public static final SessionLocal<Boolean> DO_NOT_INCLUDE_IN_TEXT_SEARCH = new SessionLocal<>();
  
  /**
   * Read again on every isIncludeInTextSearch() call, so a config change applies to the next
   * search.
   */
  private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

  /**
   * The key of this tag.
   */
  public static final String KEY = "permissions";

  /**
   * Create the permissions tag.
   */
  public SearchTagUserPermissions()
  {
    super( KEY, SearchDataType.StringMap, new PermissionsTokenizer(), 0, "permissions", true );
  }

  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.getFieldDisplayName( KEY );
  }

  @Override
  @Nonnull
  public Map<String, String> getMapData()
  {
    return Permission.getDisplayNameMap();
  }

  @Override
  public boolean isIncludeInTextSearch()
  {
    // With system permissions disabled the tag is never part of text search, whatever the session
    // flag says.
    if( !systemPermissionEnabled.get().booleanValue() )
    {
      return false;
    }
    Boolean doNotInclude = DO_NOT_INCLUDE_IN_TEXT_SEARCH.get();
    // An unset (null) session flag means include. Only an explicit true excludes.
    return doNotInclude == null || !doNotInclude.booleanValue();
  }
}
