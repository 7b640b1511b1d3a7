/*
 * Builds the components part of the configuration UI. It adds one group holding a plugins category
 * and a jobs category. The plugins category gets one checkbox per available plugin that is not
 * flagged "core", with the checkbox state read from the map stored in ConfigKey.PLUGINS_ACTIVATED.
 * The save method folds each plugin checkbox back into that map and writes the map as JSON. The
 * validate method compares the original map with the edited one to decide whether a restart is
 * needed.
 */
package com.inet.config.structure.core;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the categories for the components: the activation of the plugins and the job settings.
 */
public class CoreComponentsStructureProvider extends AbstractStructureProvider
{

    /**
     * These keys serve both as identifiers in the structure and as translation keys for the
     * labels.
     */
    private static final String GROUP_COMPONENTS = "categorygroup.components";

    private static final String CATEGORY_PLUGINS = "category.plugins";

    private static final String CATEGORY_JOBS = "category.jobs";

    private static final String GROUP_PLUGINS = "group.plugins";

    private static final String GROUP_JOBS = "group.jobs";

    /** the prefix of the property of a plugin, followed by the plugin id */
    private static final String PLUGIN_PREFIX = ConfigKey.PLUGINS_ACTIVATED.getKey() + ".";

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Order 300 places this group after the system group, which uses 100.
        groups.add( new ConfigGroup( 300, GROUP_COMPONENTS, translate( settings, GROUP_COMPONENTS ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( GROUP_COMPONENTS.equals( groupKey ) )
        {
            // The fourth argument names the help page of the category.
            categories.add( new ConfigCategory( 100, CATEGORY_PLUGINS, translate( settings, CATEGORY_PLUGINS ), "components-plugins" ) );
            categories.add( new ConfigCategory( 200, CATEGORY_JOBS, translate( settings, CATEGORY_JOBS ), "components-jobs" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case CATEGORY_PLUGINS:
                // getClass().getResource resolves the name relative to the package of the runtime
                // class, so the icons must sit next to this class.
                return getClass().getResource( "plugins_48.png" );
            case CATEGORY_JOBS:
                return getClass().getResource( "jobs_48.png" );
            default:
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case CATEGORY_PLUGINS:
                propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_PLUGINS ) );
                break;
            case CATEGORY_JOBS:
                propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_JOBS ) );
                break;
            default:
        }
    }

    /**
     * Adds a checkbox for every plugin that is not part of the core, and the job settings.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case GROUP_PLUGINS:
                ServerPluginManager pluginManager = ServerPluginManager.getInstance();
                // The stored value holds the explicit activation for each plugin id. Plugins with
                // no entry fall back to their flags below.
                Map<String, Boolean> activated = activatedPlugins( settings.getValue( ConfigKey.PLUGINS_ACTIVATED ) );
                String[] ids = pluginManager.getAvailablePlugins();
                // Sorting matters because each order number comes from the current set size, so
                // the checkboxes appear in alphabetical id order.
                Arrays.sort( ids );
                for( String id : ids )
                {
                    ServerPluginDescription description = pluginManager.getPluginDescription( id );
                    // A plugin without a description gets no flags. It is then treated as neither
                    // core nor optional, so it defaults to active.
                    List<String> flags = description != null ? description.getFlags() : new ArrayList<>();
                    if( flags.contains( "core" ) )
                    {
                        continue;
                    }
                    Boolean active = activated.get( id );
                    // An explicit entry wins. Otherwise a plugin is active unless it is flagged
                    // "optional". For example, an optional plugin with no entry shows false, and a
                    // plain plugin with no entry shows true.
                    boolean value = active != null ? active.booleanValue() : !flags.contains( "optional" );
                    // The order is (size + 1) * 100, so the first checkbox in an empty set gets
                    // 100 and the next 200. The property key is PLUGIN_PREFIX followed by the id,
                    // which save and validate strip off again.
                    properties.add( new BooleanConfigProperty( (properties.size() + 1) * 100, PLUGIN_PREFIX + id, ConfigProperty.BOOLEAN, null, id,
                                                               null, String.valueOf( value ) ) );
                }
                break;
            case GROUP_JOBS:
                addTo( properties, ConfigKey.JOB_CONCURRENT_TASKS, settings );
                addTo( properties, ConfigKey.JOB_TIMEOUT, settings );
                addTo( properties, ConfigKey.JOB_TIMEOUT_HARDKILL, settings );
                if( advanced )
                {
                    // This setting is offered only in the advanced view.
                    addTo( properties, ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED, settings );
                }
                break;
            default:
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        if( CATEGORY_JOBS.equals( categoryKey ) )
        {
            // All three job settings must be non-negative integers.
            validator.validateNumberRange( ConfigKey.JOB_CONCURRENT_TASKS, 0, Integer.MAX_VALUE );
            validator.validateNumberRange( ConfigKey.JOB_TIMEOUT, 0, Integer.MAX_VALUE );
            validator.validateNumberRange( ConfigKey.JOB_TIMEOUT_HARDKILL, 0, Integer.MAX_VALUE );
        }
        else if( CATEGORY_PLUGINS.equals( categoryKey ) )
        {
            // the plugins are loaded on start, a changed activation needs a restart
            Map<String, Boolean> original = activatedPlugins( settings.getOriginalValue( ConfigKey.PLUGINS_ACTIVATED ) );
            // The original map is copied so that it stays unchanged for the comparison, and edited
            // checkboxes overwrite the copied entries.
            Map<String, Boolean> changed = new HashMap<>( original );
            Properties values = settings.getValues();
            // If no values were edited, the two maps are equal.
            if( values != null )
            {
                for( String key : values.stringPropertyNames() )
                {
                    if( key.startsWith( PLUGIN_PREFIX ) )
                    {
                        // A checkbox value parses with Boolean.valueOf, so anything other than
                        // "true" (ignoring case) counts as inactive.
                        changed.put( key.substring( PLUGIN_PREFIX.length() ), Boolean.valueOf( values.getProperty( key ) ) );
                    }
                }
            }
            Json json = new Json();
            // Both maps are serialized with the same Json instance and handed over as the new and
            // old values of PLUGINS_ACTIVATED.
            validator.checkNeedRestart( ConfigKey.PLUGINS_ACTIVATED, json.toJson( changed ), json.toJson( original ) );
        }
    }

    /**
     * Saves the checkbox of a plugin into {@link ConfigKey#PLUGINS_ACTIVATED}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only plugin checkboxes are handled here. Every other key is reported as NONE.
        if( !key.startsWith( PLUGIN_PREFIX ) )
        {
            return SaveState.NONE;
        }
        // The map is read with getOriginalValue, the one entry of this checkbox is replaced, and
        // the whole map is written back as JSON. For example, saving "<prefix>foo" = "false" sets
        // foo to false and keeps every other entry.
        Map<String, Boolean> activated = activatedPlugins( settings.getOriginalValue( ConfigKey.PLUGINS_ACTIVATED ) );
        activated.put( key.substring( PLUGIN_PREFIX.length() ), Boolean.valueOf( value ) );
        settings.save( ConfigKey.PLUGINS_ACTIVATED, new Json().toJson( activated ) );
        return SaveState.SAVE;
    }

    /**
     * @param value the value of {@link ConfigKey#PLUGINS_ACTIVATED}
     * @return the activation by plugin id
     */
    @Nonnull
    private static Map<String, Boolean> activatedPlugins( String value )
    {
        // This delegates to the key's own converter, which must yield a non-null map for the
        // callers above.
        return ConfigKey.PLUGINS_ACTIVATED.convert( value );
    }
}
