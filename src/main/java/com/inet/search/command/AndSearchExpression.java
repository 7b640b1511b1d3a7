package com.inet.search.command;

import java.util.ArrayList;

/**
 * {@link SearchExpression} that contains other {@link SearchExpression} items that are all combined with AND.
 *
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{

  /**
   * isEmpty comes from ArrayList, so an expression without children counts as not filtering.
   */
  @Override
  public Type getType()
  {
    return Type.And;
  }

}
