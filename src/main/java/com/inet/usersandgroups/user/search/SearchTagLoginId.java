package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Tag for the login id of a user.
 */
public class SearchTagLoginId extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "loginid";

  /**
   * Create the login id tag.
   */
  public SearchTagLoginId()
  {
    // Text tokenizer over the ", "-joined display names of all login settings.
    super( KEY, new TextSearchTokenizer(), 100, "loginid", true );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.getFieldDisplayName( KEY );
  }

}
