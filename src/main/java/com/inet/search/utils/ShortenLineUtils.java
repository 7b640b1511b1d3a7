package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;
import com.inet.shared.search.SearchConstants;

import java.util.List;

/**
 * Contains static utility methods for shortening a line.
 */
public class ShortenLineUtils
{

    /**
     * Character used as space maker to prevent the result line to be built of a result result word minus it's cut-off
     * beginning and end.
     */
    public static final String SPACE_MAKER        = "‗";

    public static final char   CHAR_SPACE_MAKER   = '‗';

    /**
     * Character used to show that the line was cut off.
     */
    public static final char   ELLIPSIS_CHARACTER = '\u2026';

    /**
     * Shortens the line if the line is longer than the specified max number of characters in result line
     *
     * @param textLine the line to process
     * @param mayLeaveMoreCharactersThanAllowed allow to leave chars in this line after shorten this.
     * @param maxNumberOfCharactersInResultLine the max number of letters per line, used to build the preview
     * @return If the line is longer than the specified maximal preview length the line is shortened and "..." is
     *         appended.
     */
    public static String shortenIfNecessary( String textLine,
                                             boolean mayLeaveMoreCharactersThanAllowed,
                                             int maxNumberOfCharactersInResultLine )
    {
        // Lines that already fit are returned unchanged, without an ellipsis.
        if( textLine.length() > maxNumberOfCharactersInResultLine )
        {
            // Looking forward may leave a longer line: for "hello world foo" with max 8, forward
            // gives "hello world…" and backward gives "hello…".
            int position = mayLeaveMoreCharactersThanAllowed
                                                             ? textLine.indexOf( ' ', maxNumberOfCharactersInResultLine )
                                                             : textLine.lastIndexOf( ' ', maxNumberOfCharactersInResultLine );
            // With no space on the searched side, the line is cut in the middle of a word at
            // exactly max characters.
            if( position == -1 )
            {
                position = maxNumberOfCharactersInResultLine;
            }
            textLine = textLine.substring( 0, position ) + ELLIPSIS_CHARACTER;
        }
        return textLine;
    }

    /**
     * shorten the result line, include as many words as possible and fills the line with space maker to prevent
     * meaningless result lines
     *
     * @param resultLine the line to shorten
     * @param matchedValues the list of the previously matched words. Used to sure the matched word is in result result
     *            lines.
     * @param maxNumberOfCharactersInResultLine the max number of letters per line, used to build the preview
     * @return the result line which is short as expected and containing as many words as possible.
     */
    public static ShortenedLineHolder shortenResultLine( String resultLine,
                                                         List<String> matchedValues,
                                                         int maxNumberOfCharactersInResultLine )
    {
        if( resultLine.length() <= maxNumberOfCharactersInResultLine )
        {
            // A null range tells the caller the line was not shortened.
            return new ShortenedLineHolder( resultLine, null );
        }

        // The last match is the whole value or a part of the value.
        final String whatever1 = UmlautsUtils.replaceUmlauts( resultLine );
        // Matching runs on a lowercased ASCII copy, so matchedContent has to be in that form to be
        // found; otherwise startIndex falls back to 0.
        final String whatever2 = UmlautsUtils.flattenToAscii( whatever1 ).toLowerCase();
        // matchedValues must not be empty; only its last entry decides the visible window.
        final String matchedContent = matchedValues.get( matchedValues.size() - 1 );
        int startIndex = getStartIndex( whatever2, matchedContent );
        int endIndex;
        final int lengthOfMatchedContent = matchedContent.length();
        if( lengthOfMatchedContent >= maxNumberOfCharactersInResultLine )
        {
            // The match does not fit, so the window is moved right to end where the match ends:
            // match at 5 with length 12 and max 10 gives start 7 and end 17.
            startIndex += lengthOfMatchedContent - maxNumberOfCharactersInResultLine;

            final int minCharactersAtTheEnd = 3;
            // Moves up to 3 more characters so some text after the match is shown, but never past
            // the end of the line.
            int addCharactersFromTheEnd = Math.min( whatever2.length() - ( startIndex
                                                                           + maxNumberOfCharactersInResultLine ),
                                                    minCharactersAtTheEnd );
            startIndex += addCharactersFromTheEnd;
            endIndex = Math.min( startIndex + maxNumberOfCharactersInResultLine, whatever2.length() );
        }
        else
        {
            PositiveIntRange range = expandRange( whatever2,
                                                  new PositiveIntRange( startIndex,
                                                                        startIndex + lengthOfMatchedContent ),
                                                  maxNumberOfCharactersInResultLine );
            startIndex = range.getLeft();
            endIndex = range.getRight();
        }

        StringBuilder resultBuilder = new StringBuilder();
        // Indexes from the normalized copy are applied to resultLine, so each umlaut and ß is
        // padded with a space maker to keep both strings aligned.
        resultLine = replaceWithPlaceMakers( resultLine );

        // the result line is cut off at the beginning.
        if( startIndex != 0 )
        {
            resultBuilder.append( ELLIPSIS_CHARACTER );
        }
        // take the text to show
        resultBuilder.append( resultLine.substring( startIndex, endIndex ) );

        // the result line is cut off at the end.
        if( resultLine.length() != endIndex )
        {
            resultBuilder.append( ELLIPSIS_CHARACTER );
        }
        // Padding is removed only after cutting, so the indexes stay valid. Any space maker
        // already in the input is removed as well.
        String result = resultBuilder.toString().replace( SPACE_MAKER, "" );
        // The returned range refers to the normalized and padded text, not to the returned string.
        return new ShortenedLineHolder( result, new PositiveIntRange( startIndex, endIndex ) );
    }

