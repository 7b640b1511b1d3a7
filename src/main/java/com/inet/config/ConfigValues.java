package com.inet.config;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class is the main class to use config values. You should avoid using concrete scope/names {@link Configuration}.
 */
public abstract class ConfigValues
{

    private ConfigKey[] keys;

    private final HashMap<ConfigKey, ConfigValue> valuesByKey = new HashMap<ConfigKey, ConfigValue>();

    /**
     * A simple way to read the configuration values. Make sure to call this constructor with all needed keys in the
     * constructor of the super class. Use {@link #ConfigValues()} and {@link #init(ConfigKey...)} for a other interval.
     * 
     * @param keys all needed keys to fetch
     */
    public ConfigValues( @Nonnull ConfigKey... keys )
    {
        // This runs inside the superclass constructor. The first read calls changed() whenever
        // keys is not empty, before the subclass constructor body has run.
        init( keys );
    }

    /**
     * using this constructor will need a call to {@link #init(ConfigKey...)}.
     */
    public ConfigValues()
    {

    }

    /**
     * Initialize all keys. See {@link #ConfigValues(ConfigKey...)}
     * 
     * @param keys all need keys
     */
    public void init( @Nonnull final ConfigKey... keys )
    {
        // Each call registers another listener on the manager and replaces the key set used by
        // every listener.
        this.keys = keys;
        for( ConfigKey key : keys )
        {
            // These values register no listener of their own. Updates reach them only through the
            // single listener below, so changed() is called once per event, not once per key.
            valuesByKey.put( key, new ConfigValue( key, false, false ) );
        }
        final ConfigurationManager manager = ConfigurationManager.getInstance();
        manager.addConfigurationChangeListener( new ConfigurationChangeListener()
        {

            @Override
            public void configurationChanged( ConfigurationChangeEvent ev )
            {
                // Type 0 events reapply all keys regardless of isCurrentConfiguration. Type 2
                // events are ignored unless they concern the current configuration.
                if( ev.getType() == 0 )
                {
                    Configuration configuration =
                        manager.get( ev.getChangedConfigurationScope(), ev.getChangedConfigurationName() );
                    applyConfiguration( configuration );
                }
                else if( ev.getType() == 2 )
                {
                    if( !ev.isCurrentConfiguration() )
                    {
                        return;
                    }
                    ConfigurationModificationEvent mod = (ConfigurationModificationEvent)ev;
                    List changedKeys = mod.getChangedKeys();
                    boolean changed = false;
                    for( ConfigKey key : ConfigValues.this.keys )
                    {
                        if( changedKeys.contains( key.getKey() ) )
                        {
                            // Uses |= rather than ||, so every changed key is updated, not only
                            // the first.
                            changed |= updateValueFromEvent( key, ev );
                        }
                    }
                    if( changed )
                    {
                        ConfigValues.this.changed();
                    }
                }
            }

            /**
             * Update the value
             * 
             * @param key the key to update
             * @param event the event of the change.
             * @return true if the value changed.
             */
            private boolean updateValueFromEvent( ConfigKey key, ConfigurationChangeEvent event )
            {
                Configuration configuration =
                    manager.get( event.getChangedConfigurationScope(), event.getChangedConfigurationName() );
                return applyValue( key, configuration );
            }
        } );

        // Always called after the listener is added, so the first changed() call happens during
        // init.
        applyConfiguration( manager.getCurrent() );
    }

    private void applyConfiguration( Configuration configuration )
    {
        boolean changed = false;
        for( ConfigKey ck : keys )
        {
            changed |= applyValue( ck, configuration );
        }
        if( changed )
        {
            changed();
        }
    }

    /**
     * This method is called if a value is changed
     */
    protected abstract void changed();

    /**
     * Set the value of {@code key} from {@code configuration}.
     * 
     * @param key to key to update
     * @param configuration the configuration to use
     * @return true if the value has changed
     * @throws IllegalArgumentException if the config entry contains invalid values
     */
    private boolean applyValue(ConfigKey key, Configuration configuration) throws IllegalArgumentException
    {
        // Throws NullPointerException for a key not passed to init.
        return valuesByKey.get( key ).applyConfiguration( configuration );
    }

    /**
     * Returns the actually used value of the given ConfigKey
     * 
     * @param key the identifier of the configuration item to request
     * @return the current config value
     */
    public Object get( final ConfigKey key )
    {
        // Also throws NullPointerException for a key not passed to init. A key whose configured
        // string is null returns null.
        return valuesByKey.get( key ).get();
    }
}
