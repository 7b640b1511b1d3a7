package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Tag for the group type.
 */
public class SearchTagGroupType extends SearchTag
{
  /**
   * The key of this tag.
   */
  public static final String KEY = "grouptype";

  /**
   * Create the group type tag.
   */
  public SearchTagGroupType()
  {
    // Group type values are split into tokens by the text tokenizer.
    super( KEY, new TextSearchTokenizer(), 100, "grouptype", false );
  }

}
