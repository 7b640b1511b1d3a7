package com.inet.search.command;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface that creates a filter of the search results from a token of a search query.
 *
 * @param <ID> the unique id of the search result entries
 */
public interface FilterTokenMatcher<ID> extends TokenMatcher
{

  /**
   * The type is always Filter, so implementations only need to supply createSearchFilter.
   */
  @Nonnull
  @Override
  default Type getType()
  {
    return Type.Filter;
  }

  /**
   * Create a filter that a search result entry must pass.
   * 
   * @param value the value of the token
   * @return the filter, or null if no filter can be created from the value; then the token is searched as text
   */
  @Nullable
  Predicate<ID> createSearchFilter( @Nonnull String value );
}
