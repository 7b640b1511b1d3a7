package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension point for work that must be finished before the server is ready. The {@link VetoManager} asks all
 * registered veto powers once after the plugins are initialized; while a returned {@link VetoSemaphore} is not
 * completed the server reports a veto.
 */
@InternalApi
public interface VetoPower
{
    /**
     * Check whether this power needs to hold the server back.
     *
     * @return a semaphore that is completed when the work is done, or null if there is nothing to wait for
     */
    @Nullable
    public VetoSemaphore checkForVeto();

    /**
     * Get the type of this veto. It decides when the veto is checked.
     *
     * @return the type
     */
    @Nonnull
    public VetoType getType();
}
