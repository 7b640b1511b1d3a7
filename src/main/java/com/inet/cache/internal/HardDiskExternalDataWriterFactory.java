/*
 * Keeps cache entries on disk in a directory, defaulting to a per-user subdirectory of the system
 * temp directory. The first time a directory is seen, leftover "inet*.data" files are deleted and
 * startup fails if under 1GB is free. toExternalData saves each entry through the current
 * FileExternalDataWriter. Once that file passes SWAP_FILE_SIZE, a new writer replaces it, is
 * registered for shutdown, and the old one is closed. A read/write lock keeps saves and swaps
 * apart, and onFinalize shuts the writer down and deregisters it.
 */
package com.inet.cache.internal;

import com.inet.annotations.InternalApi;
import com.inet.cache.shutdown.ShutdownManager;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a {@link ExternalDataWriterFactory} for the disk.
 *
 * @param <K> Key object for the cached data.
 * @param <V> cached data object
 */
@InternalApi
public class HardDiskExternalDataWriterFactory<K, V> extends ExternalDataWriterFactory<K, V> {

    public static final int SWAP_FILE_SIZE = 5000000;

    /**
     * Shared by all instances, so cleanup and the space check run once per directory.
     */
    private static final Set<File> knownDirectories = ConcurrentHashMap.newKeySet();

    private final File directory;

    @Nonnull
    private FileExternalDataWriter<K,V> writer;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Create a new hard disk based data writer.
     * 
     * @param directory the directory to store cache files
     * @throws IllegalStateException if the disk space is not enough
     */
    public HardDiskExternalDataWriterFactory(@Nullable File directory) throws IllegalStateException {
        if (directory == null) {
            directory = getDefaultDir();
        }
        this.directory = directory;
        cleanUpOldFiles(directory);
        this.writer = new FileExternalDataWriter<>(directory);
        ShutdownManager.add(writer);
    }

    public static void cleanUpOldFiles(File directory) throws IllegalStateException {
        // add returns false for a directory seen before, so a second factory on the same directory
        // skips the cleanup and the check.
        if (knownDirectories.add(directory)) {
            File[] list = directory.listFiles();
            if (list != null) {
                for (File f : list) {
                    String fileName = f.getName();
                    if (fileName.startsWith("inet") && fileName.endsWith(".data")) {
                        f.delete();
                    }
                }
            }
            long fileSpace = freeSpace(directory);
            // A result of 0 means no directory up the chain reported space, so it is treated as
            // unknown rather than full; 500,000,000 bytes free would throw.
            if (fileSpace > 0 && fileSpace < 1024 * 1024 * 1024) {
                throw new IllegalStateException("Not enough free disk space. 1GB is minimum for hard disk cache. Current free space is: " + fileSpace + " Location: " + directory);
            }
        }
    }

    public static File getDefaultDir() {
        String tempDir = System.getProperty("java.io.tmpdir");
        String userName = System.getProperty("user.name");
        return new File(new File(tempDir), "com.inet.cache-" + userName);
    }

    public static long freeSpace(File folder) {
        long size = 0;
        // Climbs to parent directories while the free space reads 0, such as for a directory not
        // yet created; returns 0 if none reports space.
        while (folder != null && (size = folder.getFreeSpace()) == 0) {
            folder = folder.getParentFile();
        }
        return size;
    }

    @Override
    @Nullable
    ExternalData<K, V> toExternalData(K key, V data) throws Exception {

        // open a new file if the writer has enough data
        if (writer.getFileLength() > SWAP_FILE_SIZE) {
            // tryLock fails while another thread holds either lock, and that call then saves into
            // the current, oversized file instead of waiting.
            if (lock.writeLock().tryLock()) {
                try {
                    // Checked again under the lock because another thread may have swapped in a
                    // new writer already.
                    if (writer.getFileLength() > SWAP_FILE_SIZE) {
                        FileExternalDataWriter<K, V> old = writer;
                        writer = new FileExternalDataWriter<>(directory);
                        ShutdownManager.add(writer);
                        // Closed only after the new writer is installed; the write lock guarantees
                        // no save is still using it.
                        old.closeResources();
                    }
                } finally {
                    lock.writeLock().unlock();
                }
            }
        }

        // Saves may overlap each other but never a swap or finalize, which take the write lock.
        lock.readLock().lock();
        try {
            return writer.save(key, data);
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
        ShutdownManager.remove(writer);
    }

}