    /**
     * Returns the first index in the specified line at which the specified matched content (or part of it) was found.
     * The found index is the first index of a word so only a complete word is found and the line is not shortened in
     * the middle of a word.
     *
     * @param lineToCheck the line which is checked for matched content part
     * @param matchedContent the last matched part e.g. word in line
     * @return the first index at which the specified matched content was found. Alternative 0.
     */
    protected static int getStartIndex( String lineToCheck, String matchedContent )
    {
        int startIndex = lineToCheck.indexOf( matchedContent );
        if( startIndex == -1 )
        {
            startIndex = 0;
        }
        else if( startIndex != 0 )
        {
            // Skips occurrences inside a word until one is preceded by a delimiter. For "abc bc"
            // with "bc", index 1 is skipped and 4 is returned. Inside the loop startIndex is at
            // least 1, so startIndex - 1 is a valid index.
            while( startIndex != -1 && !isDelimiter( lineToCheck.charAt( startIndex - 1 ) ) )
            {
                if( startIndex + 1 >= lineToCheck.length() )
                {
                    startIndex = 0;
                    break;
                }
                startIndex = lineToCheck.indexOf( matchedContent, startIndex + 1 );
            }

            // If no occurrence starts a word, the line is shown from its beginning.
            if( startIndex == -1 )
            {
                startIndex = 0;
            }
        }
        return startIndex;
    }

    private static boolean isDelimiter( char ch )
    {
        // A char plus a String is string concatenation, so this builds the delimiter set rather
        // than a numeric sum.
        return ( '\n' + "\r" + "\t" + SearchConstants.DELIMITERS ).contains( String.valueOf( ch ) );
    }

    /**
     * expands the range as much as possible regarding the given result length and the range and position in the line.
     * </br>
     * The resulting range will not include any delimiters and will be smaller than the expected result length if
     * it's not necessary to expand the range. While expanding only words between the range will be included, the start
     * and end word will not be included into the range. If these words are longer than the accepted result length then
     * the specified range will not be expanded and will be returned as is.
     *
     * @param line the line
     * @param range the range to expand
     * @param expectedResultLength the expected result length
     * @return the expanded range considering the expected result length and expanding boundaries.
     */
    private static PositiveIntRange expandRange( String line, PositiveIntRange range, int expectedResultLength )
    {
        int lengthToAdd = expectedResultLength - range.getLength();
        if( lengthToAdd <= 0 )
        {
            return range;
        }

        int leftStartIndex;
        int rightEndIndex;

        int leftDistance = range.getLeft();
        int rigthDistance = line.length() - range.getRight();
        // If the left side is short, all of it is taken and the rest goes to the right. For a line
        // of 40, range 5..10 and length 20, 15 is added: left becomes 0 and the right may grow by
        // 10, to 20.
        if( leftDistance <= lengthToAdd / 2 )
        {
            leftStartIndex = 0;
            rightEndIndex = findBreakAfter( line, range.getRight(), lengthToAdd - ( range.getLeft() - leftStartIndex ) );
        }
        else if( rigthDistance <= lengthToAdd / 2 )
        {
            rightEndIndex = line.length();
            leftStartIndex = findBreakBefore( line, range.getLeft(),
                                              lengthToAdd - ( line.length() - range.getRight() ) );
        }
        else
        {
            // Both sides have room. The left side gets half, and whatever it does not use goes to
            // the right.
            leftStartIndex = findBreakBefore( line, range.getLeft(), lengthToAdd / 2 );
            rightEndIndex = findBreakAfter( line, range.getRight(),
                                            lengthToAdd - ( range.getLeft() - leftStartIndex ) );
        }

        return new PositiveIntRange( leftStartIndex, rightEndIndex );
    }

