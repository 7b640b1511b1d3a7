package com.inet.cache;

import com.inet.annotations.InternalApi;

/**
 * The strategy of a cache tells the memory observer how its values are used and so in which order they are swapped
 * out of the memory when the memory gets low.
 */
@InternalApi
public enum CacheStrategy
{
    /**
     * The values are changed often and are kept in memory as long as possible. They are swapped out last.
     */
    FrequentlyChanged,

    /**
     * The values are used normally. Values that were not used for a while are written in the background to the
     * external storage so that they can be released fast when the memory gets low.
     */
    Normal,

    /**
     * The values are used rarely. They are swapped out first.
     */
    RarelyUsed
}
