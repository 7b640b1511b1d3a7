package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Collections;

/**
 * Tag for the id of a user account.
 */
public class SearchTagUserAccountId extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "useraccountid";

  @SuppressWarnings("unchecked")
  public SearchTagUserAccountId()
  {
    // One token, the value's toString(); UserAttributeMap already supplies the ID as a string.
    super( KEY, SearchDataType.ID, (o,i) -> Collections.singleton( o.toString() ), 100, "useraccountid", false );
  }
}
