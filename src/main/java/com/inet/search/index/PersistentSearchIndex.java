/*
 * Keeps one tag's values in a tree of SortedValueNode objects, held in memory and also written to
 * numbered ".idx" files under a per-tag folder, or kept only in memory when no directory is given.
 * The root node is always number 0 and stays in activeNode, while deeper nodes are fetched by
 * number through getNode. storeNode, removeNode and saveMetadata do not touch disk at once: they
 * queue a PendingFileOp in one static map keyed by file path, and that op runs when the map's
 * timeout listener fires, on shutdown, or when maintenance mode shuts down. The constructor marks
 * the index invalid, so the engine rebuilds it, when index.data is missing, unreadable or
 * describes another format or type. Each insert or remove through the root also marks dirty the
 * listeners for that exact value and the listeners whose operator and value match it.
 */
package com.inet.search.index;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 
 * Persistent search index using disk storage. The index is a disk-based B+tree index sorted by value. See {@link SortedValueNode} in
 * subclasses for details.
 *
 */
class PersistentSearchIndex<ID> extends SearchIndexBase<ID> {

    //@formatter:off
    ////////////////////////////////////////////////////////////////////////
    //########## Folder structure of a single search index. All search indices share the root folder ######
    //
    //ROOT
    //   + tag1                                   <= This is the tag-folder for persistent store without full path
    //   |
    //   |    + index.data                        <= The metadata of the index: format version, data types and file counter
    //   |
    //   |    + 0.idx                             <= 'Root' node of the index, may also contain all the data/values
    //   |
    //   |    + 1.idx                             <= optionally more node files
    //   |
    //   | ...
    //   |  
    //   + tag2
    //-------------------------------------------------------------------
    //@formatter:on

    private final static String FILENAME = "index.data";

    /**
     * Compared with the stored "version" property when the index is opened; any other stored value
     * makes the index invalid and forces a rebuild.
     */
    private final static String FORMAT_VERSION = "2";

    /**
     * The name of the property that maps to the format version.
     */
    private final static String VERSION = "version";

    /**
     * Stored as getDataType().toString(); a mismatch on reopen invalidates the index.
     */
    private final static String DATATYPE = "datatype";

    /**
     * Stored as the simple class name of the engine's id type, e.g. an index written with Long ids
     * is not reused by an engine using String ids.
     */
    private final static String ID_DATATYPE = "iddatatype";

    /**
     * Stores the highest node file number handed out so far, so reopened indices keep numbering
     * new node files past the existing ones.
     */
    private final static String FILECOUNTER = "filecounter";

    /**
     * First byte of a node file; loadNode treats LEAF as a SortedArrayIndex and any other byte as
     * a BranchNode.
     */
    private final static char BRANCH = 'B';

    private final static char LEAF = 'L';

    /**
     * One codec shared by every index for reading and writing node files.
     */
    private final static Bon bonCodec = new Bon();

    /**
     * Static and shared by all indices of the process; keys are the full file paths built by
     * toKey.
     */
    private final static MemoryStoreMap<String, PendingFileOp> pendingFileOps = new MemoryStoreMap<>();

    static {
        pendingFileOps.setTimeout(10, true);
        // When a queued op times out in the map it is executed here; an IOException is only
        // logged, so the op is not retried.
        pendingFileOps.addTimeoutListener(new CacheTimeoutListener() {

            public void flush(String filename, PendingFileOp op) {
                try {
                    op.execute();
                } catch (IOException e) {
                    LogManager.getConfigLogger().error(e);
                }
            }

            @Override
            public void timeout(Object key, Object data) {
                flush((String)key, (PendingFileOp)data);
            }
        });

        // Runs every queued op at shutdown so writes still waiting for their timeout are not lost.
        ShutdownManager.add(new ShutdownFinalizer() {

            @Override
            public void onShutdown() {
                flushPendingFileOps();
            };
        });

        // Also flushes when maintenance mode shuts down, so files on disk are up to date before
        // maintenance work on them.
        MaintenanceMode.addListener(new MaintenanceModeListener() {

            @Override
            public void shutdown() {
                flushPendingFileOps();
            }
        });
    }

    /**
     * Java type of stored values (Integer, String or Long), passed to node constructors so they
     * can decode loaded values.
     */
    private final Class<?> dataClass;

    private final IndexSearchEngine<ID> engine;

