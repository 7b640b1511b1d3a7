package com.inet.persistence;

import com.inet.annotations.InternalApi;

/**
 * Listener for the states of the {@link MaintenanceMode}. The listeners are called in the ascending order of
 * {@link #order()}.
 */
@InternalApi
public interface MaintenanceModeListener extends Comparable<MaintenanceModeListener>
{

    /**
     * The maintenance mode is about to start. Nothing to do by default.
     */
    default void prepare()
    {
        // nothing to prepare by default
    }

    /**
     * The current persistence shuts down: stop writing to it and close all open files.
     */
    void shutdown();

    /**
     * The maintenance mode has ended and the persistence runs again. Nothing to do by default.
     */
    default void finish()
    {
        // nothing to do by default
    }

    /**
     * The position of this listener: listeners with a lower value are called first.
     *
     * @return the order value, 0 by default
     */
    default int order()
    {
        // Listeners that keep this default all share position 0.
        return 0;
    }

    /**
     * Compares by {@link #order()}.
     *
     * @param other the other listener
     * @return a negative value if this listener is called first
     */
    @Override
    default int compareTo( MaintenanceModeListener other )
    {
        // Integer.compare avoids the overflow that subtracting extreme order values would cause.
        // Equal order values compare as 0, so the sort decides the relative order of such
        // listeners.
        return Integer.compare( order(), other.order() );
    }
}
