package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single search condition.
 *
 */
@InternalApi
public class SearchCondition implements SearchExpression
{

  private final String leftOperand;

  private final SearchTermOperator operator;

  private final Object rightOperand;

  /**
   * Possible search queries for text search.
   *
   */
  public enum SearchTermOperator
  {
    Equals,

    KeyEquals,

    StartsWith,

    Contains,

    GT,

    GE,

    LT,

    LE,

    BETWEEN,

    IN;
  }

  /**
   * Create a new condition.
   * 
   * @param leftOperand that value that should match for every result.
   * @param searchTermOperator type of the equal relation
   * @param rightOperand the value that should be match the text of the search result.
   */
  public SearchCondition( @Nullable String leftOperand, @Nonnull SearchTermOperator searchTermOperator,
                          @Nonnull Object rightOperand )
  {
    // Operator and right operand are required. The left operand may be null for a full text
    // search.
    Objects.requireNonNull( searchTermOperator );
    Objects.requireNonNull( rightOperand );
    this.leftOperand = leftOperand;
    this.operator = searchTermOperator;
    this.rightOperand = rightOperand;
  }

  /**
   * Return the field id that may match or null if this is a text search.
   * 
   * @return id or null
   */
  @Nullable
  public String getLeftOperand()
  {
    return leftOperand;
  }

  /**
   * Return the type of the equality check between the left and the right side.
   * 
   * @return the type of the equal.
   */
  @Nonnull
  public SearchTermOperator getOperator()
  {
    return operator;
  }

  /**
   * @return the value that should partially be match the field content that is defined by the {@link #getLeftOperand}.
   *         If this value is a {@link java.util.Collection} and the operator {@link SearchTermOperator#IN} then all
   *         values of the collection are valid values.
   */
  @Nonnull
  public Object getRightOperand()
  {
    return rightOperand;
  }

  @Override
  public Type getType()
  {
    return Type.Condition;
  }

  @Override
  public boolean isEmpty()
  {
    // A condition always filters, even when its value is an empty string.
    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares.
    return Objects.hash(leftOperand, operator,rightOperand);
  }

  @Override
  public boolean equals( Object obj )
  {
    // Exact class check: only plain SearchCondition arguments can compare equal, never a subclass
    // instance.
    if( obj == null || obj.getClass() != SearchCondition.class )
    {
      return false;
    }
    SearchCondition toCompare = (SearchCondition)obj;
    return Objects.equals(leftOperand, toCompare.leftOperand)
        && Objects.equals(operator, toCompare.operator)
        && Objects.equals(rightOperand, toCompare.rightOperand);
  }
}
