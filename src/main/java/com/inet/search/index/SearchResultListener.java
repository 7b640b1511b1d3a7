package com.inet.search.index;

import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A listener for changes of the search result. If one is registered it is able to get real time search results.
 */
public abstract class SearchResultListener<ID>
{

    private final SearchCommand command;

    /**
     * Starts dirty so the first refreshIfDirty call always runs a search.
     */
    private boolean dirty = true;

    private IndexSearchEngine<ID> searchEngine;

    /**
     * -1 can never equal a result size. So the first search always calls onChange, even for an
     * empty result whose hash is 0.
     */
    private int lastSize = -1;

    private int lastHash;

    public SearchResultListener( SearchCommand command )
    {
        this.command = command;
    }

    /**
     * Set the {@link IndexSearchEngine}, which the search should be executed on.
     * 
     * @param engine The search engine.
     */
    void setEngine( @Nullable IndexSearchEngine<ID> engine )
    {
        // The engine can be set only once. Passing null clears it, after which another engine may
        // be set.
        if( searchEngine != null && engine != null )
            throw new IllegalStateException( "SearchResultListener already registered" );
        searchEngine = engine;
    }

    /**
     * Get the {@link SearchCommand} of the SearchResultListener.
     *
     * @return the command
     */
    SearchCommand getCommand()
    {
        return command;
    }

    /**
     * Mark the listener as dirty. A dirty listener will check for changes on the next {@link #refreshIfDirty()} call.
     */
    void markDirty()
    {
        dirty = true;
    }

    /**
     * Refresh the listener if it is marked as dirty. Will do the search in {@link #onPossibleChange()}.
     */
    void refreshIfDirty()
    {
        if( dirty )
        {
            // The flag is cleared before searching, so a markDirty during the search leaves it set
            // and causes another refresh.
            dirty = false;
            onPossibleChange();
        }
    }

    /**
     * Called when the {@link #refreshIfDirty()} method is called. Does the search and calls the
     * {@link #onChange(SearchResult)} method if there was a change in the number or the hash of the result entries.
     */
    protected void onPossibleChange()
    {
        // Requires an engine to be set first; otherwise searchEngine is null here.
        SearchResult<ID> result = searchEngine.search( command );
        List<SearchResultEntry<ID>> entries = result.getEntries();
        int size = entries.size();
        int hashCode = 0;
        for( SearchResultEntry<ID> entry : entries )
        {
            // The sum does not depend on order and wraps on overflow. The same entries in a
            // different order give the same size and sum, so onChange is not called.
            hashCode += entry.hashCode();
        }

        if( size != lastSize || hashCode != lastHash )
        {
            lastSize = size;
            lastHash = hashCode;
            onChange( result );
        }
    }

    /**
     * The method will be called when the search result has changed. The number or the hash of the result entries is
     * different to the last search.
     * 
     * @param result The new search result.
     */
    protected void onChange( SearchResult<ID> result )
    {
    }

}
