/*
 * Keeps each created logger's level in step with two configuration values, the engine switch and
 * the per-module level table. Either value's setValue override stores the new value and then
 * reapplies levels to every logger that LogManager reports as created. The constructor applies the
 * level once at creation. When the engine switch is false, the level becomes -1.
 */
package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logger whose log level follows the configured log levels.
 */
class DefaultLogger
         extends
            StaticLogger
{

    private static final ConfigValue<Boolean> logEngineConfig = new ConfigValue<Boolean>( ConfigKey.LOG_ENGINE )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // The refresh runs after super.setValue so that applyLogLevel reads the value just
            // stored.
            refreshLoggers();
        }
    };

    private static final ConfigValue<LogLevelsDefaults> logLevelsConfig = new ConfigValue<LogLevelsDefaults>( ConfigKey.LOG_LEVELS )
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            refreshLoggers();
        }
    };

    /**
     * Create a new logger.
     *
     * @param module the module in which the logger is used
     */
    DefaultLogger( @Nonnull String module )
    {
        super( module );
        applyLogLevel();
    }

    static void refreshLoggers()
    {
        // Each name must map to a DefaultLogger, because the result is cast.
        for( String s : LogManager.getCreatedLoggerNames() )
        {
            ( (DefaultLogger)LogManager.getLogger( s ) ).applyLogLevel();
        }
    }

    private void applyLogLevel()
    {
        boolean disable = !logEngineConfig.get().booleanValue();
        // The level table is looked up by this logger's name.
        setLogLevel( disable ? -1 : logLevelsConfig.get().get( getName() ).intValue() );
    }
}
