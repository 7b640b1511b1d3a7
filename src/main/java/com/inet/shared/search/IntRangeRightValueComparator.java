package com.inet.shared.search;

import java.util.Comparator;

/**
 * Orders ranges by their right value, the highest first. Text changes at the ranges can be done in this order without
 * moving the positions of the ranges that follow.
 */
public class IntRangeRightValueComparator implements Comparator<PositiveIntRange> {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( PositiveIntRange range1, PositiveIntRange range2 ) {
        // The arguments are swapped for descending order; Integer.compare avoids the overflow a
        // subtraction could cause.
        return Integer.compare( range2.getRight(), range1.getRight() );
    }
}
