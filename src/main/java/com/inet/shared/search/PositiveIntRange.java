package com.inet.shared.search;

/**
 * A range of non-negative int values from a left value (inclusive) to a right value (exclusive), for example the
 * character positions of a match in a text.
 */
public class PositiveIntRange {

    private final int left;

    private final int right;

    /**
     * Create a range.
     *
     * @param left the first value of the range, not negative
     * @param right the value after the end of the range, not less than left
     * @throws IllegalArgumentException if left is negative or right is less than left
     */
    public PositiveIntRange( int left, int right ) {
        // An empty range with right equal to left is allowed, so getLength is never negative.
        if( left < 0 || right < left ) {
            throw new IllegalArgumentException( "Invalid range: " + left + " - " + right );
        }
        this.left = left;
        this.right = right;
    }

    /**
     * The first value of the range.
     *
     * @return the left value
     */
    public int getLeft() {
        return left;
    }

    /**
     * The value after the end of the range.
     *
     * @return the right value
     */
    public int getRight() {
        return right;
    }

    /**
     * The count of values in the range.
     *
     * @return right - left
     */
    public int getLength() {
        // Both ends were checked in the constructor, so this cannot overflow; for example [3, 7)
        // has length 4.
        return right - left;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Half-open notation, because the right value is exclusive.
        return "[" + left + ", " + right + ")";
    }
}
