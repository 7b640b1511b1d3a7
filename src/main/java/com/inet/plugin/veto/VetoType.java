package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;

/**
 * The kind of work a {@link VetoPower} holds the server back for. The {@link VetoManager} runs the veto powers type
 * by type in the order of these constants: the powers of the next type start only after all semaphores of the
 * previous type are completed.
 */
@InternalApi
public enum VetoType
{
    /**
     * Stored data is migrated to the current version before anything else may use it.
     */
    MIGRATION,

    /**
     * Search indexes are built.
     */
    SEARCH_INDEX
}
