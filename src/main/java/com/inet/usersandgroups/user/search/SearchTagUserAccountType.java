package com.inet.usersandgroups.user.search;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Tag for the type of a user account.
 */
@InternalApi
public class SearchTagUserAccountType extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "useraccounttype";

  /**
   * Create the useraccount type tag.
   */
  public SearchTagUserAccountType()
  {
    // Uses the shorter super constructor, and values are tokenized as text.
    super( KEY, new TextSearchTokenizer(), 0, false );
  }
}
