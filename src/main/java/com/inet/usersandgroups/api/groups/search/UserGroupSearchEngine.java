package com.inet.usersandgroups.api.groups.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.index.SearchTagProvider;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.groups.search.SearchTagGroupName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for the user group search engine.
 */
@InternalApi
public class UserGroupSearchEngine
{

    private final IndexSearchEngine<GUID> searchEngine;

    private final ResultLineFactory resultLineFactory = new DefaultResultLineFactory();

    private final DisplayNameCustomizer displayNameCustomizer = new DisplayNameCustomizer()
    {
        /**
         * The display name of a group is the display name of the value of the group name tag.
         */
        @Override
        public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider,
                                                                                             Map<String, Object> cacheEntry )
        {
            Object groupID = cacheEntry.get( SearchTagGroupName.KEY );
            SearchTag tag = searchEngine.getTag( SearchTagGroupName.KEY );
            String displayName = tag == null ? String.valueOf( groupID ) : tag.getDisplayValue( groupID );
            List<String> fields = new ArrayList<>();
            fields.add( SearchTagGroupName.KEY );
            return new DisplayNameWithListOfIncludedFields( displayName, fields );
        }
    };

    private UserGroupSearchDataCache dataCache;

    private SearchIndexVeto searchIndexVeto;

    /**
     * Create a new instance. The search engine is not ready to be used, call {@link #init(UserGroupSearchDataCache)} as
     * fast as possible.
     *
     * @param useOriginalInRecoveryMode passed to the {@link IndexSearchEngine}
     */
    public UserGroupSearchEngine( boolean useOriginalInRecoveryMode )
    {
        this.searchEngine = createSearchEngine( useOriginalInRecoveryMode );
    }

    /**
     * Set the {@link SearchIndexVeto} that handles vetoes if the index needs to be recreated etc.
     *
     * @param searchIndexVeto the veto
     */
    public void setSearchIndexVeto( @Nullable SearchIndexVeto searchIndexVeto )
    {
        this.searchIndexVeto = searchIndexVeto;
    }

    /**
     * Create the search engine instance.
     *
     * @param useOriginalInRecoveryMode passed to the {@link IndexSearchEngine}
     * @return a new instance of the search engine
     */
    protected IndexSearchEngine<GUID> createSearchEngine( boolean useOriginalInRecoveryMode )
    {
        return new IndexSearchEngine<>( "usergroupsearch", createReindexKey(), useOriginalInRecoveryMode, GUID.class );
    }

    /**
     * The unique key for the current configuration of the search engine. A change of the indexed data requires a
     * different value to trigger a new indexing.
     *
     * @return always a key
     */
    protected String createReindexKey()
    {
        return "v1"; // increase the number if the underlying data is changed
    }

    /**
     * Initialize the search engine with the data of the groups. If a previous call failed, the index is rebuilt from
     * the data cache given first.
     *
     * @param cache the search data cache of the groups
     * @throws IOException in case of any severe error
     */
    public void init( UserGroupSearchDataCache cache ) throws IOException
    {
        if( cache == null )
        {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        if( searchIndexVeto != null )
        {
            searchIndexVeto.setStatusToStartingInitOfIndex( searchEngine );
        }
        try
        {
            if( dataCache == null )
            {
                dataCache = cache;
                for( SearchTag tag : cache.getSearchTags() )
                {
                    searchEngine.addTag( tag );
                }
                searchEngine.setData( cache );
            }
            else
            {
                searchEngine.reIndex();
            }
        }
        catch( IOException | RuntimeException ex )
        {
            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFailedInitOfIndex();
            }
            throw ex;
        }
        if( searchIndexVeto != null )
        {
            searchIndexVeto.setStatusToFinishedInitOfIndex();
        }
    }

    /**
     * @return the underlying search engine
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Search the index for groups.
     *
     * @param searchExpression the search phrase, must not be null
     * @param restrictions a list of {@link SearchExpression}s that limits the result set
     * @param boostingExpressions all expressions will match/boost the hits
     * @param maxResultEntries the max number of entries in the result
     * @param searchId the id of the search for later cross reference
     * @return the search result with entries prepared for display
     */
    public SearchResult<GUID> search( @Nonnull String searchExpression, @Nonnull List<SearchExpression> restrictions,
                                      @Nonnull List<SearchExpression> boostingExpressions, int maxResultEntries, @Nullable SearchID searchId )
    {
        if( maxResultEntries <= 0 )
        {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }

        SearchCommand searchCommand = new TextSearchCommandBuilder( searchEngine, searchExpression ).build();
        searchCommand.setID( searchId );

        AndSearchExpression combinedSearchExpression = new AndSearchExpression();
        combinedSearchExpression.addAll( searchCommand.getSearchExpression() );

        searchCommand.getSearchExpression().addAll( restrictions );
        for( SearchExpression boostingExpression : boostingExpressions )
        {
            searchCommand.addBoostingExpression( boostingExpression );
        }

        SearchResult<GUID> indexSearchResult = searchEngine.search( searchCommand );
        List<SearchResultEntry<GUID>> resultEntries = indexSearchResult.getEntries();

        List<GUID> ids = resultEntries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
        Map<GUID, Map<String, Object>> cacheEntries = dataCache.getCacheEntries( ids, maxResultEntries );

        SearchResultEntryAdjuster<GUID> adjuster = new SearchResultEntryAdjuster<>( resultLineFactory, displayNameCustomizer,
                                                                                    searchEngine, combinedSearchExpression );
        List<SearchResultEntry<GUID>> adjustedEntries = new ArrayList<>();
        for( SearchResultEntry<GUID> resultEntry : resultEntries )
        {
            Map<String, Object> cacheEntry = cacheEntries.get( resultEntry.getId() );
            if( cacheEntry != null )
            {
                adjuster.processEntry( resultEntry, cacheEntry );
                adjustedEntries.add( resultEntry );
            }
        }
        Collections.sort( adjustedEntries );

        boolean partialResult = indexSearchResult.isPartialResult() || resultEntries.size() > adjustedEntries.size();
        return new SearchResult<>( adjustedEntries, partialResult );
    }
}
