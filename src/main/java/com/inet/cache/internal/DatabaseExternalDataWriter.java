package com.inet.cache.internal;

import com.inet.cache.ConnectionFactory;
import com.inet.cache.shutdown.ShutdownFinalizer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Writes the values that an {@link ExternalDataMap} swaps out into a database table. The table is created if it does
 * not exist. Its rows are keyed by the host, the writer and the entry. The rows of a writer are deleted on shutdown,
 * the rows that an earlier run on this host left behind are deleted when the table is used first.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
class DatabaseExternalDataWriter<K, V> implements ShutdownFinalizer {

    /**
     * Ids start at 1 and are unique within this JVM. Together with HOST_ID they tell apart the
     * rows of writers that share a table.
     */
    private static final AtomicInteger writerCounter = new AtomicInteger();

    /**
     * Tables already cleaned in this JVM. Only the first writer on a table deletes this host's
     * rows, so rows of writers already running are never deleted.
     */
    private static final Set<String> knownTables = ConcurrentHashMap.newKeySet();

    @Nonnull
    private final ConnectionFactory connectionFactory;

    @Nonnull
    private final String tablename;

    private final int writerId = writerCounter.incrementAndGet();

    /**
     * Row ids within this writer, starting at 1.
     */
    private final AtomicInteger entryIds = new AtomicInteger();

    /**
     * Volatile so that a shutdown on one thread stops saves and loads on other threads.
     */
    private volatile boolean closed;

    /**
     * Creates a writer for the given table.
     *
     * @param connectionFactory hands out the connections to the database
     * @param tablename the name of the table
     * @throws SQLException if the table can not be created or cleaned
     */
    DatabaseExternalDataWriter( @Nonnull ConnectionFactory connectionFactory, @Nonnull String tablename ) throws SQLException {
        this.connectionFactory = connectionFactory;
        this.tablename = tablename;
        try( Connection con = connectionFactory.getConnection() ) {
            // A table created here is still cleaned below, which then deletes nothing.
            if( !tableExists( con ) ) {
                try( Statement stmt = con.createStatement() ) {
                    // The table name goes into the SQL text as is, so it must be a valid
                    // identifier for the database.
                    stmt.executeUpdate( "CREATE TABLE " + tablename + " (HOSTID INTEGER NOT NULL, WRITERID INTEGER NOT NULL, "
                                        + "ENTRYID INTEGER NOT NULL, DATA " + binaryType( con ) + ", PRIMARY KEY (HOSTID, WRITERID, ENTRYID))" );
                }
            }
            if( knownTables.add( tablename ) ) {
                try( PreparedStatement stmt = con.prepareStatement( "DELETE FROM " + tablename + " WHERE HOSTID=?" ) ) {
                    stmt.setInt( 1, DatabaseExternalDataWriterFactory.HOST_ID );
                    stmt.executeUpdate();
                }
            }
        }
    }

    private boolean tableExists( Connection con ) {
        try( Statement stmt = con.createStatement() ) {
            // WHERE 1=0 returns no rows, so the query only checks that the table and column exist.
            // Any SQLException counts as a missing table.
            stmt.executeQuery( "SELECT HOSTID FROM " + tablename + " WHERE 1=0" ).close();
            return true;
        } catch( SQLException e ) {
            return false;
        }
    }

    /**
     * Finds the name of the binary column type of the database: BLOB, else LONGVARBINARY, else BINARY.
     */
    private static String binaryType( Connection con ) throws SQLException {
        String name = "BLOB";
        int rank = Integer.MAX_VALUE;
        try( ResultSet rs = con.getMetaData().getTypeInfo() ) {
            while( rs.next() ) {
                int type = rs.getInt( "DATA_TYPE" );
                // The lower rank wins, and on a tie the first row is kept. If the database reports
                // none of the three types, "BLOB" is used.
                int typeRank = type == Types.BLOB ? 0 : type == Types.LONGVARBINARY ? 1 : type == Types.BINARY ? 2 : Integer.MAX_VALUE;
                if( typeRank < rank ) {
                    rank = typeRank;
                    name = rs.getString( "TYPE_NAME" );
                }
            }
        }
        return name;
    }

    /**
     * Inserts the value as a new row.
     *
     * @param key the key of the value
     * @param value the value
     * @return the data that loads the value again
     * @throws IOException if the value can not be serialized
     * @throws SQLException if the row can not be inserted
     * @throws IllegalStateException if the writer is shut down
     */
    ExternalData<K, V> save( K key, V value ) throws IOException, SQLException, IllegalStateException {
        if( closed ) {
            throw new IllegalStateException( "Database cache is closed" );
        }
        // Serializing first means a value that can not be serialized uses up no entry id and no
        // connection.
        byte[] data = ExternalData.toBytes( value );
        int entryId = entryIds.incrementAndGet();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement stmt = con.prepareStatement( "INSERT INTO " + tablename + " (HOSTID, WRITERID, ENTRYID, DATA) VALUES (?,?,?,?)" ) ) {
            stmt.setInt( 1, DatabaseExternalDataWriterFactory.HOST_ID );
            stmt.setInt( 2, writerId );
            stmt.setInt( 3, entryId );
            stmt.setBytes( 4, data );
            stmt.executeUpdate();
        }
        // The reported size is the length of the serialized bytes.
        return new ReaderBackedExternalData<>( this, entryId, data.length );
    }

    /**
     * Loads the value of the given row.
     *
     * @param ref the entry of the value
     * @param entryId the id of the row
     * @return the value
     * @throws IllegalStateException if the value can not be read
     */
    @SuppressWarnings( "unchecked" )
    V loadValue( ExternalDataMapEntry<K, V> ref, int entryId ) throws IllegalStateException {
        if( closed ) {
            throw new IllegalStateException( "Database cache is closed" );
        }
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement stmt = con.prepareStatement( "SELECT DATA FROM " + tablename + " WHERE HOSTID=? AND WRITERID=? AND ENTRYID=?" ) ) {
            stmt.setInt( 1, DatabaseExternalDataWriterFactory.HOST_ID );
            stmt.setInt( 2, writerId );
            stmt.setInt( 3, entryId );
            try( ResultSet rs = stmt.executeQuery() ) {
                if( !rs.next() ) {
                    // The row is gone, for example because onShutdown deleted it.
                    throw new IllegalStateException( "Missing cache value of " + ref.getKey() + " in " + tablename );
                }
                return (V)ExternalData.fromBytes( rs.getBytes( 1 ) );
            }
        } catch( SQLException | IOException | ClassNotFoundException e ) {
            throw new IllegalStateException( "Can not load the cache value of " + ref.getKey(), e );
        }
    }

    /**
     * Deletes the rows of this writer.
     */
    @Override
    public void onShutdown() {
        // Set before the delete so that later calls fail instead of inserting or reading rows of a
        // deleted writer.
        closed = true;
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement stmt = con.prepareStatement( "DELETE FROM " + tablename + " WHERE HOSTID=? AND WRITERID=?" ) ) {
            stmt.setInt( 1, DatabaseExternalDataWriterFactory.HOST_ID );
            stmt.setInt( 2, writerId );
            stmt.executeUpdate();
        } catch( SQLException e ) {
            // The failure is only logged. The rows stay until the first writer on this table in a
            // later run on this host deletes them.
            MemoryObserver.logger.error( e );
        }
    }
}
