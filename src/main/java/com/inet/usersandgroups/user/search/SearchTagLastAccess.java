package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * Search tag for the last access time of a user account.
 */
public class SearchTagLastAccess extends SearchTag
{
  /**
   * The key of this tag.
   */
  public static final String KEY = "lastaccess";

  /**
   * Create the last access tag.
   */
  public SearchTagLastAccess()
  {
    // Long data type for the value that account.getLastAccess() supplies.
    super( KEY, SearchDataType.Long, 100, "lastaccess", false );
  }
}
