package com.inet.usersandgroups.api.user.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.index.UserDisplayNameCustomizer;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for the user account search engine.
 */
@InternalApi
public class UserSearchEngine
{

    private IndexSearchEngine<GUID> searchEngine;

    private UserPersistence persistence;

    private UserSearchDataCache dataCache;

    private final ResultLineFactory resultLineFactory;

    private final DisplayNameCustomizer displayNameCustomizer;

    private SearchIndexVeto searchIndexVeto;

    /**
     * Create a new instance. The search engine is not ready to be used, call {@link #init(UserPersistence, UserSearchDataCache, List)}
     * as fast as possible.
     * 
     * @param useOriginalInRecoveryMode passed to the {@link IndexSearchEngine}
     */
    public UserSearchEngine( boolean useOriginalInRecoveryMode )
    {
        // Delegates with an empty matcher list, so only the matchers built into the index engine
        // are used.
        this( Collections.emptyList(), useOriginalInRecoveryMode );
    }

    /**
     * Create a new instance. The search engine is not ready to be used, call {@link #init(UserPersistence, UserSearchDataCache, List)}
     * as fast as possible.
     *
     * @param tokenMatchers the list of matchers used be the search engine
     * @param useOriginalInRecoveryMode passed to the {@link IndexSearchEngine}
     */
    public UserSearchEngine( List<TokenMatcher> tokenMatchers, boolean useOriginalInRecoveryMode )
    {
        // The customizer gets the field keys that make up a result's display name; the same keys
        // must exist as tags in the search data cache to be filled.
        this( new DefaultResultLineFactory(),
              new UserDisplayNameCustomizer( "firstname", "lastname", "email", "loginid", "loginsettings", "useraccountid" ),
              tokenMatchers, useOriginalInRecoveryMode );
    }

    /**
     * Create a new instance with user defined settings. The search engine is not ready to be used, call
     * {@link #init(UserPersistence, UserSearchDataCache, List)} as fast as possible.
     * 
     * @param resultLineFactory a factory creating the result to display in the quick search panel
     * @param displayNameCustomizer creates a display name for each search result
     * @param tokenMatchers the list of matchers used be the search engine
     * @param useOriginalInRecoveryMode passed to the {@link IndexSearchEngine}
     */
    public UserSearchEngine( ResultLineFactory resultLineFactory, DisplayNameCustomizer displayNameCustomizer, List<TokenMatcher> tokenMatchers,
                             boolean useOriginalInRecoveryMode )
    {
        // All three arguments are checked before the engine is created, so a rejected call builds
        // no index engine.
        if( resultLineFactory == null )
        {
            throw new IllegalArgumentException( "result line factory must not be null" );
        }
        if( displayNameCustomizer == null )
        {
            throw new IllegalArgumentException( "display name customizer must not be null" );
        }
        if( tokenMatchers == null )
        {
            throw new IllegalArgumentException( "map of token matchers must not be null" );
        }
        // The engine must exist before the loop below registers the token matchers on it. Because
        // this runs inside the constructor, an overriding createSearchEngine sees subclass fields
        // still unset.
        this.searchEngine = createSearchEngine( useOriginalInRecoveryMode );
        this.resultLineFactory = resultLineFactory;
        this.displayNameCustomizer = displayNameCustomizer;
        for( TokenMatcher matcher : tokenMatchers )
        {
            searchEngine.addTokenMatcher( matcher );
        }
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
        // The reindex key is taken from the overridable createReindexKey, so a subclass changes
        // its index key by overriding that method.
        return new IndexSearchEngine<>( "usersearch", createReindexKey(), useOriginalInRecoveryMode, GUID.class );
    }

    /**
     * The unique key for the current configuration of the search engine. Changing the information in the persistence e.g. changing the field
     * set, changing the token matcher requires a different value for this key to trigger a new indexing of the data from the persistence.
     * 
     * @return always a key
     */
    protected String createReindexKey()
    {
        return "v2"; // increase the number if the underlying data is changed
    }

