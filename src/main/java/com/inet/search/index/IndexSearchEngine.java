package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.RecoveryEnabledPersistence;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.shared.utils.WeakValueMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
* Search Engine.
* @param <ID> ID of the filed index
*/
@InternalApi
public class IndexSearchEngine<ID> implements SearchTagProvider
{

    /**
     * Maximum length of a search term. Longer terms are truncated.
     */
    static final int MAX_TOKEN_SIZE = 100;

    /**
     * Metadata file in baseDir that holds the reindex key and the indexed tags as JSON.
     */
    private static final String FILENAME = "index.data";

    /**
     * Marker file in baseDir. While it exists, setData starts a background rebuild instead of an
     * inline one. It disappears when the rebuilt directory replaces baseDir.
     */
    private static final String NEED_REINDEX = ".needReindex";

    /**
     * Searches hold the read lock, while setData and the index swap in reIndex hold the write
     * lock. The lock object is also the monitor that guards reindexThread.
     */
    private final ReadWriteLock rwLock = new java.util.concurrent.locks.ReentrantReadWriteLock();

    private final Lock readLock = rwLock.readLock();

    private final Lock writeLock = rwLock.writeLock();

    private Map<SearchTag, SearchIndexBase<ID>> tagIndexes = new LinkedHashMap<>();

    private Map<String, SearchTag> tagsByName = new LinkedHashMap<>();

    @SuppressWarnings("squid:S1948") // the set is immutable -> we can save it
    private Set<SearchTag> tagSet;

    private List<TokenMatcher> tokenMatchers;

    /**
     * The hub gets this very map, so reIndex must refill tagIndexes in place and never replace it.
     */
    private final IndexCacheListener<ID> listenerHub = new IndexCacheListener<>(tagIndexes, writeLock);

    private SearchDataCache<ID> dataCache;

    private Path baseDir;

    private final String reindexKey;

    @Nonnull
    private final Class<ID> idType;

    private final boolean reindexMode;

    /**
     * -1 while no build runs; otherwise the number of entries read so far.
     */
    private int indexingCount = -1;

    private IndexSearchEngine<ID> reindexEngine;

    /**
     * Created lazily by search. SearchID compares by name only, so the cache holds one store per
     * search name: the latest repetition.
     */
    private WeakValueMap<SearchID, HashIndexStore<ID>> searchIdCache;

    private Thread reindexThread;

    /**
     * non persistent search engine.
     */
    @SuppressWarnings("unchecked")
    public IndexSearchEngine()
    {
        // No directory, no reindex key and Object ids, so nothing is persisted.
        this(null, null, (Class<ID>)Object.class);
    }

    /**
     * Constructor.
     *
     * @param baseDirName directory for persistent index. If null, the index is not persistent.
     * @param useOriginalInRecoveryMode When true the data from the original database is used when in Recovery mode.
     * @param reindexKey Key used to decide if a reindex is required.
     * @param idType type of the id type. This must match {@link SearchDataCache#getIdType()}
     */
    public IndexSearchEngine( @Nullable String baseDirName, @Nullable String reindexKey, boolean useOriginalInRecoveryMode,
                              @Nonnull Class<ID> idType )
    {
        // The index lives in <persistence folder>/index/<baseDirName>.
        this( baseDirName == null ? null
            : (useOriginalInRecoveryMode ? RecoveryEnabledPersistence.getInstance() : Persistence.getInstance())
                .getPersistenceFolder().resolve( "index" ).resolve( baseDirName ),
              reindexKey, idType );
    }

    /**
     * Constructor.
     *
     * @param baseDir directory for persistent index. If null, the index is not persistent.
     * @param reindexKey Key used to decide if a reindex is required.
     * @param idType type of the id type. This must match {@link SearchDataCache#getIdType()}
     */
    public IndexSearchEngine( @Nullable Path baseDir, @Nullable String reindexKey, @Nonnull Class<ID> idType )
    {
        this( baseDir, reindexKey, idType, false );
    }

    private IndexSearchEngine( @Nullable Path baseDir, @Nullable String reindexKey, @Nonnull Class<ID> idType,
                               boolean isReindex )
    {
        this.baseDir = baseDir;
        this.reindexKey = reindexKey;
        this.idType = idType;
        reindexMode = isReindex;
    }

