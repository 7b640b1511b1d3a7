package com.inet.shared.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to count occurrences within a specific time window.<br>
 * <br>
 * Increments are put into buckets that each cover an equal part of the window.
 */
public class FrequencyCounter {

    /** The span of time to count. */
    private long windowMillis;

    private int[] buckets;
    private AtomicInteger currentBucketCount;

    /**The time represented by the start of {@code buckets[0]}. */
    private long lastShiftTime;

    /**The total number of events in the buckets (i.e. the sum of {@code buckets}). */
    private int total;

    /**
     * Create a counter.
     *
     * @param windowMillis the span of time to count in milliseconds
     * @param bucketCount the number of buckets the window is divided into
     * @throws IllegalArgumentException if the bucket count is less than 1 or the window is shorter than 1 ms per bucket
     */
    public FrequencyCounter( long windowMillis, int bucketCount )
    {
        if( bucketCount < 1 || windowMillis < bucketCount )
        {
            throw new IllegalArgumentException( "Invalid window: " + windowMillis + " ms, " + bucketCount + " buckets" );
        }
        this.windowMillis = windowMillis;
        this.buckets = new int[bucketCount];
        this.currentBucketCount = new AtomicInteger();
        // Starts with buckets[0] exactly one window back, so the first shift happens only after a
        // full bucket length has passed.
        this.lastShiftTime = currentTime() - windowMillis;
    }

    /**
     * Record an increment.
     */
    public void increment()
    {
        long now = currentTime();
        advanceWindow( now );
        currentBucketCount.incrementAndGet();
    }

    /**
     * Get the number of increments over a period no more than the window length (but possibly less).
     *
     * @return the count.
     */
    public int getCount()
    {
        long now = currentTime();
        advanceWindow( now );

        // Get the sum of the fractional part of the bucket not within the window
        long timeInBucket = now - lastShiftTime - windowMillis;
        // buckets[0] is the oldest and part of it is outside the window
        double frac = (double)( timeInBucket * buckets.length ) / windowMillis;
        // Example: a 1000 ms window with 4 buckets, 125 ms into the current bucket, gives frac =
        // 125 * 4 / 1000 = 0.5, so half of buckets[0] is left out.
        int expiredCount = (int)( frac * buckets[0] );

        return total + currentBucketCount.get() - expiredCount;
    }

    /**
     * Moves the buckets forward to make sure the most recent bucket is within the window.
     *
     * @param now the current time.
     */
    private void advanceWindow( long now )
    {
        // Integer division, and at least 1 because the constructor requires windowMillis >=
        // bucketCount; with 0 the loop below would never move lastShiftTime. Example: 1000 ms and
        // 3 buckets give 333 ms per bucket.
        long bucketLength = windowMillis / buckets.length;

        // Unlocked quick check; the loop below checks again under the lock.
        if( now - lastShiftTime - windowMillis <= bucketLength )
        {
            return;
        }

        synchronized( buckets )
        {
            while( now - lastShiftTime - windowMillis > bucketLength )
            {
                // Takes and resets the running count in one step, so increments made after this go
                // into the next bucket.
                int tail = currentBucketCount.getAndSet( 0 );

                // When nothing is counted at all, reset the time to the latest bucket
                if( ( total | tail ) == 0 )
                {
                    // Jumps straight to now instead of shifting an empty window one bucket at a
                    // time.
                    lastShiftTime = now - windowMillis;
                    return;
                }

                int last = buckets.length - 1;
                // Keeps total equal to the sum of buckets: the oldest bucket drops out and the
                // finished one comes in.
                total += tail - buckets[0];
                System.arraycopy( buckets, 1, buckets, 0, last );
                buckets[last] = tail;

                lastShiftTime += bucketLength;
            }
        }
    }

    private static long currentTime()
    {
        return System.currentTimeMillis();
    }
}
