package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.shutdown.ShutdownManager;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Implementation of a {@link ExternalDataWriterFactory} for a persistence caches.
 */
public class PersistenceExternalDataWriterFactory extends ExternalDataWriterFactory<PersistenceKey, InetSerializable> {

    /**
     * MB * MIN_REQUIRED_SPACE is 1048576 * 256 = 268435456, which fits in an int.
     */
    private final static int MB = 1024 * 1024;

    private final static int MIN_REQUIRED_SPACE = 256; // 256 MB

    private final PersistentExternalDataWriter writer;

    /**
     * Create a new hard disk based data writer.
     * 
     * @param directory the directory to store cache files
     * @param baseFileName the file to use as base. It should be user private dependent to avoid conflicts between users
     *            of the same system
     * @throws IOException if the file can not be opened
     * @throws IllegalStateException if the disk space is not enough
     */
    public PersistenceExternalDataWriterFactory(File directory, String baseFileName) throws IOException {
        // A result of 0 means no free space could be determined, and it is accepted. Unlike the
        // hard disk factory, no old files are deleted here.
        long fileSpace = HardDiskExternalDataWriterFactory.freeSpace(directory);
        if (fileSpace > 0 && fileSpace < MB * MIN_REQUIRED_SPACE) {
            throw new IllegalStateException("Not enough free disk space. " + MIN_REQUIRED_SPACE
                    + "MB is minimum for hard disk cache. Current free space is: " + fileSpace + " Location: " + directory);
        }
        writer = new PersistentExternalDataWriter(directory, baseFileName);
        // Registered so the writer is shut down with the JVM. onFinalize() shuts it down and
        // removes the registration.
        ShutdownManager.add(writer);
    }

    @Override
    @Nullable
    ExternalData<PersistenceKey, InetSerializable> toExternalData(PersistenceKey key, InetSerializable data) throws Exception {
        return writer.save(key, data);
    }

    @Override
    public void onFinalize() {
        writer.onShutdown();
        ShutdownManager.remove(writer);
    }

    @Override
    void attach(ExternalDataMap<PersistenceKey, InetSerializable> externalDataMap) {
        try {
            writer.open(externalDataMap);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
