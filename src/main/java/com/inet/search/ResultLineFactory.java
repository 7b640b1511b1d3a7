package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.SearchTagProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Creates the lines that show a {@link SearchResultEntry} to the user.
 */
@InternalApi
public interface ResultLineFactory
{
    /**
     * Creates the first result line from the display name.
     *
     * @param matchedValuesMap the matched terms by the names of their fields
     * @param displayName the display name of the entry
     * @param firstResultLineFields the names of the fields that the display name is made of
     * @return the line
     */
    public String createFirstResultLine( Map<String, List<String>> matchedValuesMap, String displayName, List<String> firstResultLineFields );

    /**
     * Creates the second result line from the value of a field.
     *
     * @param matchedValues the matched terms by the names of their fields
     * @param cacheEntry the values of the entry by the names of their fields
     * @param secondResultLineFieldKey the name of the field to show, may be null
     * @param searchTagProvider provides the tags to format the value, may be null
     * @return the line or null if there is no field to show
     */
    @Nullable
    public String createSecondResultLine( Map<String, List<String>> matchedValues, Map<String, Object> cacheEntry, String secondResultLineFieldKey,
                                          @Nullable SearchTagProvider searchTagProvider );
}