    /**
     * Initialize the search engine after all search tags are known.
     * <p>
     * After this method and if no exception is thrown the search engine is ready to be used.
     * 
     * @param persistence the persistence for the users account data
     * @param cache the search data cache
     * @param userFields list of known user fields, not used
     * @throws IOException in case of any severe error
     * @throws IllegalStateException in case the search engine is already initialized
     */
    public void init( UserPersistence persistence, UserSearchDataCache cache, List<UserField<Object>> userFields ) throws IOException
    {
        // Only the cache is checked; persistence is stored as given and is used unchecked by
        // search.
        if( cache == null )
        {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        // A non-null cache marks the engine as initialized. Since the cache is stored before
        // indexing starts, any later call throws here, even after a failed first call.
        if( dataCache != null )
        {
            throw new IllegalStateException( "search data cache is already set" );
        }

        this.persistence = persistence;
        this.dataCache = cache;

        try
        {
            // Tags are registered before data is set, so the indexed data is tokenized with the
            // full tag set.
            for( SearchTag tag : cache.getSearchTags() )
            {
                searchEngine.addTag( tag );
            }

            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToStartingInitOfIndex( searchEngine );
            }

            // The first attempt loads data from the cache. After any failure the flag switches to
            // a full reIndex. The loop exits only on success, so this call can block the calling
            // thread indefinitely.
            boolean first = false;
            boolean run = false;

            // retry every 30 seconds until the index is initialized; after a failure the index is rebuilt
            while( !run )
            {
                try
                {
                    if( first )
                    {
                        searchEngine.reIndex();
                    }
                    else
                    {
                        searchEngine.setData( cache );
                    }
                    run = true;
                }
                catch( Throwable e )
                {
                    first = true;
                    LogManager.getApplicationLogger().fatal( e );
                    try
                    {
                        // Waits 30000 ms, that is 30 seconds, between attempts. An interrupt only
                        // cuts one wait short and does not stop the retries.
                        Thread.sleep( 30000 );
                    }
                    catch( InterruptedException e1 )
                    {
                        // ignore
                    }
                }
            }

            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFinishedInitOfIndex();
            }

        }
        catch( IOException ex )
        {
            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFailedInitOfIndex();
            }
            throw ex;
        }
    }

    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Returns true, if the underlying search engine knows the search tag.
     * 
     * @param tagKey a search tag key
     * @return true, if the underlying search engine knows the search tag
     */
    public boolean hasTag( String tagKey )
    {
        // Unknown keys yield null from the engine, so this is false for them.
        return searchEngine.getTag( tagKey ) != null;
    }

    /**
     * Search the internal index for indexed {@link SearchResultEntry}s.
     *
     * @param searchExpression the search phrase must not be null
     * @param restrictions a list of {@link SearchExpression}s that limits the result set by restricting the indexed data
     * @param boostingExpressions all expressions will match/boost the hits
     * @param maxResultEntries the max number of entries to be resolved from the resulting ids in this search result
     * @param searchId the id of the search for later cross reference
     * @return the search result
     */
    public SearchResult<GUID> search( @Nonnull String searchExpression, @Nonnull List<SearchExpression> restrictions, //
                                      @Nonnull List<SearchExpression> boostingExpressions, int maxResultEntries, @Nullable SearchID searchId )
    {
        // Zero or negative limits are rejected because persistence could then load no account at
        // all.
        if( maxResultEntries <= 0 )
        {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }

        TextSearchCommandBuilder searchCommandBuilder = new TextSearchCommandBuilder( searchEngine, searchExpression );
        SearchCommand searchCommand = searchCommandBuilder.build();
        searchCommand.setID( searchId );

        // This copy holds only the expressions parsed from the phrase. It is taken before the
        // restrictions are added, so the adjuster matches entries against the phrase alone.
        // Swapping the two steps would also feed the restrictions into the adjuster.
        AndSearchExpression combinedSearchExpression = new AndSearchExpression();
        combinedSearchExpression.addAll( searchCommand.getSearchExpression() );

        searchCommand.getSearchExpression().addAll( restrictions );
        for( SearchExpression boostingExpression : boostingExpressions )
        {
            searchCommand.addBoostingExpression( boostingExpression );
        }

        // run search
        SearchResult<GUID> indexSearchResult = searchEngine.search( searchCommand );

        List<SearchResultEntry<GUID>> resultEntries = indexSearchResult.getEntries();

        // load all supplied guids
        List<GUID> ids = resultEntries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
        // Persistence loads at most maxResultEntries accounts. Collectors.toMap throws
        // IllegalStateException if two loaded accounts share an ID.
        Map<GUID, UserAccount> accounts = persistence.load( ids, maxResultEntries ).stream()
                                                     .collect( Collectors.toMap( UserAccount::getID, Function.identity() ) );

        SearchResultEntryAdjuster<GUID> adjuster = new SearchResultEntryAdjuster<>( resultLineFactory, displayNameCustomizer,
                                                                                            searchEngine, combinedSearchExpression );

        // wrap in a new SearchResult with adjusted entries
        List<SearchResultEntry<GUID>> adjustedEntries = new ArrayList<>();
        for( SearchResultEntry<GUID> resultEntry : resultEntries )
        {
            UserAccount userAccount = accounts.get( resultEntry.getId() );
            // Hits whose account was not loaded are dropped. This covers accounts past the limit
            // and accounts missing in persistence.
            if( userAccount != null )
            {
                Map<String, Object> resultEntryData = dataCache.createSearchMap( userAccount, false );
                adjuster.processEntry( resultEntry, resultEntryData );
                adjustedEntries.add( resultEntry );
            }
        }
        // from now always use the adjustedEntries instead of the entries we've got back from the search engine!
        // sort
        Collections.sort( adjustedEntries );

        // The result also counts as partial when hits were dropped. Example: 50 hits with
        // maxResultEntries 20 keep at most 20 entries, so the result is partial.
        boolean partialResult = indexSearchResult.isPartialResult() || resultEntries.size() > adjustedEntries.size();
        return new SearchResult<>( adjustedEntries, partialResult );
    }

    /**
     * Search an active user account for the requested source and ID.
     * 
     * @param loginSource the login source
     * @param loginID the login ID
     * @return a result with all matching entries
     */
    public SearchResult<GUID> findActiveUserAccount( String loginSource, String loginID )
    {
        // Both values are validated before they are combined into a login settings token.
        LoginSettings.throwIfInvalidLoginSource( loginSource );
        LoginSettings.throwIfInvalidLoginID( loginID );
        SearchCondition scActive = new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                        SearchTagActive.valueAsString( true ) );
        SearchCondition scUser = new SearchCondition( "loginsettings", SearchCondition.SearchTermOperator.Equals,
                                                      SearchTagLoginSettings.settingsAsToken( loginSource, loginID ) );
        AndSearchExpression expressions = new AndSearchExpression();
        // Both conditions must match: the exact source and ID token, and an active account.
        expressions.add( scUser );
        expressions.add( scActive );
        SearchCommand searchCommands = new SearchCommand( expressions );
        return searchEngine.search( searchCommands );
    }

    /**
     * Find all user accounts for an auth group name.
     * 
     * @param authGroupName auth group name of the login source
     * @return set with all user account ids of accounts with the fitting auth group name.
     */
    public Set<GUID> findAuthGroupMembers( @Nonnull String authGroupName )
    {
        // Exact match on the auth group name. Only IDs are returned; no accounts are loaded.
        SearchCommand searchCommands = new SearchCommand( "authgroupname", SearchCondition.SearchTermOperator.Equals, authGroupName );
        return searchEngine.simpleSearch( searchCommands );
    }

}
