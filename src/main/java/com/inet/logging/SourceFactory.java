package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Creates the description of the source for a logging event. The factories are asked in the order they were added;
 * the first description that is not null is used.
 *
 * @see LogManager#addSourceFactory(SourceFactory)
 */
@InternalApi
public interface SourceFactory
{

    /**
     * Get the description of the source for the current thread.
     *
     * @return the description or null if this factory does not know the source
     */
    @Nullable
    SourceDescription getSourceDescription();
}
