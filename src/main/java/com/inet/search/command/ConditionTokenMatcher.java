package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * Interface that manage a defined {@link SearchCondition} from a search query.
 *
 */
public interface ConditionTokenMatcher extends TokenMatcher
{

  /**
   * Fixed to Condition, so the builder casts every matcher of this type to ConditionTokenMatcher.
   */
  @Nonnull
  @Override
  default Type getType()
  {
    return Type.Condition;
  }

  /**
   * Create a {@link SearchExpression} that should be added to a search query.
   * 
   * @param value the value of the token
   * @return the search expression, never null
   */
  @Nonnull
  SearchExpression createSearchExpression( @Nonnull String value );
}
