package com.inet.config;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes a modification of values in a configuration. The type of this event is 2.
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent
{
    private static final long serialVersionUID = 1L;

    private final List<String> changedKeys;

    /**
     * Creates a new event.
     *
     * @param configuration the modified configuration
     * @param isCurrent true if the modified configuration is the current configuration
     * @param changedKeys the names of the changed properties
     */
    public ConfigurationModificationEvent( @Nonnull Configuration configuration, boolean isCurrent, @Nonnull List<String> changedKeys )
    {
        // The event type 2 identifies a modification, as the class comment states.
        super( configuration, isCurrent, 2 );
        // The list is stored as passed, not copied, so the caller must not change it after the
        // event is created.
        this.changedKeys = changedKeys;
    }

    /**
     * Returns the names of the changed properties.
     *
     * @return the property names
     */
    @Nonnull
    public List<String> getChangedKeys()
    {
        return changedKeys;
    }
}