    /**
     * Node cache by file number. With a directory it is a MemoryStoreMap with a timeout, so idle
     * nodes drop out and are read back by getNode; without one a HashMap keeps every node.
     */
    private final Map<Integer, SortedValueNode> nodes;

    /**
     * Last node file number given out; 0 is reserved for the root and applyPending increments
     * before use, so split nodes start at 1.
     */
    private AtomicInteger fileCounter = new AtomicInteger();

    private File directory;

    private SortedValueNode activeNode;

    /**
     * Turns true only in saveMetadata or when matching metadata is loaded; needsRebuild returns
     * its negation.
     */
    private boolean valid;

    /**
     * Listeners for Equals and KeyEquals conditions, keyed by the exact value; created lazily in
     * updateListener.
     */
    private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> valueListeners;

    /**
     * Listeners for all other operators, keyed by value plus operator; every key is tested against
     * each changed value.
     */
    private ConcurrentHashMap<ListenerKey, List<SearchResultListener<ID>>> predicateListeners;

    /**
     * The data class is resolved first because loadNode needs it to read the root; with a null
     * directory the index is memory-only and starts empty and invalid.
     */
    PersistentSearchIndex( IndexSearchEngine<ID> engine, File directory, SearchTag tag ) throws IOException
    {
        super( tag );
        this.dataClass = resolveDataClass();
        this.engine = engine;

        if( directory != null )
        {
            setDirectory( directory );
            Files.createDirectories( this.directory.toPath() );

            MemoryStoreMap<Integer, SortedValueNode> nodes = new MemoryStoreMap<>();
            nodes.setTimeout( 15 * 60, true );
            this.nodes = nodes;

            // Any failure here, including a missing index.data, is treated as an invalid index
            // rather than an error.
            try( FileInputStream in = new FileInputStream( new File( this.directory, FILENAME ) ) )
            {
                Properties p = new Json().fromJson( in, Properties.class );
                valid = FORMAT_VERSION.equals( p.getProperty( VERSION ) ) //
                    && Objects.equals( p.getProperty( DATATYPE ), getDataType().toString() ) //
                    && Objects.equals( p.getProperty( ID_DATATYPE ), engine.getIdType().getSimpleName() );
                if( valid )
                {
                    int fc = Integer.parseInt( p.getProperty( FILECOUNTER ) );
                    fileCounter.set( fc );
                    // The root is only read when the metadata matched; loadNode returns null if
                    // 0.idx is missing or unreadable.
                    activeNode = loadNode( Integer.valueOf( 0 ) );
                }
            }
            catch( Throwable ex )
            {
                // Invalid index
                valid = false;
            }
            // Reached when the metadata did not match or the root could not be loaded; an empty
            // leaf root is queued for writing as 0.idx, the counter is reset, and valid stays
            // false so the engine rebuilds.
            if( activeNode == null )
            {
                // Index data is missing or corrupt, start with an empty index
                valid = false;
                fileCounter.set( 0 );
                activeNode = new SortedArrayIndex();
                storeNode( Integer.valueOf( 0 ), activeNode );
            }
        }
        else
        {
            this.nodes = new HashMap<>();
            activeNode = new SortedArrayIndex();
            valid = false;
        }
    }

    /**
     * Each tag gets its own subfolder named after the tag under the shared root folder.
     */
    void setDirectory( File directory )
    {
        this.directory = new File( directory, getTag().toString() );
    }

    @Override
    boolean needsRebuild()
    {
        return !valid;
    }

    /**
     * Load node from file system
     * 
     * @param index the number of the node file
     * @return the node, or null if the file does not exist or can't be read
     */
    @Nullable
    private SortedValueNode loadNode( Integer index )
    {
        // Node number n lives in "n.idx"; the first byte read below selects the node type.
        File f = new File( directory, index + ".idx" );
        if( f.exists() )
        {
            try( InputStream in = new FastBufferedInputStream( new FileInputStream( f ), 16 * 1024 ) )
            {
                int mode = in.read();
                if( mode == LEAF )
                {
                    return new SortedArrayIndex( bonCodec, in, engine.getIdType(), dataClass );
                }
                return new BranchNode( this, bonCodec, in, dataClass );
            }
            catch( Throwable e )
            {
                // Read errors are logged and null is returned, which makes getNode fall back to an
                // empty node and a reindex.
                LogManager.getConfigLogger().error( e );
            }
        }
        return null;
    }

