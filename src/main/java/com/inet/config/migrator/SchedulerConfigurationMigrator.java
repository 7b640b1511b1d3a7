package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;

/**
 * The configuration migrator moves the job settings of the former scheduler to the settings of the job manager.<br>
 * Properties which will be migrated are:
 * <ul>
 * <li>scheduler.concurrenttasks to {@link ConfigKey#JOB_CONCURRENT_TASKS}</li>
 * <li>scheduler.timeout to {@link ConfigKey#JOB_TIMEOUT}</li>
 * <li>scheduler.timeout.hardkill to {@link ConfigKey#JOB_TIMEOUT_HARDKILL}</li>
 * </ul>
 */
public class SchedulerConfigurationMigrator implements ConfigurationMigrator
{

    /**
     * OLD_KEYS and NEW_KEYS are parallel arrays: index i of one migrates to index i of the other,
     * so both must keep the same order and length.
     */
    private static final String[] OLD_KEYS = { "scheduler.concurrenttasks", "scheduler.timeout", "scheduler.timeout.hardkill" };

    private static final ConfigKey[] NEW_KEYS = { ConfigKey.JOB_CONCURRENT_TASKS, ConfigKey.JOB_TIMEOUT, ConfigKey.JOB_TIMEOUT_HARDKILL };

    @Override
    public void migrate( Configuration config )
    {
        for( int i = 0; i < OLD_KEYS.length; i++ )
        {
            String value = config.get( OLD_KEYS[i] );
            if( value == null )
            {
                continue;
            }
            // A value already set under the new key wins. The old key is removed either way, so a
            // second run finds nothing to do, as ConfigurationMigrator requires.
            if( config.get( NEW_KEYS[i].getKey() ) == null )
            {
                config.put( NEW_KEYS[i], value );
            }
            config.put( OLD_KEYS[i], null );
        }
    }
}
