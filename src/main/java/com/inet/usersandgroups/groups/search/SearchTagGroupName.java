/*
 * Defines the search tag for group names: each value becomes one string token, and the known group
 * display names are offered as the map data for this StringMap tag.
 */
package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tag for the group name.
 */
public class SearchTagGroupName extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "groupname";

  /**
   * Create the group name tag.
   */
  public SearchTagGroupName()
  {
    // The tokenizer yields a one-element set holding the value's toString(), so a value must not
    // be null.
    super( KEY, SearchDataType.StringMap, ( o, i ) -> Collections.singleton( o.toString() ), 150, "groupname", true );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.getFieldDisplayName( KEY );
  }

  @Override
  @Nonnull
  public Map<String, String> getMapData()
  {
    // Asks the recovery-enabled group manager again on every call; nothing is cached here.
    return  UserGroupManager.getRecoveryEnabledInstance().getAllGroupDisplayNames();
  }
}