    /**
     * Caches the node and queues its write. The op keeps the node reference and serializes it only
     * when it runs, so changes made to the node until then are written too.
     */
    void storeNode( final Integer fileCounter, final SortedValueNode node )
    {
        nodes.put( fileCounter, node );// ensure node is in memory before async write
        if( directory == null )
        {
            return; // disk storage disabled
        }
        final String path = toKey( fileCounter + ".idx" );
        PendingFileOp op = new PendingFileOp()
        {
            @Override
            void execute() throws IOException
            {
                try( OutputStream out = new FastBufferedOutputStream( new FileOutputStream( path ), 16 * 1024 ) )
                {
                    // Exactly SortedArrayIndex is written as LEAF and everything else as BRANCH,
                    // matching how loadNode reads the byte back.
                    out.write( (node.getClass() == SortedArrayIndex.class) ? LEAF : BRANCH );
                    node.save( bonCodec, out );
                }
            }
        };
        pendingFileOps.put( path, op );
    }

    /**
     * The node leaves the cache at once, while the file deletion is queued like a write; the
     * result of delete is ignored.
     */
    void removeNode( Integer fileCounter )
    {
        nodes.remove( fileCounter );
        if( directory == null )
        {
            return; // disk storage disabled
        }
        final String path = toKey( fileCounter + ".idx" );
        PendingFileOp op = new PendingFileOp()
        {
            @Override
            void execute()
            {
                new File( path ).delete();
            }
        };
        pendingFileOps.put( path, op );
    }

    /**
     * Looks in the cache, then on disk, and finally uses an empty leaf and asks the engine for an
     * asynchronous reindex. The result is cached, so while it stays there later lookups of the
     * same number get it without another reindex request.
     */
    @Nonnull
    SortedValueNode getNode( Integer fileCounter )
    {
        SortedValueNode node = nodes.get( fileCounter );
        if( node == null )
        {
            if( directory != null )
            {
                node = loadNode( fileCounter );
            }
            if( node == null )
            {
                engine.reIndexAsync();
                node = new SortedArrayIndex();
            }
            nodes.put( fileCounter, node );
        }
        return node;
    }

    /**
     * Gives the two halves of a split the next two file numbers, added node first: with the
     * counter at 4, addedId becomes 5 and removedId 6. The node references are cleared so only the
     * numbers remain for the caller.
     */
    void applyPending( PendingUpdate pending )
    {
        if( pending.addedNode != null )
        {
            pending.addedId = Integer.valueOf( fileCounter.incrementAndGet() );
            storeNode( pending.addedId, pending.addedNode );
            pending.addedNode = null;
        }
        if( pending.removedNode != null )
        {
            pending.removedId = Integer.valueOf( fileCounter.incrementAndGet() );
            storeNode( pending.removedId, pending.removedNode );
            pending.removedNode = null;
        }
        // Metadata is written only for a valid index, because saveMetadata sets valid to true and
        // would otherwise mark an index under rebuild as finished.
        if( valid )
        {
            saveMetadata();
        }
    }

    /**
     * Converts the query value to the stored type and lets the root add matching ids to the
     * container. A value that can't be parsed, e.g. "abc" for an Integer tag, is logged at debug
     * level and matches nothing.
     */
    @Override
    void search( @Nonnull Object data, SearchCondition.SearchTermOperator op, SnapshotContainer<ID, ?> set )
    {
        String valueAsString;
        Object value;
        try
        {
            switch( op )
            {
                // For BETWEEN the data is an array whose first two elements are the bounds, each
                // converted; no string form is passed.
                case BETWEEN:
                {
                    Object[] values = (Object[])data;
                    valueAsString = null;
                    value = new Object[]{convertValue( values[0] ), convertValue( values[1] )};
                    break;
                }
                // Each element of the collection is matched with KeyEquals into the same
                // container, and the method returns without a final match.
                case IN:
                {
                    valueAsString = null;
                    String tag = getTag();
                    for( Object val : (Collection<?>)data )
                    {
                        value = convertValue( val );
                        activeNode.matches( value, SearchCondition.SearchTermOperator.KeyEquals, set, tag, valueAsString );
                    }
                    return;
                }
                case KeyEquals:
                {
                    valueAsString = String.valueOf( data );
                    value = convertValue( data );
                    break;
                }
                default:
                {
                    valueAsString = String.valueOf( data );
                    switch( getDataType() )
                    {
                        // For map tags the query text is first matched in the token index built
                        // from the map's texts, which yields map keys; each key is then looked up
                        // with Equals in this index.
                        case IntegerMap:
                        case StringMap:
                        {
                            SetContainer<ID> sub = new SetContainer<>();
                            SortedValueNode arrayIndex = buildTokenIndex();
                            arrayIndex.matches( data, op, sub, getTag(), valueAsString );
                            // now query the real data for each id
                            sub.freeze();
                            for( Object val : sub.frozen )
                            {
                                activeNode.matches( val, SearchCondition.SearchTermOperator.Equals, set, getTag(), valueAsString );
                            }
                            return;
                        }
                        default:
                            value = convertValue( data );
                            break;
                    }
                    break;
                }
            }
        }
        catch( NumberFormatException ex )
        {
            LogManager.getApplicationLogger().debug( ex );
            return;
        }
        activeNode.matches( value, op, set, getTag(), valueAsString );
    }

