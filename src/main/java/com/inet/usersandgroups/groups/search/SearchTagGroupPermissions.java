package com.inet.usersandgroups.groups.search;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.permissions.Permission;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PermissionsTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tag for the permissions of a group.
 */
public class SearchTagGroupPermissions extends SearchTag
{
  /**
   * Shared by all instances and read on every isIncludeInTextSearch call, not once at
   * construction.
   */
  private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

  /**
   * The key of this tag.
   */
  public static final String KEY = "permissions";

  /**
   * Create the permissions tag.
   */
  public SearchTagGroupPermissions()
  {
    // Data is a string map split into tokens by PermissionsTokenizer.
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
    // Supplies the display names for permission values, used to show indexed permissions.
    return Permission.getDisplayNameMap();
  }

  /**
   * The permissions are part of the text search only if the system permissions are enabled.
   */
  @Override
  public boolean isIncludeInTextSearch()
  {
    // Groups stay indexed either way. The setting only decides whether free text searches look at
    // this tag.
    return systemPermissionEnabled.get().booleanValue();
  }
}
