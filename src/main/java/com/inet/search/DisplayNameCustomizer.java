package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.index.SearchTagProvider;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates the display name of a search result entry from its values.
 */
@InternalApi
public interface DisplayNameCustomizer
{
    /**
     * Creates the display name of an entry.
     *
     * @param searchTagProvider provides the tags of the search engine
     * @param cacheEntry the values of the entry by the names of their fields
     * @return the display name with the names of the fields it is made of
     */
    @Nonnull
    public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider, Map<String, Object> cacheEntry );
}
