package com.inet.search.resultlinefactory;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.index.SearchTagProvider;
import com.inet.search.utils.ShortenLineUtils;
import com.inet.search.utils.ShortenedLineHolder;
import com.inet.search.utils.UmlautsUtils;
import com.inet.shared.search.HtmlBackgroundHighlightingTags;
import com.inet.shared.search.HtmlHighlightingTags;
import com.inet.shared.search.IntRangeRightValueComparator;
import com.inet.shared.search.PositiveIntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of {@link ResultLineFactory}. It creates HTML result lines in which the matched values
 * are highlighted and very long lines are shortened.
 */
public class DefaultResultLineFactory implements ResultLineFactory
{
    /**
     * The maximum number of characters in a result line.
     * All text shown as result line will use a smaller number of characters. This value will ensure
     * very long result lines are automatically shortened.
     */
    private static final int DEFAULT_MAX_NUMBER_OF_CHARACTERS_IN_RESULT_LINE = 200;
    private static final String INVALID_NUMBER_OF_MAX_CHARACTERS_IN_RESULT_LINE_MSG = "Max number of characters in result line has to be greater than 0.";

    private final HtmlHighlightingTags highlightingTags = new HtmlBackgroundHighlightingTags();
    private int maxNumberOfCharactersInResultLine = DEFAULT_MAX_NUMBER_OF_CHARACTERS_IN_RESULT_LINE;

    /**
     * Creates a proper first result line from the specified parameters. If none of the matched values comes from
     * fields that are defined as first result line fields, then the default first result line is returned.
     *
     * @param matchedValuesMap The map containing unique matched elements from result entry that should be highlighted
     * in the result line, map structure is (String key(cache field name), List<String> parameters used to generate
     *                         matched elements).
     * @param displayName      The default first result line.
     * @param firstResultLineFields List of fields to include in first result line
     * @return The created first result line.
     */
    @Override
    public String createFirstResultLine( Map<String, List<String>> matchedValuesMap, String displayName, List<String> firstResultLineFields )
    {
        // The name is shortened before matching, so the ranges found below index into the text
        // that is actually shown.
        displayName = ShortenLineUtils.shortenIfNecessary( displayName, true, maxNumberOfCharactersInResultLine );

        // HTML escape happens in this method
        List<String> matchedValues = getMatchedValuesForFields( firstResultLineFields, matchedValuesMap);
        // Ranges are found in the lower-case text and merged where they overlap, so no highlight
        // tags end up nested.
        List<PositiveIntRange> ranges = findMergedMatchRanges( displayName, matchedValues );

        return applyHighlightTags( displayName, ranges );
    }

    /**
     * Collects the matched values of the given fields in field order. Fields without an entry in
     * the map are skipped, and a value that repeats across fields is kept once, at its first
     * position. No fields or no matches give an empty list, and the line is then returned without
     * highlights.
     */
    private List<String> getMatchedValuesForFields( List<String> fields, Map<String, List<String>> matchedValuesMap){
        List<String>  applyableMatchedValuesForFirstResultLineFields = new ArrayList<>();
        List<String> matchedValuesKeys = new ArrayList<>( matchedValuesMap.keySet() );
        for(String firstResultLineFieldName : fields){
            if(matchedValuesKeys.contains( firstResultLineFieldName ) ){
                for (String value : matchedValuesMap.get( firstResultLineFieldName )  ) {
                    if (!applyableMatchedValuesForFirstResultLineFields.contains( value ) ) {
                        applyableMatchedValuesForFirstResultLineFields.add(value);
                    }
                }
            }
        }
        return applyableMatchedValuesForFirstResultLineFields;
    }

