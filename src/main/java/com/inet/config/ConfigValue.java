package com.inet.config;

import com.inet.logging.StaticInit;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * When using a value in a service use this class to get changes to your value if the configuration changed.
 * <p>
 * <b>Note:</b> For simple types like Integer, Boolean or Long you can use {@link ConfigValues}
 *
 * @param <T> the type of the config value
 */
public class ConfigValue<T> extends StaticInit
{
    /**
     * The key is fixed for the lifetime of this value. The change listener below matches
     * modification events by this key's string name.
     */
    private final ConfigKey key;
    private final boolean useRecoveryConfig;

    private T value;

    /**
     * Starts as this object, which never equals a String or null. So the first applyConfiguration
     * always stores a value, even when the configured string is null.
     */
    private Object lastValue = this;
    private ConfigurationChangeListener changeListener;

    /**
     * @param key the config key of this value
     * @throws IllegalArgumentException if the configured value can not be converted
     */
    public ConfigValue( @Nonnull ConfigKey key ) throws IllegalArgumentException
    {
        // Registers a listener and reads the current configuration at once, so get() holds a value
        // as soon as construction ends.
        this( key, true, false );
    }

    ConfigValue( @Nonnull ConfigKey key, boolean addListener, boolean useRecoveryConfig )
        throws IllegalArgumentException
    {
        this.key = key;
        this.useRecoveryConfig = useRecoveryConfig;

        if( addListener )
        {
            ConfigurationManager manager = ConfigurationManager.getInstance();
            changeListener = new ConfigurationChangeListener()
            {
                @Override
                public void configurationChanged( ConfigurationChangeEvent ev )
                {
                    // Type 0 events reapply the whole changed configuration. Type 2 events are
                    // modification events and are acted on only when their changed keys include
                    // this key.
                    if( ev.getType() == 0 )
                    {
                        fireValueChanged( ev );
                    }
                    else if( ev.getType() == 2 )
                    {
                        ConfigurationModificationEvent mod = (ConfigurationModificationEvent)ev;
                        if( mod.getChangedKeys().contains( key.getKey() ) )
                        {
                            fireValueChanged( ev );
                        }
                    }
                }
            };
            // The listener is added before the first read. A change made in between is then
            // delivered rather than lost.
            manager.addConfigurationChangeListener( changeListener );
            applyConfiguration( selectConfiguration( manager ) );
        }
    }

    @Nonnull
    private Configuration selectConfiguration( ConfigurationManager manager )
    {
        // Falls back to the current configuration when recovery is off, no recovery name is set,
        // or no configuration exists under that name.
        if( useRecoveryConfig )
        {
            String recovery = ConfigurationManager.getRecoveryConfiguration();
            if( recovery != null )
            {
                Configuration reconfig = manager.get( recovery );
                if( reconfig != null )
                {
                    return reconfig;
                }
            }
        }
        return manager.getCurrent();
    }

    protected void fireValueChanged( ConfigurationChangeEvent ev )
    {
        Configuration changedConfig = ev.getChangedConfiguration();
        // While a recovery name is set, only events for that configuration apply. Events for any
        // other configuration, including the current one, are dropped. The comparison uses
        // Configuration.equals, which compares values, not identity.
        if( useRecoveryConfig )
        {
            String recovery = ConfigurationManager.getRecoveryConfiguration();
            if( recovery != null )
            {
                Configuration reconfig = ConfigurationManager.getInstance().get( recovery );
                if( changedConfig.equals( reconfig ) )
                {
                    applyConfiguration( changedConfig );
                }
                return;
            }
        }
        if( !ev.isCurrentConfiguration() )
        {
            return;
        }
        applyConfiguration( changedConfig );
    }

    boolean applyConfiguration( Configuration configuration ) throws IllegalArgumentException
    {
        String strValue = configuration.get( key.getKey(), key.getDefault() );
        // Convert runs only when the raw string differs from the last applied one. A repeated
        // event with the same text leaves value untouched and returns false.
        if( Objects.equals( strValue, lastValue ) )
        {
            return false;
        }
        // Recorded before conversion. If convert throws, the same bad string is not retried on the
        // next event, and value keeps its older content.
        lastValue = strValue;
        setValue( strValue );
        return true;
    }

    /**
     * An overridable helper method that sets the correct value form string
     * 
     * @param strValue the string value
     */
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
    {
        // support for null!
        if( strValue == null )
        {
            value = null;
        }
        else
        {
            value = convert( strValue );
        }
    }

    /**
     * Convert a value to a typed value.
     * 
     * @param strValue the not null string value
     * @return the converted value
     * @throws IllegalArgumentException if the value can not be converted
     */
    protected T convert( @Nonnull String strValue ) throws IllegalArgumentException
    {
        return key.convert( strValue );
    }

    /**
     * @return the current value in the configuration
     */
    public T get()
    {
        return value;
    }

    /**
     * @return the configuration key
     */
    public ConfigKey getConfigKey()
    {
        return key;
    }
}
