package com.inet.search.command;

import com.inet.annotations.InternalApi;

/**
 * Search parameter to the search engine, the an expression with and and or items and already predefined search
 * parameters.
 *
 */
@InternalApi
public interface SearchExpression
{

  /**
   * Type of the expression
   *
   */
  public enum Type
  {
    /**
     * A single condition that can be matched.
     */
    Condition,
    /**
     * A {@link SearchExpression} container with or.
     */
    Or,
    /**
     * A {@link SearchExpression} container with and.
     */
    And;
  }

  /**
   * @return the type of the expression
   */
  Type getType();

  /**
   * @return true, if this expression will do not filter
   */
  boolean isEmpty();
}
