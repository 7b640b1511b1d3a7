package com.inet.config;

import java.util.EventObject;

import javax.annotation.Nonnull;

/**
 * Describes a change of a configuration for the {@link ConfigurationChangeListener}s.
 */
public class ConfigurationChangeEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final boolean isCurrent;

    private final int type;

    /**
     * Creates a new event.
     *
     * @param configuration the changed configuration
     * @param isCurrent true if the changed configuration is the current configuration
     * @param type the kind of change, see {@link #getType()}
     */
    public ConfigurationChangeEvent( @Nonnull Configuration configuration, boolean isCurrent, int type )
    {
        // EventObject keeps the configuration as the source, and getChangedConfiguration casts it
        // back. The source must therefore be a Configuration.
        super( configuration );
        this.isCurrent = isCurrent;
        // The type code is stored unchecked. A value outside 0 to 5 is passed to the listeners as
        // it is.
        this.type = type;
    }

    /**
     * Returns the kind of change: 0 the current configuration was replaced, 1 created, 2 values modified (see
     * {@link ConfigurationModificationEvent}), 3 deleted, 4 imported, 5 copied.
     *
     * @return the kind of change
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the changed configuration.
     *
     * @return the configuration
     */
    @Nonnull
    public Configuration getChangedConfiguration()
    {
        // The cast holds because the only constructor takes a Configuration.
        return (Configuration)getSource();
    }

    /**
     * Returns the scope of the changed configuration.
     *
     * @return one of the SCOPE constants of {@link Configuration}
     */
    public int getChangedConfigurationScope()
    {
        return getChangedConfiguration().getScope();
    }

    /**
     * Returns the name of the changed configuration.
     *
     * @return the name
     */
    public String getChangedConfigurationName()
    {
        return getChangedConfiguration().getName();
    }

    /**
     * Returns whether the changed configuration is the current configuration of the server.
     *
     * @return true if it is the current configuration
     */
    public boolean isCurrentConfiguration()
    {
        return isCurrent;
    }
}