    /**
     * Compares index.data with the current key and tags. It rewrites the file when they differ and
     * sets the reindex marker when the stored indexes cannot be reused.
     */
    @SuppressWarnings("squid:S2095")
    private void updateIndexMetadata()
    {
        if( baseDir != null )
        {
            Json json = new Json();
            File dir = baseDir.toFile();
            File file = new File( dir, FILENAME );
            Map indexData;
            {
                Map readMap = null;
                // Any failure, including a missing file, leaves indexData null.
                try (InputStream in = new FileInputStream( file ))
                {
                    readMap = json.fromJson( in, HashMap.class );
                }
                catch( Throwable ex )
                {
                    // file does not exists or can not be read -> no index data
                }
                indexData = readMap;
            }
            try
            {
                boolean writeFile;
                boolean reindex;
                if( indexData == null )
                {
                    indexData = new HashMap<>();
                    writeFile = true;
                    // Without metadata a reindex is needed only if the key is not null and the
                    // directory already holds files. list() is null when the directory does not
                    // exist.
                    reindex = !Objects.equals( reindexKey, indexData.get( "key" ) ) &&
                        (dir.list() != null && dir.list().length > 0);
                }
                else
                {
                    if( !Objects.equals( reindexKey, indexData.get( "key" ) ) )
                    {
                        reindex = true;
                        writeFile = true;
                    }
                    else
                    {
                        writeFile = false;
                        reindex = false;
                    }
                }
                Set<String> indexedTags =
                    tagIndexes.values().stream().map( in -> in.getTag() ).collect( Collectors.toSet() );
                String indexedtTagString = (String)indexData.get( "tags" );
                if( indexedtTagString == null )
                {
                    writeFile = true;
                }
                else
                {
                    try
                    {
                        HashSet<SearchTag> indexedTag = json.fromJson( indexedtTagString, HashSet.class );
                        if( !Objects.equals( indexedTags, indexedTag ) )
                        {
                            writeFile = true;
                            // A saved tag set that lacks a current tag forces a reindex. Removed
                            // tags only cause a rewrite.
                            if( !indexedTag.containsAll( indexedTags ) )
                            {
                                reindex = true;
                            }
                        }
                    }
                    catch( Throwable th )
                    {
                        // Unreadable saved tags only cause a rewrite, not a reindex.
                        writeFile = true;
                    }
                }
                if( reindex )
                {
                    // An engine built by reIndex never marks its own directory, which is filled
                    // from scratch anyway.
                    if( !reindexMode )
                    {
                        File markFile = new File( dir, NEED_REINDEX );
                        markFile.createNewFile();
                    }
                }
                if( writeFile )
                {
                    // The directory may not exist yet for a new index.
                    dir.mkdirs();
                    indexData.put( "key", reindexKey );
                    indexData.put( "tags", json.toJson( indexedTags ) );
                    try (OutputStream out = new FastBufferedOutputStream( new FileOutputStream( file ) ))
                    {
                        new Json().toJson( indexData, out );
                    }
                }
            }
            catch( IOException ex )
            {
                // Failures are only logged, and setData goes on with the indexes as they are.
                LogManager.getApplicationLogger().error( ex );
            }

        }
    }

    /**
     * Add a tag to this serch engine
     *
     * @param searchTag the tag
     * @throws IOException on io error
     * @throws IllegalStateException if {@link #setData(SearchDataCache)} was called
     */
    public void addTag( SearchTag searchTag ) throws IOException, IllegalStateException
    {
        // Tags are fixed once data is set, because setData snapshots them and builds only those
        // indexes.
        if( dataCache != null )
        {
            throw new IllegalStateException( "SearchDataCache already set." );
        }
        // Without baseDir the index gets no directory and is not persisted.
        tagIndexes.put( searchTag,
                        new PersistentSearchIndex<>( this, baseDir == null ? null : baseDir.toFile(), searchTag ) );
        tagsByName.put( searchTag.getTag(), searchTag );
    }

    /**
     * Add a token matcher to this search engine.
     *
     * @param matcher the matcher to add.
     */
    public void addTokenMatcher( @Nonnull TokenMatcher matcher )
    {
        if( tokenMatchers == null )
        {
            tokenMatchers = new ArrayList<>();
        }
        tokenMatchers.add( matcher );
    }

    /**
     * Get a list of all TokenMatchers registered for this search engine.
     *
     * @return the list or null
     */
    @Nullable
    public List<TokenMatcher> getTokenMatcher()
    {
        return tokenMatchers == null ? null : Collections.unmodifiableList( tokenMatchers );
    }

    @Override
    @Nullable
    public SearchTag getTag( String tagName )
    {
        return tagsByName.get( tagName );
    }

    @Override
    @Nonnull
    public Set<SearchTag> getTags()
    {
        // Only available after setData.
        if( tagSet == null )
        {
            throw new IllegalStateException( "SearchDataCache was not set." );
        }
        return tagSet;
    }