    /**
     * Creates a proper second result line from the specified parameters. If any of the matched values comes from
     * the field the second result line is based on (specified field name), then second result line is created out of
     * this field by applying smart shortening so that the important parts - which are containing matched text - are
     * shown on second result line. Otherwise, the first part of this field is shown (according to the max number of
     * characters that are shown).
     *
     * @param matchedValues            The unique matched elements from result entry that should be highlighted
     *                                 in the result line, map structure is (String key(cache field name), List<String> parameters used to generate
     *                                 matched elements).
     * @param cacheEntry               The cache entry of specified result entry, map structure is
     *                                 (String key(cache field name), Object value(cache field value)).
     * @param secondResultLineFieldKey The cache field name out of which the second result line is generated.
     * @param searchTagProvider        provides the getDisplayValue method to display nicely formatted values to the user.
     * @return The created second result line.
     */
    @Override
    public String createSecondResultLine( Map<String, List<String>> matchedValues, Map<String, Object> cacheEntry, String secondResultLineFieldKey, @Nullable SearchTagProvider searchTagProvider )
    {
        // Without a field there is no second line, and the caller gets null.
        if( secondResultLineFieldKey == null )
        {
            return null;
        }

        // Only a field that produced matches is shortened around them; any other field shows its
        // leading part.
        if( matchedValues.containsKey( secondResultLineFieldKey ) )
        {
            return createHighlightedSecondLine( matchedValues, cacheEntry, secondResultLineFieldKey, searchTagProvider );
        }
        else
        {
            return createPlainSecondLine( cacheEntry, secondResultLineFieldKey, searchTagProvider );
        }
    }

    private String createHighlightedSecondLine( Map<String, List<String>> matchedValues, Map<String, Object> cacheEntry,
                                                String fieldKey, @Nullable SearchTagProvider searchTagProvider )
    {
        String value = getDisplayValue2( cacheEntry, fieldKey, searchTagProvider );
        List<String> stringsToHighlight = matchedValues.get( fieldKey );
        ShortenedLineHolder shortenedLineHolder = ShortenLineUtils.shortenResultLine( value, stringsToHighlight, maxNumberOfCharactersInResultLine );
        PositiveIntRange usedIntRange = shortenedLineHolder.getOccurrenceIndexes();
        // Ranges are searched in the full value, not in the shortened line, and are moved into the
        // shortened line below.
        List<PositiveIntRange> matchedRanges = findMergedMatchRanges( value, stringsToHighlight );
        // A null window means the ranges are applied to the full value as found. Otherwise they
        // are clipped to the window and shifted to positions in the shortened line.
        value = usedIntRange != null ? applyHighlightTags( shortenedLineHolder.getLine(), clipRangesToWindow( matchedRanges, usedIntRange ) ) : applyHighlightTags( value, matchedRanges );
        return addFieldLabel( fieldKey, value, searchTagProvider );
    }

    @Nonnull
    private static String getDisplayValue2( Map<String, Object> cacheEntry, String fieldKey, @Nullable SearchTagProvider searchTagProvider )
    {
        Object newObject = cacheEntry.get( fieldKey );
        // Without a provider the field must be present in the cache entry, since toString is
        // called on its value.
        String value = searchTagProvider != null ? searchTagProvider.getTag( fieldKey ).getDisplayValue( newObject ) : newObject.toString();
        return value;
    }

    /**
     * Keeps only the ranges that overlap the window, cuts them to its bounds and makes them
     * relative to the window start. A range ending at or before the window start, or starting at
     * or after its end, is dropped. Example: window [0,200) and range [10,15) give [10,15); window
     * [50,250) and range [60,65) give [11,16).
     */
    private List<PositiveIntRange> clipRangesToWindow( List<PositiveIntRange> ranges, PositiveIntRange window )
    {
        List<PositiveIntRange> clippedRanges = new ArrayList<>();
        int windowLeft = window.getLeft();
        int windowRight = window.getRight();
        for( PositiveIntRange range : ranges )
        {
            int rangeLeft = range.getLeft();
            int rangeRight = range.getRight();
            int left;
            int right = 0;
            // A window that does not start at 0 moves each position one further right in the
            // shortened line, which is the +1 below.
            boolean ellipsizedWindow = windowLeft > 0;
            if( rangeLeft <= windowLeft && rangeRight > windowLeft )
            {
                left = windowLeft;
            }
            else if( rangeLeft > windowLeft && rangeLeft < windowRight )
            {
                left = rangeLeft;
            }
            else
            {
                continue;
            }

            if( rangeRight <= windowRight )
            {
                right = rangeRight;
            }
            else if( rangeRight > windowRight )
            {
                right = windowRight;
            }

            left= ellipsizedWindow ? left - windowLeft + 1 : left - windowLeft;
            right = ellipsizedWindow ? right - windowLeft + 1 : right - windowLeft  ;
            clippedRanges.add( new PositiveIntRange( left, right ) );
        }
        return clippedRanges;
    }

