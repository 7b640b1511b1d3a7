package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.lib.json.Json;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings for the configuration
 *
 */
public class ConfigStructureSettings {

    @Nonnull
    private final Configuration configuration;
    @Nonnull
    private final Locale locale;
    @Nullable
    private final Properties values;
    /**
     * Not final: setLicenseKey replaces it whenever the key changes.
     */
    @Nonnull
    private LicenseInfo license;

    /**
     * Create a new instance
     * 
     * @param configuration the configuration
     * @param locale the locale
     * @param values a map of the current values, null if no changes exists at the "value" hashmap of the call, but this
     *            can also be include the default values.
     */
    public ConfigStructureSettings( @Nonnull Configuration configuration, @Nonnull Locale locale,
                                    @Nullable Properties values ) {
        this.configuration = configuration;
        this.locale = locale;
        this.values = values;
        // Must run after values is assigned, because getLicenseKey reads it. Since this is called
        // from the constructor, an override runs before subclass fields are set.
        this.license = generateLicenseInfo();
    }

    /**
     * Option to update the license information in this object.
     */
    @Nonnull
    protected LicenseInfo generateLicenseInfo() {
        // Check the the license key for validity
        ConfigKeyParser keyParser = new ConfigKeyParser();
        // The first valid part wins. If none is valid, the first part is returned, so its state
        // still reaches the caller.
        List<LicenseInfo> parts = keyParser.validate( getLicenseKey() );
        for( LicenseInfo part : parts ) {
            if( part.isValid() ) {
                return part;
            }
        }
        if( !parts.isEmpty() ) {
            return parts.get( 0 );
        }

        // Used when the key yields no parts at all; the empty attribute map keeps isPlus reading
        // "crplus" without a null map.
        return new LicenseInfo( null, null, "No license key in the current configuration.", new HashMap<>() );
    }

    /**
     * Get the current LicenseKey setting.
     * 
     * @return the license key
     */
    public String getLicenseKey() {
        // An unsaved key from the UI takes precedence and is normalised by convertToLicenseList.
        // The stored value or default is used only when the changes lack the key.
        Properties values = getValues();
        if( values != null ) {
            String key = values.getProperty( ConfigKey.LICENSEKEY.getKey() );
            if( key != null ) {
                return LicenseConfigProperty.convertToLicenseList( key );
            }
        }
        return getOriginalValue( ConfigKey.LICENSEKEY );
    }

    /**
     * Set the LicenseKey setting.
     * 
     * @param key to set.
     */
    public void setLicenseKey( String key ) {
        // The license is rebuilt right after storing, so getLicense and isPlus reflect the new
        // key.
        this.values.setProperty( ConfigKey.LICENSEKEY.getKey(), key );
        this.license = generateLicenseInfo();
    }

    /**
     * Save the value from the configuration
     * 
     * @param key the ConfigKey to save
     * @param value the new value
     */
    public void save( ConfigKey key, String value ) {
        save( key.getKey(), value );
    }

    /**
     * Save the value from the configuration
     * 
     * @param key the ConfigKey to save
     * @param value the new value
     */
    public void save( String key, String value ) {
        configuration.put( key, value );
    }

    /**
     * Get the original value from the configuration. The value from {@link #getValue(ConfigKey)} can differentiate.
     * 
     * @param key the ConfigKey to load
     * @return the value
     * @see #getValue(ConfigKey)
     */
    public String getOriginalValue( ConfigKey key ) {
        // Ignores unsaved changes; only the stored configuration, else the key's default.
        String value = configuration.get( key.getKey() );
        if( value == null ) {
            value = key.getDefault();
        }
        return value;
    }

    /**
     * Get the current value from the configuration.
     * 
     * @param key the ConfigKey to load
     * @return the value
     */
    public String getValue( ConfigKey key ) {
        return resolveValue( key, key.getKey() );
    }

    /**
     * Get the current value from the configuration.
     * 
     * @param key the ConfigKey to load
     * @return the value
     */
    public String getValue( String key ) {
        return resolveValue( null, key );
    }