    private Object convertValue( @Nonnull Object data ) throws NumberFormatException, IllegalStateException
    {
        switch( getDataType() )
        {
            case IntegerMap:
            case Integer:
            {
                // Integers pass through and anything else is parsed from its string form: "42"
                // gives 42, while 4.5 fails as "4.5" with a NumberFormatException.
                return (data.getClass() == Integer.class) ? (Integer)data : Integer.valueOf( String.valueOf( data ) );
            }
            case ID:
            case StringMap:
            case String:
                return String.valueOf( data );
            case Long:
                return (data.getClass() == Long.class) ? (Long)data : Long.valueOf( String.valueOf( data ) );
            default:
                throw new IllegalStateException( "Unknown data type: " + getDataType() );
        }
    }

    /**
     * Uses the same type mapping as convertValue, so loaded and queried values have the same
     * class.
     */
    private Class<?> resolveDataClass()
    {
        switch( getDataType() )
        {
            case IntegerMap:
            case Integer:
                return Integer.class;
            case ID:
            case StringMap:
            case String:
                return String.class;
            case Long:
                return Long.class;
            default:
                throw new IllegalStateException( "Unknown data type: " + getDataType() );
        }
    }

    @Override
    void applyContainer( SnapshotContainer<ID, ?> set )
    {
        activeNode.matchesIndex( set, getTag() );
    }

    /**
     * Inserts a new value into the root node. If the root node grows too large it is split and replaced by a branch node.
     *
     * @param id the id of the entry
     * @param value the value to insert
     */
    @Override
    void insert( ID id, @Nonnull Comparable<?> value )
    {
        // Storing and notifying happen only when the root reports a change.
        if( activeNode.insert( id, value ) )
        {
            //The root node decides if we need to split the index into sub nodes.
            final int limit = 511;
            if( activeNode.size() > limit )
            {
                PendingUpdate pending = activeNode.split();
                applyPending( pending );
                activeNode = new BranchNode( this, pending.addedId, pending.extra, pending.removedId );
            }
            // The root is queued for writing as 0.idx after every change, whether it was split or
            // not.
            storeNode( Integer.valueOf( 0 ), activeNode ); // root is always 0
            notifyListeners( value );
        }
    }

    /**
     * Deletes a value from the root node. If the value was removed, the root node is stored and the listeners are notified.
     *
     * @param id the id of the entry
     * @param value the value to remove
     */
    @Override
    void remove( ID id, @Nonnull Comparable<?> value )
    {
        if( activeNode.remove( id, value ) )
        {
            storeNode( Integer.valueOf( 0 ), activeNode ); // root is always 0
            notifyListeners( value );
        }
    }

    /**
     * Marks the index as valid and saves the meta data of this index in the form of a small properties file in the index folder.
     */
    @Override
    void saveMetadata()
    {
        // Set before the directory check, so a memory-only index also becomes valid.
        valid = true;
        if( directory == null )
        {
            return; // disk storage disabled
        }
        // The properties are built when the op runs, so the file counter written is the one
        // current at flush time, not at queue time.
        final String path = toKey( FILENAME );
        PendingFileOp op = new PendingFileOp()
        {
            @Override
            void execute() throws IOException
            {
                FastByteArrayOutputStream out = new FastByteArrayOutputStream();

                Properties p = new Properties();
                p.setProperty( VERSION, FORMAT_VERSION );
                p.setProperty( DATATYPE, getDataType().toString() );
                p.setProperty( ID_DATATYPE, engine.getIdType().getSimpleName() );
                p.setProperty( FILECOUNTER, String.valueOf( fileCounter.get() ) );
                new Json().toJson( p, out );

                byte[] data = out.toByteArray();

                File f = new File( path );
                // Ensure folder exists
                f.getParentFile().mkdirs();
                try( OutputStream buffered = new FileOutputStream( f ) )
                {
                    buffered.write( data );
                }
            }
        };
        pendingFileOps.put( path, op );
    }

