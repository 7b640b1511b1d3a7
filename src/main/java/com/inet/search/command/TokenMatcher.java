package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * A object that is used for match for some values in the search text.
 *
 */
public interface TokenMatcher
{
  /**
   * Different types that are working together with the search.
   *
   */
  public static enum Type
  {
    /**
     * The entries inside the text are interpreted as defined searches.
     */
    Condition,

    /**
     * The entries inside the text are interpreted as additional filters of the search results.
     */
    Filter,
  }

  /**
   * @return the type of the token
   */
  @Nonnull
  Type getType();

  /**
   * @return the token to recognize inside the text.
   */
  @Nonnull
  String getToken();

  /**
   * @return true, if this matcher is part of the suggestion text, false if this is part of the text.
   */
  default boolean isSuggestedTag()
  {
    // By default a matcher belongs to the text, not to the suggestion text. The builder casts
    // Filter matchers to FilterTokenMatcher.
    return false;
  }
}