    /**
     * Returns SearchValues depending on the given phrase. The phrase has its last search term separated by space. If
     * the last search term starts with the same letter as a Tag Name or some part of it has the same name as a Tag
     * Name, values for this Tag are added to the result. Further values are added for 'Tag:Name', Values contained in
     * a fieldIndex starting with phrase.
     *
     * @param phrase the phrase which has to be searched.
     * @param maxValues maximum of returned values
     * @param suggestedTags Tags that should be used to search for token. When null all tags are used.
     * @return List with SearchValues found for the last part of the phrase.
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedValues( String phrase, int maxValues,
                                                    @Nullable Set<SearchTag> suggestedTags )
    {
        List<SuggestedValue> tagValues = new ArrayList<>();
        if( suggestedTags == null )
        {
            suggestedTags = getTags();
        }
        if( StringFunctions.isEmpty( phrase ) )
        {
            phrase = "";
        }
        // Tag display names are lower-cased too, so matching ignores case.
        phrase = phrase.toLowerCase();

        // Text before the last colon names the tag, and text after it is a value prefix. Example:
        // "open status:cl" matches the tag "Status" through the ending " status" and suggests its
        // values starting with "cl".
        int indexOfColon = phrase.lastIndexOf( ':' );
        if( indexOfColon >= 0 )
        {
            String tagPart = phrase.substring( 0, indexOfColon );
            for( SearchTag tag : suggestedTags )
            {
                String tagName = tag.getDisplayName().toLowerCase();
                if( tagPart.equals( tagName ) ||
                    tagPart.endsWith( ' ' + tagName ) /* the last part matches (full) a tag display name */ )
                {
                    Iterator<?> itValues = createDisplayValuesIterator( tag, phrase.substring( indexOfColon + 1 ) );
                    while( itValues.hasNext() )
                    {
                        Object value = itValues.next();
                        tagValues.add( new SuggestedValue( value.toString(), SuggestedValue.SuggestedValueType.FIELDVALUE ) );
                        if( tagValues.size() >= maxValues )
                        {
                            return tagValues;
                        }
                    }
                    // Returns the values of the first matching tag unless none were found or the
                    // phrase ends with a space. The break means a second matching tag is never
                    // looked at.
                    if( tagValues.size() > 0 && !phrase.endsWith( " " ) )
                    {
                        return tagValues;
                    }
                    break;
                }
            }
        }
        // Tries the whole phrase, then drops leading words one at a time. Example: "due st" is
        // tried as "due st" and then as "st"; afterwards phrase holds only the last word. An empty
        // phrase matches every name.
        while( true )
        {
            for( SearchTag tag : suggestedTags )
            {
                if( tag.isIncludeInTextSearch() )
                {
                    String tagName = tag.getDisplayName();
                    if( tagName.toLowerCase().startsWith( phrase ) )
                    {
                        SuggestedValue sval = new SuggestedValue( tagName, SuggestedValue.SuggestedValueType.FIELD );
                        // A name already suggested by an earlier word or tag is not added twice.
                        if( !tagValues.contains( sval ) )
                        {
                            tagValues.add( sval );
                        }
                    }
                }
            }
            if( tokenMatchers != null )
            {
                for( TokenMatcher matcher : tokenMatchers )
                {
                    if( !matcher.isSuggestedTag() )
                    {
                        continue;
                    }
                    String tagName = matcher.getToken();
                    if( tagName.toLowerCase().startsWith( phrase ) )
                    {
                        SuggestedValue sval = new SuggestedValue( tagName, SuggestedValue.SuggestedValueType.FIELD );
                        if( !tagValues.contains( sval ) )
                        {
                            tagValues.add( sval );
                        }
                    }
                }
            }
            int spaceIndex = phrase.indexOf( ' ' );
            if( spaceIndex < 0 )
            {
                break;
            }
            phrase = phrase.substring( spaceIndex + 1 );
        }
        // Field names are never cut down to maxValues, so the list may be longer.
        if( tagValues.size() >= maxValues )
        {
            return tagValues;
        }

        // get all Values containing part of phrase
        List<SearchTag> tags = new ArrayList<>( suggestedTags );
        // Values of higher-priority tags come first.
        tags.sort( ( o1, o2 ) -> {
            return -Integer.compare( o1.getPriority(), o2.getPriority() );
        } );
        for( SearchTag tag : tags )
        {
            if( !tag.isIncludeInTextSearch() )
            {
                continue;
            }
            // only startsWith
            Iterator<?> itValues = createDisplayValuesIterator( tag, phrase );
            while( itValues.hasNext() )
            {
                Object value = itValues.next();
                tagValues.add( new SuggestedValue( value.toString(), SuggestedValue.SuggestedValueType.VALUE ) );
                if( tagValues.size() >= maxValues )
                {
                    return tagValues;
                }
            }
        }
        return tagValues;
    }

    /**
     * Label used only in log messages.
     */
    private String getIndexLabel()
    {
        if( baseDir != null )
        {
            return baseDir.getFileName().toString();
        }
        if( dataCache != null )
        {
            return dataCache.getClass().getName();
        }
        return "";
    }

    /**
     * @return Type of the IDs used in this Engine.
     */
    @Nonnull
    Class<ID> getIdType()
    {
        return idType;
    }

    /**
     * Set the data and start the search.
     *
     * @param dataCache the data source
     * @throws IOException on io error
     * @throws IllegalStateException if {@link #setData(SearchDataCache)} was called
     */
    public void setData( SearchDataCache<ID> dataCache ) throws IOException, IllegalStateException
    {
        // Must run first, because it may create the reindex marker checked below.
        updateIndexMetadata();

        // Only indexes that report needsRebuild are filled. The others keep their stored data.
        List<SearchIndexBase<ID>> indexesToBuild = new ArrayList<>( tagIndexes.values() );
        for( Iterator<SearchIndexBase<ID>> it = indexesToBuild.iterator(); it.hasNext(); )
        {
            SearchIndexBase<ID> index = it.next();
            if( !index.needsRebuild() )
            {
                it.remove();
            }
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        SearchIndexBase<ID>[] indexArray =
            indexesToBuild.toArray( (SearchIndexBase<ID>[])new SearchIndexBase[indexesToBuild.size()] );

        writeLock.lock();
        try
        {
            // Checked again under the write lock so two concurrent calls cannot both set the data.
            if( this.dataCache != null )
            {
                throw new IllegalStateException( "SearchDataCache already set." );
            }
            this.dataCache = dataCache;
            // Frozen tag set returned by getTags. Later addTag calls throw.
            tagSet = Collections.unmodifiableSet( new LinkedHashSet<>( tagIndexes.keySet() ) );

            boolean rebuild = true;
            if( baseDir != null )
            {
                File backgroundData = new File( baseDir.toFile(), NEED_REINDEX );
                // A pending reindex replaces all indexes in the background, so the inline build is
                // skipped. That thread takes this engine's write lock only at the swap.
                if( backgroundData.exists() )
                {
                    reIndexAsync();
                    rebuild = false;
                }
            }
            if( indexArray.length == 0 )
            {
                rebuild = false;
            }
            if( rebuild )
            {
                LogManager.getApplicationLogger().info( "Start Indexing: " + getIndexLabel() );
                // Registered before iterating so changes made during the build are queued and then
                // replayed to the hub. The hub is added before the queue is removed, so no change
                // falls between the two.
                QueuedSearchDataCacheChangeListener<ID> queuedListener =
                    new QueuedSearchDataCacheChangeListener<>();
                dataCache.addChangeListener( queuedListener );
                indexingCount = 0;
                for( Iterator<ID> it = dataCache.iterator(); it.hasNext(); )
                {
                    ID id = it.next();
                    // Read by getRunningIndexCount as progress. Entries without values are counted
                    // too.
                    indexingCount++;
                    Map<String, Object> values = dataCache.getCacheEntry( id );
                    // An entry with no values is skipped, not indexed.
                    if( values != null )
                    {
                        for( int i1 = 0; i1 < indexArray.length; i1++ )
                        {
                            SearchIndexBase<ID> fieldIndex = indexArray[i1];
                            fieldIndex.addValue( id, values.get( fieldIndex.getTag() ) );
                        }
                    }
                }
                for( int i1 = 0; i1 < indexArray.length; i1++ )
                {
                    // Saved only after every entry was added.
                    indexArray[i1].saveMetadata();
                }
                // Back to -1 so getRunningIndexCount reports that no build is running.
                indexingCount = -1;
                LogManager.getApplicationLogger().info( "Indexing of " + getIndexLabel() + " finish" );
                // listening needs to be started while the write lock is set
                dataCache.addChangeListener( listenerHub );
                dataCache.removeChangeListener( queuedListener );
                queuedListener.replayTo( listenerHub );
            }
            else
            {
                // all is ready for listening
                dataCache.addChangeListener( listenerHub );
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Start rebuilding the index in a background thread.
     *
     * @return true if a reindex was started
     */
    public boolean reIndexAsync()
    {
        // Same monitor as the check in reIndex, so at most one reindex thread is registered.
        synchronized( rwLock )
        {
            if( !isReindexRunning() )
            {
                // The thread name shows the directory, and reads "Reindex null" for an index
                // without a directory.
                reindexThread = new Thread( "Reindex " + baseDir )
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            reIndex();
                        }
                        catch( Throwable th )
                        {
                            LogManager.getApplicationLogger().error( th );
                        }
                        // Cleared here as well as in reIndex, so a failing reindex still allows
                        // the next one.
                        reindexThread = null;
                    }
                };
                // A daemon thread, so a running reindex does not keep the JVM alive.
                reindexThread.setDaemon( true );
                reindexThread.start();
                return true;
            }
            return false;
        }
    }

    /**
     * Get the count of indexed entries.
     *
     * @return the entries count or -1 when the index build is not running.
     */
    public int getRunningIndexCount()
    {
        IndexSearchEngine<ID> e = reindexEngine;
        // While a reindex runs, progress comes from the engine building the copy.
        return e != null ? e.indexingCount : indexingCount;
    }

    /**
     * Check if a reindex is in progress.
     *
     * @return true when a reindex is in progress
     */
    public boolean isReindexRunning()
    {
        // Set from the start of reIndexAsync or reIndex until the rebuild ends.
        return reindexThread != null;
    }

    /**
     * Rebuild the index.
     *
     * @throws IOException on io error
     */
    public void reIndex() throws IOException
    {
        // A call made while another thread reindexes waits for that thread and returns without
        // rebuilding again. The thread started by reIndexAsync is already registered and proceeds.
        Thread reindexWaitThread;
        synchronized( rwLock )
        {
            reindexWaitThread = reindexThread;
            if( reindexWaitThread == null )
            {
                reindexThread = Thread.currentThread();
            }
            else if( reindexWaitThread == Thread.currentThread() )
            {
                reindexWaitThread = null;
            }
        }
        if( reindexWaitThread != null )
        {
            try
            {
                LogManager.getApplicationLogger().debug( "Waiting on Reindex: " + getIndexLabel() );
                reindexWaitThread.join();
            }
            catch( InterruptedException ex )
            {
                // An interrupted wait returns too, possibly before the other rebuild finished.
                LogManager.getApplicationLogger().debug( ex );
            }
            return;
        }

        LogManager.getApplicationLogger().debug( "Reindex: " + getIndexLabel() );
        try
        {
            Path reIndexDir;
            if( baseDir != null )
            {
                // The copy is built in the sibling directory "<baseDir>_copy", which is emptied
                // first. The marker created in baseDir survives a stop before the swap, so the
                // next setData restarts the rebuild.
                reIndexDir = Paths.get( baseDir.toString() + "_copy" );
                new File( baseDir.toFile(), NEED_REINDEX ).createNewFile();
                IOFunctions.deleteDir( reIndexDir );
            }
            else
            {
                reIndexDir = null;
            }

            // The copy engine runs in reindex mode with the same key, tags and data cache. It
            // builds its indexes while this engine keeps answering searches.
            IndexSearchEngine<ID> reIndexEngine =
                new IndexSearchEngine<>( reIndexDir, reindexKey, idType, true );
            reindexEngine = reIndexEngine;
            for( SearchTag tag : tagIndexes.keySet() )
            {
                reIndexEngine.addTag( tag );
            }
            // setData also registers the copy's listener hub, so changes made during the rebuild
            // reach the copy.
            reIndexEngine.setData( dataCache );
            if( baseDir != null )
            {
                PersistentSearchIndex.flushPendingFileOps();
            }

            // Lock order is the copy's write lock, then this engine's. With both held, the copy
            // stops listening and its indexes take over before this engine's write lock is
            // released.
            reIndexEngine.writeLock.lock();
            try
            {
                writeLock.lock();
                try
                {
                    // From here this engine's hub keeps the new indexes up to date, because they
                    // end up in its own map.
                    reIndexEngine.dataCache.removeChangeListener( reIndexEngine.listenerHub );
                    if( baseDir != null )
                    {
                        PersistentSearchIndex.flushPendingFileOps();
                        // The copy's indexes are pointed at baseDir before the copy directory is
                        // moved there.
                        reIndexEngine.baseDir = baseDir;
                        File newDir = baseDir.toFile();
                        for( SearchIndexBase<ID> index : reIndexEngine.tagIndexes.values() )
                        {
                            PersistentSearchIndex<ID> pIndex = (PersistentSearchIndex<ID>)index;
                            pIndex.setDirectory( newDir );
                        }
                        // Files.move cannot replace a non-empty directory, so the old one is
                        // removed first.
                        IOFunctions.deleteDir( baseDir );
                        Files.move( reIndexDir, baseDir, StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE );
                    }
                    // Refilled in place because listenerHub shares this map.
                    tagIndexes.clear();
                    tagIndexes.putAll( reIndexEngine.tagIndexes );
                }
                finally
                {
                    writeLock.unlock();
                }
            }
            finally
            {
                reIndexEngine.writeLock.unlock();
                // Progress falls back to this engine's own count.
                reindexEngine = null;
            }
        }
        finally
        {
            // Cleared even on failure so a later reindex can start.
            reindexThread = null;
        }
        LogManager.getApplicationLogger().debug( "Reindex finish: " + getIndexLabel() );
    }

    /**
     * Starts the simple search with the given command and returns the result as a collection of
     * identifiers.
     *
     * @param command the command, @see SearchCommand
     * @return an immutable set with the result.
     */
    public Set<ID> simpleSearch( SearchCommand command )
    {
        AndSearchExpression expression = command.getSearchExpression();
        SetContainer<ID> container = new SetContainer<>();

        readLock.lock();
        try
        {
            // Evaluated under the read lock so a reindex cannot swap the indexes midway.
            visitExpression( container, expression );
            container.freeze();
        }
        finally
        {
            readLock.unlock();
        }
        return container.frozen;
    }

    /**
     * Starts the search with the given command and returns the result as a collection of
     * identifiers. The Collection is, in reverse natural order, sorted by priority and then by
     * number of match in the entry.
     *
     * @param command the command, @see SearchCommand
     * @return a non thread save list with the result. If hitAll flag in result is set only a fraction of result may be provided
     */
    public SearchResult<ID> search( SearchCommand command )
    {
        AndSearchExpression expression = command.getSearchExpression();
        Map<String, Integer> priorities = command.getPriorities();
        List<Predicate<ID>> filters = command.getFilters();

        HashIndexStore<ID> store = new HashIndexStore<>( this );
        store.setLimit( command.getResultLimit() );

        SearchID searchID = command.getID();
        // A newer repetition cancels the pending older one by cutting its limit to 0. If the cache
        // already holds a newer repetition, this older one returns an empty result flagged as
        // limit reached. Equal timestamps count as newer.
        if( searchID != null )
        {
            if( searchIdCache == null )
            {
                searchIdCache = new WeakValueMap<>( new ConcurrentHashMap<>() );
            }
            Entry<SearchID, HashIndexStore<ID>> cached = searchIdCache.getEntry( searchID );
            if( cached != null )
            {
                if( cached.getKey().getTimestamp() > searchID.getTimestamp() )
                {
                    return new SearchResult<>( new ArrayList<>(), true ); // is hope that client ignore event
                }
                cached.getValue().setLimit( 0 ); // cancel the pending search
            }
            searchIdCache.put( searchID, store );
        }

        List<IndexResultEntry<ID>> result = new ArrayList<>();

        readLock.lock();
        try
        {
            visitExpression( store, expression );
            store.freeze();
            // Boosting runs only on a non-empty result. Visible boosting comes before freeze2, the
            // other boosting after it.
            if( !store.isEmpty2() )
            {
                applyBoostingExpressions( store, command.getVisibleBoostingExpressions() );
                store.freeze2();
                applyBoostingExpressions( store, command.getBoostingExpressions() );
            }

            for( IndexResultEntry<ID> entry : store.getResults() )
            {
                // Every filter must accept the id, and the first rejection drops the entry.
                if( filters != null )
                {
                    boolean filterResult = true;
                    for( java.util.function.Predicate<ID> filter : filters )
                    {
                        if( !filter.test( entry.getId() ) )
                        {
                            filterResult = false;
                            break;
                        }
                    }
                    if( !filterResult )
                    {
                        continue;
                    }
                }
                result.add( entry );
                // The highest priority among the matched fields, or Integer.MIN_VALUE if none of
                // them has one.
                entry.setPriority( maxPriority( entry.getMatchedFields(), priorities ) );
            }
        }
        finally
        {
            readLock.unlock();
        }
        // Sorted outside the lock through compareResults.
        Collections.sort( result );
        return new SearchResult<>( result, store.isLimitReached() );
    }

    private void applyBoostingExpressions( HashIndexStore<ID> store, @Nullable List<SearchExpression> expressions )
    {
        if( expressions != null )
        {
            for( SearchExpression boostingExpression : expressions )
            {
                // Each boosting expression is its own pending step and is committed before
                // incrementMatchCounts runs.
                store.ensurePending();
                visitExpression( store, boostingExpression );
                store.commitPending();
                store.incrementMatchCounts();
            }
        }
    }

    /**
     * visit the complete search expression.
     *
     * @param containter the container to use
     * @param expression the expression to visit
     */
    private void visitExpression( SnapshotContainer<ID, ?> containter, SearchExpression expression )
    {
        // Every nested expression, even a single condition, is bracketed by adjustCount(true) and
        // adjustCount(false).
        containter.adjustCount( true );
        switch( expression.getType() )
        {
            case And:
                visitAndExpression( containter, (AndSearchExpression)expression );
                break;
            case Or:
                visitOrExpression( containter, (OrSearchExpression)expression );
                break;
            case Condition:
                visitCondition( containter, (SearchCondition)expression );
                break;
        }
        containter.adjustCount( false );
    }

    /**
     * Generate the result for an And expression.
     *
     * @param container the container to collect the result
     * @param expression the And expression to resolve
     */
    private void visitAndExpression( SnapshotContainer<ID, ?> container,
                                     AndSearchExpression expression )
    {
        int count = expression.size();
        for( int i = 0; i < count; i++ )
        {
            SearchExpression command = expression.get( i );
            // Tracking is on only for the last operand and off again after the loop.
            container.setTracking( i == count - 1 );
            // Each operand is a pending step that is committed before the next one starts.
            container.ensurePending();
            visitExpression( container, command );
            container.commitPending();
        }
        container.setTracking( false );
    }

    /**
     * Generate the result for an Or expression.
     *
     * @param container the container to collect the result
     * @param expression the Or expression to resolve
     */
    private void visitOrExpression( SnapshotContainer<ID, ?> container,
                                    OrSearchExpression expression )
    {
        for( SearchExpression command : expression )
        {
            // A condition is applied straight to the container. A nested And or Or is evaluated in
            // a copy and merged back.
            if( command.getType() == SearchExpression.Type.Condition )
            {
                visitCondition( container, (SearchCondition)command );
            }
            else
            {
                SnapshotContainer<ID, ?> nestedContainer = container.copy();
                visitExpression( nestedContainer, command );
                container.mergeFrom( (SnapshotContainer)nestedContainer );
            }
        }
    }

    /**
     * Generate the result for an condition expression.
     *
     * @param container the container to collect the result
     * @param condition the condition to resolve
     */
    private void visitCondition( SnapshotContainer<ID, ?> container, SearchCondition condition )
    {
        applyCondition( new ConditionApplier<ID>()
        {
            @Override
            void applyToTag( @Nonnull SearchIndexBase<ID> index )
            {
                index.applyContainer( container );
            }

            @SuppressWarnings("unchecked")
            @Override
            void applyToValue( @Nonnull SearchIndexBase<ID> index, @Nonnull Object value,
                               SearchTermOperator term )
            {
                index.search( value, term, (SnapshotContainer<ID, Object>)container );
            }

        }, condition );
    }

    private void applyCondition( ConditionApplier<ID> applier, SearchCondition condition )
    {
        String fieldName = condition.getLeftOperand();
        Object fieldValue = condition.getRightOperand();
        SearchTermOperator operator = condition.getOperator();

        // lower the values
        Object normalizedValue;
        // Text values are trimmed, lower-cased and cut. BETWEEN normalizes both bounds and falls
        // back to the raw array if either is not a String.
        switch( operator )
        {
            case BETWEEN:
            {
                Object[] array = (Object[])fieldValue;
                String string1 = normalizeTerm( array[0] );
                String string2 = normalizeTerm( array[1] );
                if( string1 == null || string2 == null )
                {
                    normalizedValue = null;
                }
                else
                {
                    normalizedValue = new Object[] {string1, string2};
                }
                break;
            }
            default:
                normalizedValue = normalizeTerm( fieldValue );
        }

        // Without a field name the term is searched in every tag marked for text search.
        if( fieldName == null )
        {
            if( "".equals( normalizedValue ) )
            {
                // text search with "" is not allowed because the index would have to do:
                // query.startsWith("") -> this is all values :-(
                throw new IllegalArgumentException( "Empty left and right operant in search condition" );
            }

            for( Entry<SearchTag, SearchIndexBase<ID>> entry : tagIndexes.entrySet() )
            {
                SearchTag tag = entry.getKey();
                if( tag.isIncludeInTextSearch() )
                {
                    Object effectiveValue = selectTermValue( tag, operator, fieldValue,
                                                             normalizedValue );
                    applier.applyToValue( entry.getValue(), effectiveValue, operator );
                }
            }
        }
        else
        {
            SearchTag tag = tagsByName.get( fieldName );
            // An unknown field name adds nothing to the result.
            if( tag != null )
            {
                SearchIndexBase<ID> index = tagIndexes.get( tag );
                Object effectiveValue = selectTermValue( tag, operator, fieldValue, normalizedValue );
                // An empty value on a named field applies to the whole tag index rather than to
                // one value.
                if( "".equals( effectiveValue ) )
                {
                    applier.applyToTag( index );
                }
                else
                {
                    applier.applyToValue( index, effectiveValue, operator );
                }
            }
        }
    }

    /**
     * Only an exact String is normalized, and any other type yields null. Example: a 120-character
     * term keeps its first 100 characters, lower-cased.
     */
    private static String normalizeTerm( Object fieldValue )
    {
        if( fieldValue.getClass() == String.class )
        {
            String termKey = ((String)fieldValue).trim().toLowerCase();
            if( termKey.length() > MAX_TOKEN_SIZE )
            {
                termKey = termKey.substring( 0, MAX_TOKEN_SIZE );
            }
            return termKey;
        }
        return null;
    }

    @Nonnull
    private static Object selectTermValue( @Nonnull SearchTag tag, SearchTermOperator operator,
                                           @Nonnull Object fieldValue, @Nullable Object normalizedValue )
    {
        // Non-String values such as numbers are passed on unchanged.
        if( normalizedValue == null )
        {
            // we do not have a term value
            return fieldValue;
        }

        // key should not be case insensitive else for example a Long key may not found...
        switch( tag.getDataType() )
        {
            // ID tags, and the key of a StringMap with KeyEquals, keep the original value and
            // case.
            case ID:
                return fieldValue;
            case StringMap:
                if( operator == SearchTermOperator.KeyEquals )
                {
                    return fieldValue;
                }
                return normalizedValue;
            default:
                return normalizedValue;
        }
    }

    private int maxPriority( Set<String> entityNames, Map<String, Integer> priorities )
    {
        // Stays Integer.MIN_VALUE when no matched field has a priority, so such entries sort after
        // others with an equal match count.
        int maxPriority = Integer.MIN_VALUE;
        for( String name : entityNames )
        {
            Integer p = priorities.get( name );
            if( p != null )
            {
                maxPriority = Math.max( maxPriority, p.intValue() );
            }
        }
        return maxPriority;
    }

    /**
     * @param tag the tag
     * @return the smallest entry in the Tags index.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getMinToken( @Nonnull SearchTag tag )
    {
        SearchIndexBase<ID> index = tagIndexes.get( tag );
        return (T)index.first();
    }

    /**
     * @param tag the tag
     * @return the highest entry in the Tags index.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getMaxToken( @Nonnull SearchTag tag )
    {
        SearchIndexBase<ID> index = tagIndexes.get( tag );
        return (T)index.last();
    }

    /**
     * Create an iterator over all token.
     *
     * @param tag the index to use
     * @param asc true to use the natural order of the tokens
     * @return the iterator. Use hasNext() and next() to iterate over all entries
     */
    @Nonnull
    public <T> Iterator<T> createValuesIterator( @Nonnull SearchTag tag, boolean asc )
    {
        SearchIndexBase<ID> index = tagIndexes.get( tag );
        // The second flag is true for tokens here and false in createIdsIterator for ids. Null
        // means no prefix filter.
        return (Iterator<T>)index.iterate( asc, true, null );
    }

    /**
     * Create an iterator over all keys in a SearchTag
     *
     * @param tag the index to use
     * @param asc true to use the natural order
     * @return the iterator. Use hasNext() and next() to iterate over all entries
     */
    @Nonnull
    public Iterator<ID> createIdsIterator( @Nonnull SearchTag tag, boolean asc )
    {
        SearchIndexBase<ID> index = tagIndexes.get( tag );
        return (Iterator<ID>)index.iterate( asc, false, null );
    }

    /**
     * get an count for the a SearchIndex
     *
     * @param tag the index to use
     * @return the number of values for this tag
     */
    public int getIndexCount( @Nonnull SearchTag tag )
    {
        SearchIndexBase<ID> index = tagIndexes.get( tag );
        int count = 0;
        // Walks the whole index, so the cost grows with its size.
        Iterator<ID> iterator = (Iterator<ID>)index.iterate( true, true, null );
        while( iterator.hasNext() )
        {
            iterator.next();
            count++;
        }
        return count;
    }

    /**
     * Create an iterator over all values in a SearchTag
     *
     * @param <T> Type of the value that startsWith. It has to match the data type of the index.
     * @param tag the index to use
     * @param startsWith filter for the natural values. Only values starting with this value are delivered.
     *            Null and empty string equals to all values.
     * @return the iterator. Use hasNext() and next() to iterate over all entries
     */
    @SuppressWarnings("unchecked")
    public <T> Iterator<T> createDisplayValuesIterator( @Nonnull SearchTag tag, Comparable<T> startsWith )
    {
        SearchIndexBase<ID> index = tagIndexes.get( tag );
        switch( index.getDataType() )
        {
            case StringMap:
            case IntegerMap:
            {
                // Map tags filter the labels of their map data by a case-insensitive prefix, so
                // startsWith must be a String here.
                String lowerCase = ((String)startsWith).toLowerCase();
                return (Iterator<T>)tag.getMapData().values().stream().filter( s -> s.toLowerCase().startsWith( lowerCase ) ).iterator();
            }
            case Integer:
            {
                try
                {
                    // A String prefix is turned into a number. Empty means all values, "12"
                    // becomes 12, and text that is not a number yields an empty iterator.
                    if( startsWith != null && startsWith.getClass() == String.class )
                    {
                        if( StringFunctions.isEmpty( (String)startsWith ) )
                        {
                            startsWith = null;
                        }
                        else
                        {
                            startsWith = (Comparable<T>)Integer.valueOf( (String)startsWith );
                        }
                    }
                }
                catch( NumberFormatException ex )
                {
                    /* Value is not an Integer, so it cannot exists in the index */
                    return Collections.emptyIterator();
                }
                break;
            }
            case Long:
            {
                try
                {
                    if( startsWith != null && startsWith.getClass() == String.class )
                    {
                        if( StringFunctions.isEmpty( (String)startsWith ) )
                        {
                            startsWith = null;
                        }
                        else
                        {
                            startsWith = (Comparable<T>)Long.valueOf( (String)startsWith );
                        }
                    }
                }
                catch( NumberFormatException ex )
                {
                    /* Value is not an Long, so it cannot exists in the index */
                    return Collections.emptyIterator();
                }
                break;
            }
            default:
                break;
        }
        return (Iterator<T>)index.iterate( true, true, startsWith );
    }

    /**
     * Add a SearchResultListener.
     *
     * @param listener the listener
     */
    public void addSearchResultListener( SearchResultListener<ID> listener )
    {
        // The engine is set before registering and cleared after removing, the reverse order used
        // in removeSearchResultListener.
        listener.setEngine( this );
        registerListenerExpressions( listener, true, listener.getCommand().getSearchExpression() );
        listenerHub.addListener( listener );
    }

    /**
     * Remove a SearchResultListener.
     *
     * @param listener the listener
     */
    public void removeSearchResultListener( SearchResultListener<ID> listener )
    {
        registerListenerExpressions( listener, false, listener.getCommand().getSearchExpression() );
        listenerHub.removeListener( listener );
        listener.setEngine( null );
    }

    /**
     * Set all listeners
     *
     * @param listener the listener to add/remove
     * @param add true to set the listener, false to remove it
     * @param expressions the expressions that listens on the tags
     */
    private void registerListenerExpressions( SearchResultListener<ID> listener, boolean add,
                                              ArrayList<SearchExpression> expressions )
    {
        // And and Or expressions are lists and are walked recursively. Conditions go through
        // applyCondition, so listeners bind to the same tags and values a search would use.
        for( SearchExpression expression : expressions )
        {
            switch( expression.getType() )
            {
                case And:
                case Or:
                    registerListenerExpressions( listener, add, (ArrayList<SearchExpression>)expression );
                    break;
                case Condition:
                    applyCondition( new ConditionApplier<ID>()
                    {
                        @Override
                        void applyToTag( @Nonnull SearchIndexBase<ID> index )
                        {
                            index.addListener( listener, add );
                        }

                        @Override
                        void applyToValue( @Nonnull SearchIndexBase<ID> index, @Nonnull Object value,
                                           SearchTermOperator operator )
                        {
                            index.updateListener( value, operator, listener, add );
                        }
                    }, (SearchCondition)expression );
                    break;
            }
        }
    }

    /**
     * Callbacks for applyCondition: the whole tag when the value is empty, otherwise one value
     * with its operator.
     */
    abstract static class ConditionApplier<ID>
    {

        /**
         * Apply to whole tag
         *
         * @param index the index of the tag
         */
        abstract void applyToTag( @Nonnull SearchIndexBase<ID> index );

        /**
         * Apply a value in a tag
         *
         * @param index the index of the tag
         * @param value the value of the condition
         * @param operator the operator of the condition
         */
        abstract void applyToValue( @Nonnull SearchIndexBase<ID> index, @Nonnull Object value,
                                    SearchTermOperator operator );
    }
}
