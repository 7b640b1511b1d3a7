package com.inet.thread.job.manager;

/**
 * Listener of the {@link MemoryObsFinalizer} that is informed about the memory state after each garbage collection.
 */
public interface MemoryObserverListener {

    /**
     * Called if the free memory is below the low memory threshold.
     */
    void onLowMemory();

    /**
     * Called if the free memory is above the low memory threshold.
     */
    void onGoodMemory();

    /**
     * Returns the memory that is used by data that can be freed, it is not counted as used memory.
     *
     * @return the memory in bytes
     */
    long memoryUsedByCache();
}
