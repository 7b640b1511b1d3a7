package com.inet.cache.internal;

import com.inet.cache.MemoryListener;

import java.util.List;

/**
 * Measures the memory against the thresholds of the {@link MemoryObserver} and informs the {@link MemoryListener}s.
 */
interface MemoryController {

    /**
     * Returns the maximum memory that the JVM can use.
     *
     * @return the size in bytes
     */
    long getMaxMemory();

    /**
     * Returns how far the used memory exceeds the good memory threshold.
     *
     * @return the count of bytes above the threshold, negative if the memory is below it
     */
    long exceedingGoodMemoryThreshold();

    /**
     * Returns how far the used memory exceeds the low memory threshold.
     *
     * @return the count of bytes above the threshold, negative if the memory is below it
     */
    long exceedingLowMemoryThreshold();

    /**
     * Informs the listeners about the current memory state.
     *
     * @param memoryListeners the listeners, may be null
     * @param exceededGoodMemory how far the memory exceeded the good memory threshold after the last eviction
     */
    void fireMemoryEvents( List<MemoryListener> memoryListeners, long exceededGoodMemory );

    /**
     * Blocks the calling thread while the memory is low and other threads are freeing memory.
     */
    void blockOnLowMemory();

    /**
     * Registers a thread that frees memory and must not be blocked.
     */
    void incThreadCount();

    /**
     * Unregisters a thread that was registered with {@link #incThreadCount()}.
     */
    void decThreadCount();

    /**
     * Sets the thresholds as parts of the maximum memory.
     *
     * @param goodMemoryThreshold part of the memory up to which no special memory management is needed
     * @param lowMemoryThreshold part of the memory above which the memory is low
     */
    void setPercentageThresholds( double goodMemoryThreshold, double lowMemoryThreshold );
}
