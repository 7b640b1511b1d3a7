package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import java.util.Set;

/**
 * An extension to the simple value search based on {@link SearchCondition} to search for joins on another
 * {@link IndexSearchEngine}.
 *
 */
public class JoinSearchCondition extends SearchCondition
{

  private IndexSearchEngine<?> subengine;

  private SearchCommand command;

  /**
   * @param leftOperand the id of the field of the join field.
   * @param subengine the secondary {@link IndexSearchEngine} that search for objects on the other side of the join.
   * @param command the search that should be part of the search on the other
   * {@link IndexSearchEngine} engine.
   */
  public JoinSearchCondition( String leftOperand, IndexSearchEngine<?> subengine,
                              SearchCommand command )
  {
    // The empty right operand only satisfies the non-null check in SearchCondition;
    // getRightOperand is overridden and never returns it.
    super( leftOperand, SearchTermOperator.IN, "" );
    this.subengine = subengine;
    this.command = command;
  }

  /**
   * {@inheritDoc}
   * <p>
   * This method will return a set of all ids that are part of the join.
   */
  @Override
  public Set<?> getRightOperand()
  {
    // Runs the sub search again on every call, because nothing is cached here.
    return subengine.simpleSearch( command );
  }

}
