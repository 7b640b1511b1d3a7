package com.inet.cache;

/**
 * This interface allows to calculate inetobject size in memory.
 *
 */
public interface MemorySize
{

    /**
     * Calculate the object size in bytes.
     *
     * @return size of object in bytes.
     */
    public long getSizeInMemory();

}
