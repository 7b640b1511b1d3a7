package com.inet.cache.internal;

import com.inet.cache.ConnectionFactory;
import com.inet.cache.shutdown.ShutdownManager;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory that stores the externalized data in a database table.
 */
public class DatabaseExternalDataWriterFactory<K,V> extends ExternalDataWriterFactory<K,V> {

  /**
   * Stores the data to an external storage location
   */
  @Nonnull
  private final DatabaseExternalDataWriter<K,V> writer;

  /**
   * Saves take the read lock and may run in parallel. onFinalize takes the write lock, so it waits
   * for saves in progress and no save starts while the writer shuts down.
   */
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  static final int HOST_ID;

  static {
    int hostID = 0;
    try {
      // A failure here becomes NoClassDefFoundError, so the class cannot be used at all without a
      // host id.
      hostID = InetAddress.getLocalHost().hashCode();
    } catch( Throwable t ) {
      MemoryObserver.logger.fatal( t );
      throw new NoClassDefFoundError( t.toString() );
    }
    HOST_ID = hostID;
  }

  /**
   * Create a new DatabaseExternalDataWriterFactory for the given
   * <code>connectionFactory</code> and <code>tablename</code>
   * 
   * @param connectionFactory factory to create connection
   * @param tablename tablename to use
   */
  public DatabaseExternalDataWriterFactory( ConnectionFactory connectionFactory, String tablename )
                                                                                                  throws SQLException {
    this.writer = new DatabaseExternalDataWriter<>( connectionFactory, tablename );
    // The writer is shut down at process exit unless onFinalize runs first and deregisters it.
    ShutdownManager.add( writer );
  }

  @Override
  @Nullable
  ExternalData<K,V> toExternalData( K key, V value ) throws Exception {
    lock.readLock().lock();
    try {
      return writer.save( key, value );
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  void onFinalize() {
    lock.writeLock().lock();
    try {
      writer.onShutdown();
    } finally {
      lock.writeLock().unlock();
    }
    // Deregistered only after onShutdown, so the writer is shut down once either way.
    ShutdownManager.remove( writer );
  }

}
