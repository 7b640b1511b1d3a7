package com.inet.cache;

import com.inet.annotations.InternalApi;

/**
 * Listener that is informed about the state of the memory after the memory observer has checked it.
 */
@InternalApi
public interface MemoryListener
{
    /**
     * Called if the used memory exceeds the low memory threshold.
     *
     * @param exceeding the count of bytes above the low memory threshold
     */
    public void onLowMemory( long exceeding );

    /**
     * Called if the used memory is below the good memory threshold.
     */
    public void onGoodMemory();
}