    private String resolveValue( @Nullable ConfigKey param, @Nonnull String key ) {
        String value;
        // containsKey checks only the map's own entries, not Properties defaults. A key present in
        // the changes, even as "", overrides the stored configuration.
        if( values != null && values.containsKey( key ) ) {
            value = values.getProperty( key );
        } else {
            value = configuration.get( key );
        }
        if( value == null ) {
            // If no ConfigKey is found, the null value is returned as is.
            ConfigKey configKey = param == null ? ConfigKey.valueOf( key ) : param;
            if( configKey != null ) {
                return configKey.getDefault();
            }
        } else if( "".equals( value ) ) {
            // value contains the empty string if in changes the value for the ConfigKey was erased. If so use the
            // default value for numeric and boolean keys.
            ConfigKey configKey = param == null ? ConfigKey.valueOf( key ) : param;
            // An erased string key keeps "" as its value. Number and Boolean keys fall back to
            // their default because "" is not a usable value for them.
            if( configKey != null && ( Number.class.isAssignableFrom( configKey.getType() ) || Boolean.class
                .isAssignableFrom( configKey.getType() ) ) ) {
                return configKey.getDefault();
            }
        }
        return value;
    }

    /**
     * Get a object from the Changed values with a given ConfigKey.
     * 
     * @param <T> the type of the object to return.
     * @param key the configuration key
     * @param clazz the content class of the object stored in the values map.
     * @return a object of the given type.
     */
    public <T> T getChangedValue( ConfigKey key, Class<T> clazz ) {
        return getChangedValue( key.getKey(), clazz );
    }

    /**
     * Get a object from the Changed values with a given key.
     * 
     * @param <T> the type of the object to return.
     * @param key the key of the object to convert.
     * @param clazz the content class of the object stored in the values map.
     * @return a object of the given type.
     */
    public <T> T getChangedValue( String key, Class<T> clazz ) {
        if( values != null ) {
            String changedValue = values.getProperty( key );
            if( changedValue != null ) {
                // The changed value is stored as JSON and deserialised into clazz. If there are no
                // changes or the key is absent, the result is null.
                return new Json().fromJson( changedValue, clazz );
            }
        }
        return null;
    }

    /**
     * Get a value transfered from the UI to the server.
     * 
     * @param key the key of the value
     * @return the value, null if not changed
     */
    public String getChangedValue( String key ) {
        if( values != null ) {
            return values.getProperty( key );
        }
        return null;
    }

    /**
     * Get all names of the values.
     * 
     * @return a set of all value names
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public Set<String> keySet() {
        // Properties exposes Set<Object>; the double cast relies on every key being a String.
        return (Set<String>)(Set)configuration.getProperties().keySet();
    }

    /**
     * Get the current configuration
     * 
     * @return the configuration
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Get the language for the configuration ui
     * 
     * @return the requested language
     */
    @Nonnull
    public Locale getLocale() {
        return locale;
    }

    /**
     * Get the current loaded license info.
     * 
     * @return a license info
     */
    public LicenseInfo getLicense() {
        return license;
    }

    /**
     * Get the current license state if this is a CR plus license.
     * 
     * @return true if its a CR plus license
     */
    public boolean isPlus() {
        // False for an invalid license. A missing "crplus" attribute gives parseBoolean(null),
        // which is false.
        return license.isValid() && Boolean.parseBoolean( (String)license.getAttributes().get( "crplus" ) );
    }

    /**
     * Get the original values of changes from the user, that are not saved yet.
     * 
     * @return the values, can be null
     */
    @Nullable
    public Properties getValues() {
        return values;
    }

    /**
     * Check if a configuration action should validate.
     * 
     * @param key the ConfigKey to validate
     * @param validateConditions conditions
     * @return true if the configuration should be validate
     */
    public boolean isValidatable( ConfigKey key, @Nonnull List<ConfigConditionAction> validateConditions ) {
        // Both must hold: a hidden or disabled key is not validated.
        return isEnabled( key.getKey(), validateConditions ) && isVisible( key.getKey(), validateConditions );
    }