    private abstract static class PendingFileOp
    {
        /**
         * Executes the file operations
         */
        abstract void execute() throws IOException;
    }

    /**
     * The full path serves both as the file to write and as the key in pendingFileOps, so each
     * file has one map entry.
     */
    private String toKey( String name )
    {
        return directory.getPath() + File.separatorChar + name;
    }

    /**
     * Takes the first value of an ascending walk from no start value; null when the index is
     * empty.
     */
    @Override
    Object first()
    {
        Iterator<Object> it = activeNode.iterator( true, true, null );
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Same as first but walking in descending order, giving the largest value or null.
     */
    @Override
    Object last()
    {
        Iterator<Object> it = activeNode.iterator( false, true, null );
        return it.hasNext() ? it.next() : null;
    }

    @Override
    Iterator<Object> iterate( boolean ascending, boolean forward, Comparable<?> value )
    {
        return activeNode.iterator( ascending, forward, value );
    }

    /**
     * Executes and removes all pending file operations.
     */
    static void flushPendingFileOps()
    {
        // Each entry is removed before its op runs, so a failing op is logged once and not
        // retried; null ops are skipped.
        Iterator<Map.Entry<String, PendingFileOp>> it = pendingFileOps.entrySet().iterator();
        while( it.hasNext() )
        {
            PendingFileOp op = it.next().getValue();
            it.remove();
            try
            {
                if( op != null )
                {
                    op.execute();
                }
            }
            catch( IOException e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Marks dirty the listeners registered for exactly this value, then tests every predicate key.
     * For example inserting 7 marks dirty the listeners of a key with GT and 5, since 7 compared
     * to 5 is greater.
     */
    private void notifyListeners( @Nonnull Comparable<?> value )
    {
        if( valueListeners != null )
        {
            List<SearchResultListener<ID>> listeners = valueListeners.get( value );
            if( listeners != null )
            {
                for( SearchResultListener<ID> l : listeners )
                {
                    l.markDirty();
                }
            }
        }
        if( predicateListeners != null )
        {
            predicateListeners.forEach( ( predicate, listeners ) -> {
                if( predicate.matches( value ) )
                {
                    for( SearchResultListener<ID> l : listeners )
                    {
                        l.markDirty();
                    }
                }
            } );
        }
    }

    /**
     * Equals and KeyEquals go to the value map, everything else to the predicate map, so
     * ListenerKey never sees an equality operator. Both branches lock the index so lazy map
     * creation and get-or-create of a list are not interleaved.
     */
    @Override
    void updateListener( Object value, SearchCondition.SearchTermOperator o, SearchResultListener<ID> listener, boolean add )
    {
        switch( o )
        {
            case KeyEquals:
            case Equals:
                synchronized( this )
                {
                    if( valueListeners == null )
                    {
                        valueListeners = new ConcurrentHashMap<>();
                    }
                    List<SearchResultListener<ID>> listeners = valueListeners.get( value );
                    if( listeners == null )
                    {
                        listeners = new CopyOnWriteArrayList<>();
                        valueListeners.put( (Comparable<?>)value, listeners );
                    }
                    if( add )
                    {
                        listeners.add( listener );
                    }
                    else
                    {
                        listeners.remove( listener );
                        // Emptied lists are dropped so notifyListeners does not keep looking up
                        // values nobody listens to.
                        if( listeners.size() == 0 )
                        {
                            valueListeners.remove( value );
                        }
                    }
                    break;
                }
            default:
                synchronized( this )
                {
                    if( predicateListeners == null )
                    {
                        predicateListeners = new ConcurrentHashMap<>();
                    }

                    ListenerKey key = new ListenerKey( value, o );
                    List<SearchResultListener<ID>> listeners = predicateListeners.get( key );
                    if( listeners == null )
                    {
                        listeners = new CopyOnWriteArrayList<>();
                        predicateListeners.put( key, listeners );
                    }
                    if( add )
                    {
                        listeners.add( listener );
                    }
                    else
                    {
                        listeners.remove( listener );
                        if( listeners.size() == 0 )
                        {
                            predicateListeners.remove( key );
                        }
                    }
                    break;
                }
        }
    }
}