    private String createPlainSecondLine( Map<String, Object> cacheEntry, String secondResultLineFieldKey, @Nullable SearchTagProvider searchTagProvider )
    {
        String value = ShortenLineUtils.shortenIfNecessary( getDisplayValue2( cacheEntry, secondResultLineFieldKey, searchTagProvider ), false, maxNumberOfCharactersInResultLine );
        // HTML escaping (only '<' and '>' to be able to store highlight tags)
        value = value.replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" );
        return addFieldLabel( secondResultLineFieldKey, value, searchTagProvider );
    }

    private String addFieldLabel( String fieldKey, String value, @Nullable SearchTagProvider searchTagProvider )
    {
        StringBuilder sb = new StringBuilder();
        if( searchTagProvider != null )
        {
            // The field's display name is HTML-encoded here, but the value is appended as given,
            // so callers must have escaped it already.
            sb.append( "<b>" ).append( StringFunctions.getHTMLEncoded( searchTagProvider.getTag( fieldKey ).getDisplayName() ) ).append( "</b>: " );
        }
        sb.append( value );
        return sb.toString();
    }

    /**
     * Inserts the highlight tags at the given ranges and turns the masked characters into HTML
     * entities. The ranges must index into the line after masking and place-marking, and must not
     * overlap.
     */
    private String applyHighlightTags( String line, List<PositiveIntRange> rangesToHighlight )
    {
        // mask to avoid wrong HTML Decoding
        line = line.replace( '<', '\u2329' );
        line = line.replace( '>', '\u232A' );
        line = ShortenLineUtils.replaceWithPlaceMakers( line );
        StringBuilder sb = new StringBuilder( line );
        for( PositiveIntRange rangeToHighlight : rangesToHighlight )
        {
            // in case of ellipsized text add the tags in a way not to swallow ellipses
            if( sb.length() > rangeToHighlight.getLeft() && sb.charAt( rangeToHighlight.getLeft() ) == '\u2017' || sb.length() > rangeToHighlight.getRight() && sb.charAt( rangeToHighlight.getRight() ) == '\u2017' )
            {
                // A range starting or ending on a place-marked character gets no tags at all,
                // since that character is removed below.
                continue;
            }
            // The closing tag goes in first: inserting at the right end does not move the left
            // index, so the opening tag still lands in place.
            sb.replace( rangeToHighlight.getRight(), rangeToHighlight.getRight(), highlightingTags.getClosingTag() );
            sb.replace( rangeToHighlight.getLeft(), rangeToHighlight.getLeft(), highlightingTags.getOpeningTag() );
        }
        String s =  sb.toString();
        s = s.replaceAll( "\u2026", "&hellip;" );
        s = s.replaceAll( "\u2329", "&lt;" );
        s = s.replaceAll( "\u232A", "&gt;" );
        // Place markers are dropped last, after all tag positions have been used.
        s = s.replaceAll( "\u2017", "" );
        return s;
    }

