package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object that contains the search querys against an {@link com.inet.search.index.IndexSearchEngine}.
 *
 */
@InternalApi
public class SearchCommand
{
  @Nonnull
  private AndSearchExpression searchExpression;

  /**
   * Null until the first addBoostingExpression, and the getter returns that null.
   */
  private List<SearchExpression> boostingExpressions;

  /**
   * Null until the first addVisibleBoostingExpression, and the getter returns that null.
   */
  private List<SearchExpression> visibleBoostingExpressions;

  @Nonnull
  private Map<String, Integer> priorities;

  private List<Predicate<?>> filters;

  /**
   * Default cap on the result size, changed only through setResultLimit.
   */
  private int resultLimit = 500000;

  private SearchID id;

  /**
   * Create a search that returns all entries from the engine that match the search condition.
   * 
   * @param leftOperand the key of the search field, null if this is a full text search.
   * @param searchTermOperator the SearchTermOperator to use.
   * @param rightOperand the value to search for.
   */
  public SearchCommand( @Nullable String leftOperand, @Nonnull SearchCondition.SearchTermOperator searchTermOperator,
                        @Nonnull Object rightOperand )
  {
    this( new SearchCondition( leftOperand, searchTermOperator, rightOperand ) );
  }

  /**
   * Create a search that returns all entries from the engine that match the search expression.
   * 
   * @param searchExpression the expression that need to match the result
   */
  public SearchCommand( @Nonnull SearchExpression searchExpression )
  {
    this( searchExpression, Collections.emptyMap() );
  }

  /**
   * Create a search that returns all entries from the engine that match the search expression.
   * 
   * @param searchExpression the expression that need to match the result
   * @param priorities the priorities of the tags that occur in the expression.
   */
  public SearchCommand( @Nonnull SearchExpression searchExpression, @Nonnull Map<String, Integer> priorities )
  {
    // A given AND expression is used as is, not wrapped, so later additions to it become part of
    // this command. TextSearchCommandBuilder fills it after construction.
    if( searchExpression instanceof AndSearchExpression )
    {
      this.searchExpression = (AndSearchExpression)searchExpression;
    }
    else
    {
      this.searchExpression = new AndSearchExpression();
      this.searchExpression.add( searchExpression );
    }
    // Kept by reference, so entries put into the map later are visible through getPriorities.
    this.priorities = priorities;
  }

  /**
   * Add a filter to the search.
   * 
   * @param filter that filter results.
   */
  public void addFilter( Predicate<?> filter )
  {
    if( filters == null )
    {
      filters = new ArrayList<>();
    }
    filters.add( filter );
  }

  /**
   * Add a expression that boost the search. It not need to match, but when it match the document will have a higher
   * rank in the search query.
   * 
   * @param expression expression to add
   */
  public void addBoostingExpression( SearchExpression expression )
  {
    if( boostingExpressions == null )
    {
      boostingExpressions = new ArrayList<>();
    }
    boostingExpressions.add( expression );
  }

  /**
   * Package-private: the builder adds boosts here for words that are already part of the search
   * expression.
   */
  void addVisibleBoostingExpression( SearchExpression expression )
  {
    if( visibleBoostingExpressions == null )
    {
      visibleBoostingExpressions = new ArrayList<>();
    }
    visibleBoostingExpressions.add( expression );
  }

  /**
   * @return the expression for this command, never null
   */
  @Nonnull
  public AndSearchExpression getSearchExpression()
  {
    return searchExpression;
  }

  /**
   * @return all known boosting expressions, null if none.
   */
  @Nullable
  public List<SearchExpression> getBoostingExpressions()
  {
    return boostingExpressions;
  }

  /**
   * @return all expressions that do a boost but belongs to the {@link #searchExpression}
   */
  @Nullable
  public List<SearchExpression> getVisibleBoostingExpressions()
  {
    return visibleBoostingExpressions;
  }

  /**
   * @return the map from tag name to priority of the tags that occur within this search.
   */
  @Nonnull
  public Map<String, Integer> getPriorities()
  {
    return priorities;
  }

  /**
   * @return list of all filters on this entry, null if no filters are known.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <ID> List<Predicate<ID>> getFilters()
  {
    // Raw cast: the caller chooses ID, so a predicate of another type fails only when it is
    // applied.
    return (List)filters;
  }

  /**
   * Limit the required result. The default is 500000.
   * 
   * @param resultLimit maximum returned result;
   */
  public void setResultLimit( int resultLimit )
  {
    this.resultLimit = resultLimit;
  }

  /**
   * @return maximum expected result;
   */
  public int getResultLimit()
  {
    return resultLimit;
  }

  /**
   * @param ID the id that identify this search instance.
   */
  public void setID( @Nullable SearchID ID )
  {
    this.id = ID;
  }

  /**
   * @return the id that identify this search instance.
   */
  @Nullable
  public SearchID getID()
  {
    return id;
  }
}
