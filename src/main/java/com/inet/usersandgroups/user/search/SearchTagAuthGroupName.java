package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;

import java.util.Set;

/**
 * Tag for the names of the authentication groups of a user.
 */
public class SearchTagAuthGroupName extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "authgroupname";

  @SuppressWarnings({"unchecked", "rawtypes"})
  public SearchTagAuthGroupName()
  {
    // Unchecked cast: the tag value must already be a Set, or tokenizing throws
    // ClassCastException.
    super(KEY, (o,i)->(Set)o, 100, "authgroupname", false);
  }
}
