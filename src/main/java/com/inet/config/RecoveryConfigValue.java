package com.inet.config;

import javax.annotation.Nonnull;

/**
 * A {@link ConfigValue} that reads the recovery configuration while the server runs in recovery mode with a
 * recovery configuration, and the current configuration otherwise.
 *
 * @param <T> the type of the config value
 * @see ConfigurationManager#getRecoveryConfiguration()
 */
public class RecoveryConfigValue<T> extends ConfigValue<T>
{
    /**
     * @param key the config key of this value
     * @throws IllegalArgumentException if the configured value can not be converted
     */
    public RecoveryConfigValue( @Nonnull ConfigKey key ) throws IllegalArgumentException
    {
        // Passing true for both flags is all this class adds to ConfigValue; it declares nothing
        // else.
        super( key, true, true );
    }
}
