package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;

import javax.annotation.Nullable;

/**
 * The result of shortening a line: the shortened line and the range of the original line that it shows.
 */
public class ShortenedLineHolder
{

    /**
     * Holds the shortened text; the range in occurrenceIndexes refers to positions in the original
     * line, not in this string.
     */
    private final String           line;

    /**
     * Null means the line was not shortened, so callers must check for null before using the
     * range.
     */
    private final PositiveIntRange occurrenceIndexes;

    /**
     * Create a holder.
     *
     * @param line the shortened line
     * @param occurrenceIndexes the range of the original line that is shown, null if the line was not shortened
     */
    public ShortenedLineHolder( String line, @Nullable PositiveIntRange occurrenceIndexes )
    {
        this.line = line;
        this.occurrenceIndexes = occurrenceIndexes;
    }

    /**
     * The shortened line.
     *
     * @return the line
     */
    public String getLine()
    {
        return line;
    }

    /**
     * The range of the original line that the shortened line shows.
     *
     * @return the range, null if the line was not shortened
     */
    @Nullable
    public PositiveIntRange getOccurrenceIndexes()
    {
        return occurrenceIndexes;
    }
}