    private List<PositiveIntRange> findMergedMatchRanges( String displayName, List<String> matchedValues )
    {
        // find for every String of matchedValues in displayName the list of int ranges, sort this list
        // by the ranges right value and merge intersections => display name is separated in matched tokens
        displayName = displayName.toLowerCase();
        // the place-marked text tells which characters are ellipsized
        String placeMarked = ShortenLineUtils.replaceWithPlaceMakers( displayName );
        // Matching runs on umlaut-replaced, ASCII-flattened text, but the indexes are applied to
        // the place-marked and displayed text. They only line up while these transforms keep every
        // character at its position.
        String highlight = UmlautsUtils.flattenToAscii( UmlautsUtils.replaceUmlauts( displayName ) );

        List<PositiveIntRange> ranges = findMatchRanges( highlight, placeMarked, matchedValues ); // ranges not sorted
        // The merge below keeps the right end of the previous range, which fits only when each
        // following range ends no further right. The same order lets tags be inserted from the end
        // of the line towards its start.
        Collections.sort( ranges, new IntRangeRightValueComparator() );
        // now the ranges should be merged if there are intersections
        List<PositiveIntRange> mergedRanges = new ArrayList<>();
        PositiveIntRange previousRange = null;
        for( PositiveIntRange range : ranges )
        {
            if( previousRange == null )
            {
                previousRange = range;
            }
            else if( range.getRight() >= previousRange.getLeft() )
            {
                // intersection => merging, now it should be possible to replace the old rang with the big one - replacing while iterating is not allowed
                previousRange = new PositiveIntRange( Math.min( previousRange.getLeft(), range.getLeft() ), previousRange.getRight() );
            }
            else
            {
                // no intersection => insert
                mergedRanges.add( previousRange );
                previousRange = range;
            }
        }
        // insert the last range
        if( previousRange != null )
        {
            mergedRanges.add( previousRange );
        }

        return mergedRanges;
    }

    // the strings to search in should already be in lower case
    private List<PositiveIntRange> findMatchRanges( String string, String originalString, List<String> matchedParameters )
    {
        List<PositiveIntRange> result = new ArrayList<>();
        for( Object param : matchedParameters )
        {
            int startPos = 0;
            String parameter = param.toString();
            String valueToHighlight = parameter.toLowerCase();
            // The range length is taken from the parameter as given.
            int length = parameter.length();
            int index;
            while( (index = string.indexOf( valueToHighlight, startPos )) != -1 )
            {
                // don't highlight ellipsized characters
                if( originalString.charAt( index ) != '\u2017' )
                {
                    if( index > 0 )
                    {
                        // only highlight matches at the start of a word
                        if( Character.isLetterOrDigit( originalString.charAt( index - 1 ) ) )
                        {
                            // Not at a word start: the search start moves on by one and the text
                            // is searched again.
                            startPos++;
                            continue;
                        }
                    }
                    int rightNextIndex = index + length;
                    result.add( new PositiveIntRange( index, rightNextIndex ) );
                    // Searching resumes after the match, so overlapping occurrences of one
                    // parameter give a single range.
                    startPos = rightNextIndex;
                }
                else
                {
                    startPos++;
                }
            }
        }
        return result;
    }

    /**
     * Gets the maximum number of characters that should be shown in a result line.
     * It does not include counting the HTML tags for highlighting parts of result line. Only actual visible
     * characters are counted.
     *
     * @return The maximum number of characters in a result line
     */
    public int getMaxNumberOfCharactersInResultLine()
    {
        return maxNumberOfCharactersInResultLine;
    }

    /**
     * Sets the maximum number of characters that should be shown in a result line.
     * It must not include counting the HTML tags for highlighting parts of result line. Only actual visible
     * characters must be counted.
     *
     * @param maxNumberOfCharactersInResultLine The maximum number of characters in a result line
     * @throws IllegalArgumentException thrown if the value is less than 1
     */
    @SuppressWarnings("unused")
    public void setMaxNumberOfCharactersInResultLine( int maxNumberOfCharactersInResultLine ) throws IllegalArgumentException
    {
        // Zero or less would leave no room for any text.
        if( maxNumberOfCharactersInResultLine <= 0 )
        {
            throw new IllegalArgumentException( INVALID_NUMBER_OF_MAX_CHARACTERS_IN_RESULT_LINE_MSG );
        }
        else
        {
            this.maxNumberOfCharactersInResultLine = maxNumberOfCharactersInResultLine;
        }
    }

}
