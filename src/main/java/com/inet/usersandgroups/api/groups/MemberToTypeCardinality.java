package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

/**
 * The number of membership types that each member of a group must have, see {@link GroupTypeDef#getMembershipTypes()}.
 */
@InternalApi
public enum MemberToTypeCardinality
{
    /** members have no membership type */
    Zero( 0, 0 ),
    /** members have none or one membership type */
    ZeroOrOne( 0, 1 ),
    /** members have exactly one membership type */
    ExactlyOne( 1, 1 ),
    /** members have any number of membership types */
    ZeroOrMore( 0, Integer.MAX_VALUE ),
    /** members have at least one membership type */
    OneOrMore( 1, Integer.MAX_VALUE );

    private final int min;

    private final int max;

    private MemberToTypeCardinality( int min, int max )
    {
        this.min = min;
        this.max = max;
    }

    /**
     * Checks whether a member may have the given number of membership types.
     *
     * @param numberOfTypes the number of membership types of a member
     * @return true if the number matches this cardinality
     */
    public boolean isAcceptableNumberOfTypes( int numberOfTypes )
    {
        // Both bounds are inclusive. ExactlyOne accepts only 1, and a max of Integer.MAX_VALUE
        // means no upper limit. Negative counts are rejected by every constant.
        return numberOfTypes >= min && numberOfTypes <= max;
    }
}