    /**
     * Check if a configuration should visible
     * 
     * @param key the property key
     * @param validateConditions conditions
     * @return true if the configuration should be visible.
     */
    public boolean isVisible( String key, @Nonnull List<ConfigConditionAction> validateConditions ) {
        // Visible unless a Visible action says otherwise. Every matching action overwrites the
        // result, so the last one in the list decides.
        boolean visible = true;
        if( validateConditions != null ) {
            for( ConfigConditionAction p : validateConditions ) {
                if( key.equals( p.getKey() ) ) {
                    switch( p.getAction() ) {
                        case Visible:
                            visible = evalCondition( p.getCondition() );
                            break;
                        default:
                    }
                }
            }
        }
        return visible;
    }

    /**
     * Check if a configuration should enabled or disabled
     * 
     * @param key the property key
     * @param validateConditions conditions
     * @return true if the configuration should be enabled.
     */
    public boolean isEnabled( String key, @Nonnull List<ConfigConditionAction> validateConditions ) {
        // Enabled unless an Enable action says otherwise; as in isVisible, the last matching
        // action decides.
        boolean enable = true;
        if( validateConditions != null ) {
            for( ConfigConditionAction p : validateConditions ) {
                if( key.equals( p.getKey() ) ) {
                    switch( p.getAction() ) {
                        case Enable:
                            enable = evalCondition( p.getCondition() );
                            break;
                        default:
                    }
                }
            }
        }
        return enable;
    }

    /**
     * Recursive function to calc a condition
     */
    public boolean evalCondition( ConfigCondition condition ) {
        // Comparisons hold the property key in params[0] and a String value in params[1]. And and
        // Or hold only conditions, and Not holds one in params[0].
        Object[] params = condition.getParams();
        switch( condition.getOp() ) {
            case Equals:
                // Reads the current value, so unsaved changes and defaults take part in the
                // comparison.
                String left = getValue( (String)params[0] );
                return left.equals( params[1] );

            case And:
                boolean res = true;
                for( Object param : params ) {
                    ConfigCondition c = (ConfigCondition)param;
                    // No short-circuit: every operand is evaluated even after the result is
                    // already false.
                    res &= evalCondition( c );
                }
                return res;

            case Or:
                res = false;
                for( Object param : params ) {
                    ConfigCondition c = (ConfigCondition)param;
                    res |= evalCondition( c );
                }
                return res;

            case Not:
                return !evalCondition( (ConfigCondition)params[0] );

            case GT:
                left = getValue( (String)params[0] );
                // An empty value counts as 0, so "" > "-1" is true. The comparison is numeric, so
                // "10" > "9.5" holds although it fails as text.
                if( left.length() == 0 ) {
                    left = "0";
                }
                String right = (String)params[1];
                if( right.length() == 0 ) {
                    right = "0";
                }
                try {
                    // A value that is not a number makes the comparison false rather than
                    // throwing.
                    return Float.parseFloat( left ) > Float.parseFloat( right );
                } catch( NumberFormatException e ) {
                    return false;
                }

            case LT:
                left = getValue( (String)params[0] );
                if( left.length() == 0 ) {
                    left = "0";
                }
                right = (String)params[1];
                if( right.length() == 0 ) {
                    right = "0";
                }
                try {
                    return Float.parseFloat( left ) < Float.parseFloat( right );
                } catch( NumberFormatException e ) {
                    return false;
                }
            case True:
                return true;
            case False:
                return false;
            default:
                // Reached only for an operation with no case above.
                throw new IllegalStateException( "Unknown operation: " + condition.getOp() );
        }
    }

    /**
     * Check that this are the current configuration that is show in the UI.
     * 
     * @return true if the current configuration is the one inside the select box.
     */
    public boolean isCurrentConfigurationSelected() {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        Configuration selected = getConfiguration();
        // Scope and name must both match the configuration that is current in the manager.
        boolean show = current != null && current.getScope() == selected.getScope() &&
            current.getName().equals( selected.getName() );
        // For scope 4 a matching scope and name are not enough; the very same instance is
        // required.
        if( selected.getScope() == 4 ) {
            show &= selected == current;
        }
        return show;
    }
}