    private static int findBreakAfter( String line, int breakStartIndex, int upperBound )
    {
        int endIndex = breakStartIndex + upperBound;
        if( endIndex > line.length() )
        {
            endIndex = line.length();
        }

        // return if is end of line or is already at the end of a word (e.g. space or period)
        if( endIndex == line.length() || isDelimiter( line.charAt( endIndex ) ) )
        {
            return endIndex;
        }

        String stringToCheck = line.substring( breakStartIndex, endIndex );
        int indexOfEndOfCurrentWord = lastIndexOfDelimiter( stringToCheck );
        boolean isNoBreakPointFound = indexOfEndOfCurrentWord == -1;
        boolean isAtStartOfNewWord = indexOfEndOfCurrentWord == 0;
        boolean isMoreThanHalfOfUmlVisible = indexOfEndOfCurrentWord > ( endIndex - breakStartIndex ) / 2;
        // The cut stays mid-word unless the last delimiter lies in the second half of the added
        // text. In that case the partial trailing word is dropped instead: start 10, bound 10,
        // delimiter at offset 7 gives 17.
        if( isNoBreakPointFound || isAtStartOfNewWord || !isMoreThanHalfOfUmlVisible )
        {
            return endIndex;
        }
        return breakStartIndex + indexOfEndOfCurrentWord;
    }

    private static int findBreakBefore( String line, int breakStartIndex, int upperBound )
    {
        int startIndex = breakStartIndex - upperBound;
        if( startIndex < 0 )
        {
            startIndex = 0;
        }

        // check if is start of line or already at the start of a word
        if( startIndex == 0 || isDelimiter( line.charAt( startIndex - 1 ) ) )
        {
            return startIndex;
        }

        String stringToCheck = line.substring( startIndex, breakStartIndex );
        int indexOfEndOfCurrentWord = indexOfDelimiter( stringToCheck );
        boolean isNoBreakPointFound = indexOfEndOfCurrentWord == -1;
        boolean isAtEndOfWord = indexOfEndOfCurrentWord == ( stringToCheck.length() - 1 );
        boolean isMoreThanHalfOfUmlVisible = indexOfEndOfCurrentWord < ( breakStartIndex - startIndex ) / 2;
        // The start is kept as is unless the first delimiter lies in the first half of the added
        // text and is not its last character.
        if( isNoBreakPointFound || isAtEndOfWord || !isMoreThanHalfOfUmlVisible )
        {
            return startIndex;
        }
        return breakStartIndex - indexOfEndOfCurrentWord;
    }

    private static int indexOfDelimiter( String line )
    {
        String delimiters = ( '\n' + "\r" + "\t" + SearchConstants.DELIMITERS );
        int index = Integer.MAX_VALUE;
        for( int i = 0; i < delimiters.length(); i++ )
        {
            int indexOfDelimiter = line.indexOf( String.valueOf( delimiters.charAt( i ) ) );
            if( indexOfDelimiter != -1 )
            {
                index = Math.min( indexOfDelimiter, index );
            }
        }
        // Gives the smallest index over all delimiters, or -1 if none occurs.
        return index == Integer.MAX_VALUE ? -1 : index;
    }

    private static int lastIndexOfDelimiter( String line )
    {
        String delimiters = ( '\n' + "\r" + "\t" + SearchConstants.DELIMITERS );
        int index = -1;
        for( int i = 0; i < delimiters.length(); i++ )
        {
            int indexOfDelimiter = line.lastIndexOf( String.valueOf( delimiters.charAt( i ) ) );
            if( indexOfDelimiter > index )
            {
                index = indexOfDelimiter;
            }
        }
        // Gives the largest index over all delimiters, or -1 if none occurs.
        return index;
    }

    /**
     * Adds space-marker characters
     *
     * @param line the line to process
     * @return the processed line with space marker
     */
    public static String replaceWithPlaceMakers( String line )
    {
        // replaceAll takes a regular expression, and these letters have no special meaning in one.
        line = line.replaceAll( "ä", "ä" + CHAR_SPACE_MAKER );
        line = line.replaceAll( "ö", "ö" + CHAR_SPACE_MAKER );
        line = line.replaceAll( "ü", "ü" + CHAR_SPACE_MAKER );
        line = line.replaceAll( "ß", "ß" + CHAR_SPACE_MAKER );

        line = line.replaceAll( "Ä", "Ä" + CHAR_SPACE_MAKER );
        line = line.replaceAll( "Ü", "Ü" + CHAR_SPACE_MAKER );
        line = line.replaceAll( "Ö", "Ö" + CHAR_SPACE_MAKER );
        return line;
    }
}
