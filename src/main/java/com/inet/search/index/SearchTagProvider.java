package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the {@link SearchTag}s of a search engine.
 */
@InternalApi
public interface SearchTagProvider
{
    /**
     * Returns the tag with the given name.
     *
     * @param tagName the name of the tag
     * @return the tag or null if there is none
     */
    @Nullable
    public SearchTag getTag( String tagName );

    /**
     * Returns all tags.
     *
     * @return the tags
     */
    @Nonnull
    public Set<SearchTag> getTags();
}
