package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The result of a search: the found entries, sorted by their relevance.
 *
 * @param <ID> the unique id of the found entries
 */
@InternalApi
public class SearchResult<ID>
{
    @Nonnull
    private final List<SearchResultEntry<ID>> entries;

    private final boolean partialResult;

    /**
     * Creates a result.
     *
     * @param entries the found entries
     * @param partialResult true, if the search hit its limit and the entries are only a part of all matching entries
     */
    public SearchResult( @Nonnull List<? extends SearchResultEntry<ID>> entries, boolean partialResult )
    {
        // The copy keeps later changes to the caller's list out of this result. It also turns the
        // wildcard list into the exact element type.
        this.entries = new ArrayList<>( entries );
        this.partialResult = partialResult;
    }

    /**
     * Returns the found entries. The list is not thread safe.
     *
     * @return the entries
     */
    @Nonnull
    public List<SearchResultEntry<ID>> getEntries()
    {
        // The internal list itself, which is mutable. Callers that sort or change it change this
        // result.
        return entries;
    }

    /**
     * Returns whether the search hit its limit, so that the entries are only a part of all matching entries.
     *
     * @return true, if the result is partial
     */
    public boolean isPartialResult()
    {
        return partialResult;
    }
}
