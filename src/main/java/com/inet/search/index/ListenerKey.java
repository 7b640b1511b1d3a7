package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import javax.annotation.Nonnull;

/**
 * Key for a listener on a range or text predicate, so listeners on the same value and operator
 * share one list. Equality listeners are kept apart, keyed by the plain value.
 */
class ListenerKey
{
    private final Object value;

    private final SearchCondition.SearchTermOperator operator;

    /**
     * Create new key for a value and matching operator
     * 
     * @param value Any type of value. Must match the data type used for the index
     * @param operator must not be equality
     * @throws IllegalArgumentException for equality check
     */
    public ListenerKey( @Nonnull Object value, @Nonnull SearchCondition.SearchTermOperator operator )
    {
        switch( operator )
        {
        case Equals:
        case KeyEquals:
            throw new IllegalArgumentException();
        case StartsWith:
        case Contains:
            // matches() casts the stored value to String for these operators, so a non-String
            // value is converted here to avoid a ClassCastException.
            value = value.toString();
            break;
        default:
        }
        this.value = value;
        this.operator = operator;
    }

    /**
     * Check if the given value matches the index condition.
     * 
     * @param value the value to check
     * @return true if it matches and false otherwise
     */
    boolean matches( @Nonnull Comparable value )
    {
        switch( operator )
        {
        case StartsWith:
            // Only exact String values can match, and anything else falls through to false.
            if( value.getClass() == String.class )
            {
                return ((String)value).startsWith( (String)this.value );
            }
            break;
        case Contains:
            if( value.getClass() == String.class )
            {
                return ((String)value).contains( (String)this.value );
            }
            break;
        case GE:
            // Raw compareTo, so the checked value must be of the same type as the stored one.
            return value.compareTo( this.value ) >= 0;
        case GT:
            return value.compareTo( this.value ) > 0;
        case LT:
            return value.compareTo( this.value ) < 0;
        case LE:
            return value.compareTo( this.value ) <= 0;
        default:
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals(), keeping the hash contract.
        return value.hashCode() * 31 + operator.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        ListenerKey other = (ListenerKey)obj;
        if( operator != other.operator )
            return false;

        return value.equals( other.value );
    }
}
