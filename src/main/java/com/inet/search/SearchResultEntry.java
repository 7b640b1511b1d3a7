package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * One entry of a {@link SearchResult}. The entries are sorted by their relevance: the more relevant entry is the
 * smaller one. Before the result lines are shown, the entry gets the data for them: the cache entry, the display name
 * and the factory that creates the lines.
 *
 * @param <ID> the unique id of the found entry
 */
@InternalApi
public interface SearchResultEntry<ID> extends Comparable<SearchResultEntry<ID>>
{
    /**
     * Returns the id of the found entry.
     *
     * @return the id
     */
    public ID getId();

    /**
     * Returns the names of the tags whose values matched the search.
     *
     * @return the tag names
     */
    public Set<String> getMatchedFields();

    /**
     * Returns the first line to show for this entry: the display name with the matched parts highlighted.
     *
     * @return the line
     */
    public String getFirstResultLine();

    /**
     * Returns the second line to show for this entry: the value of the field for the second line with the matched
     * parts highlighted.
     *
     * @return the line or null if there is no field for it
     */
    @Nullable
    public String getSecondResultLine();

    /**
     * Sets the factory that creates the result lines.
     *
     * @param lineFactory the factory
     */
    public void setResultLinesFactory( ResultLineFactory lineFactory );

    /**
     * Sets the values of the found entry.
     *
     * @param cacheEntry a map from the tag names to the values
     */
    public void setCacheEntry( Map<String, Object> cacheEntry );

    /**
     * Sets the names of the fields that the display name is made of.
     *
     * @param fieldsIncludeInDisplayName the field names
     */
    public void setFieldsInculdeInDisplayName( List<String> fieldsIncludeInDisplayName );

    /**
     * Sets the display name of the found entry.
     *
     * @param value the display name
     */
    public void setDisplayName( @Nullable Comparable<?> value );

    /**
     * Sets the name of the field whose value is shown in the second result line.
     *
     * @param fieldKeyForSecondResultLine the field name, may be null
     */
    public void setFieldKeyForSecondResultLine( @Nullable String fieldKeyForSecondResultLine );
}
