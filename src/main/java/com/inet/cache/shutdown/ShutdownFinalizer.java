package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;

/**
 * A task that the {@link ShutdownManager} runs when the JVM shuts down. The finalizers run in the ascending order of
 * {@link #order()}.
 */
@InternalApi
public interface ShutdownFinalizer extends Comparable<ShutdownFinalizer>
{

    /**
     * Called on the shutdown of the JVM.
     */
    void onShutdown();

    /**
     * The position of this finalizer: finalizers with a lower value run first.
     *
     * @return the order value, 0 by default
     */
    default int order()
    {
        // Finalizers that do not override this share the value 0.
        return 0;
    }

    /**
     * Compares by {@link #order()}.
     *
     * @param other the other finalizer
     * @return a negative value if this finalizer runs first
     */
    @Override
    default int compareTo( ShutdownFinalizer other )
    {
        // Integer.compare cannot overflow the way subtraction can. Equal values compare as 0, so
        // this gives no order among them.
        return Integer.compare( order(), other.order() );
    }
}
