package com.inet.search.command;

import java.util.ArrayList;

/**
 * {@link SearchExpression} that contains other {@link SearchExpression objects} that are added to this
 * expression with OR.
 *
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression
{

  /**
   * isEmpty comes from ArrayList, so an expression without children counts as not filtering.
   */
  @Override
  public Type getType()
  {
    return Type.Or;
  }

}
