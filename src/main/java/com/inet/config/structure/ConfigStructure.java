package com.inet.config.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.list.PairList;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.SystemEventLog;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider class for all configuration structures.
 */
@InternalApi
public class ConfigStructure
{
    @Nonnull
    private final ConfigStructureSettings settings;

    private final boolean advanced;

    /**
     * Filled only by loadCategories and never cleared, so category lists are computed once per
     * group key for each instance.
     */
    private Map<String, List<ConfigCategory>> categoryCache = new HashMap<>();

    private ConfigurationProvider configProvider;

    /**
     * Create a new instance to access the config structures.
     * 
     * @param configuration the configuration to use
     * @param locale the locale
     * @param advanced true, if advanced is activated
     * @param values the set values
     * @param configProvider provides access to custom parts of a configuration set. If null the real server
     *            configuration will be used.
     */
    public ConfigStructure( @Nonnull Configuration configuration, @Nonnull Locale locale, boolean advanced,
                            @Nullable Properties values, @Nullable ConfigurationProvider configProvider )
    {
        this.settings = new ConfigStructureSettings( configuration, locale, values );
        this.advanced = advanced;
        // Without a provider, the server's own configuration is used through
        // DefaultConfigurationProvider.
        this.configProvider = configProvider != null ? configProvider : new DefaultConfigurationProvider();
    }

    /**
     * Get the list of all {@link ConfigGroup}s that are registered on the server.
     * 
     * @return the list of groups
     */
    @Nonnull
    public List<ConfigGroup> getGroups()
    {
        // A set, so a group added by several providers appears once, as decided by ConfigGroup
        // equality.
        Set<ConfigGroup> set = new HashSet<ConfigGroup>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            provider.addGroupsTo( set, advanced, settings );
        }
        // at least one category in a group is necessary or it is not shown
        List<ConfigGroup> empty = new ArrayList<ConfigGroup>();
        for( ConfigGroup group : set )
        {
            // This calls loadCategories directly, not getCategories. Every call to getGroups
            // rebuilds the categories and replaces the cached lists.
            if( loadCategories( group.getKey() ).size() == 0 )
            {
                empty.add( group );
            }
        }
        set.removeAll( empty );

        List<ConfigGroup> list = new ArrayList<ConfigGroup>( set );
        Collections.sort( list );
        return list;
    }

    /**
     * Get the list of {@link ConfigCategory}s that are associated with a {@link ConfigGroup} by key.
     * 
     * @param groupKey the groups key
     * @return the list of categories
     */
    @Nonnull
    public List<ConfigCategory> getCategories( String groupKey )
    {
        // Empty lists are cached too, so a group without categories is not loaded again.
        List<ConfigCategory> list = categoryCache.get( groupKey );
        if( list == null )
        {
            list = loadCategories( groupKey );
        }
        return list;
    }

    /**
     * Check the categoryVetoes and create the list of valid {@link ConfigCategory}.
     * 
     * @param groupKey the key of the group to filter
     * @return the valid categories.
     */
    private List<ConfigCategory> loadCategories( String groupKey )
    {
        Set<ConfigCategory> set = new HashSet<ConfigCategory>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            provider.addCategoriesTo( set, groupKey, advanced, settings );
        }

        // Vetoes from every provider apply to the categories of every provider. A veto pair holds
        // the group key first and the category key second.
        List<String> vetoed = new ArrayList<String>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            PairList<String, String> categoryVetoes = provider.getCategoryVetoes( advanced, settings );
            for( int i = 0; i < categoryVetoes.size(); i++ )
            {
                // A null groupKey matches no veto pair.
                if( categoryVetoes.get( i ).getFirst().equals( groupKey ) )
                {
                    vetoed.add( categoryVetoes.get( i ).getSecond() );
                }
            }
        }
        for( Iterator<ConfigCategory> it = set.iterator(); it.hasNext(); )
        {
            if( vetoed.contains( it.next().getKey() ) )
            {
                it.remove();
            }
        }

        List<ConfigCategory> list = new ArrayList<ConfigCategory>( set );
        Collections.sort( list );
        categoryCache.put( groupKey, list );
        return list;
    }

    /**
     * Get the icon to represent a {@link ConfigCategory}s.
     * 
     * @param categoryKey the key of the category
     * @return the icon, never null
     */
    @Nonnull
    public static URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // This is static and ignores the instance provider. Built-in providers are asked before
        // plugin providers, and the first non-null URL wins.
        for( ConfigStructureProvider provider : new DefaultConfigurationProvider().getStructureProviders() )
        {
            URL url = provider.getCategoryIcon( categoryKey );
            if( url != null )
            {
                return url;
            }
        }
        for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) )
        {
            URL url = provider.getCategoryIcon( categoryKey );
            if( url != null )
            {
                return url;
            }
        }
        // A category with no icon throws instead of returning null.
        throw new IllegalStateException( "Icon not found for category :" + categoryKey );
    }

    /**
     * Get the list of {@link ConfigConditionAction}s for a category.
     *
     * @param categoryKey the category for which the conditions are searched
     * @return a list of conditions
     */
    @Nonnull
    public List<ConfigConditionAction> getConditions( @Nonnull String categoryKey )
    {
        // A list, not a set, so duplicate conditions are kept in provider order.
        List<ConfigConditionAction> list = new ArrayList<ConfigConditionAction>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            provider.addConditionsTo( list, categoryKey, advanced, settings );
        }
        return list;
    }

    /**
     * Get the list of all {@link ConfigPropertyGroup}s that are registered on the server.
     * 
     * @param categoryKey the category key
     * @return the list of PropertyGroup
     */
    @Nonnull
    public List<ConfigPropertyGroup> getPropertyGroups( @Nonnull String categoryKey )
    {
        Set<ConfigPropertyGroup> set = new HashSet<ConfigPropertyGroup>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            provider.addPropertyGroupsTo( set, categoryKey, advanced, settings );
        }
        List<ConfigPropertyGroup> groups = new ArrayList<ConfigPropertyGroup>( set );
        Collections.sort( groups );
        return groups;
    }

    /**
     * Get the list of all {@link ConfigProperty}s for a {@link ConfigPropertyGroup}
     * 
     * @param propertyGroupKey the group key
     * @return the list of Properties
     */
    @Nonnull
    public List<ConfigProperty> getProperties( @Nonnull String propertyGroupKey )
    {
        Set<ConfigProperty> set = new HashSet<ConfigProperty>();
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            provider.addPropertiesTo( set, propertyGroupKey, advanced, settings );
        }
        List<ConfigProperty> sortedProperties = new ArrayList<ConfigProperty>( set );
        Collections.sort( sortedProperties );
        return sortedProperties;
    }

    /**
     * Validates all groups and categories for global state, or all conditions within a category.
     * 
     * @param categoryKey the category to check, null if global properties should be checked.
     * @return the list of ConfigValidationMsg or an empty list.
     */
    @Nonnull
    public List<ConfigValidationMsg> validate( @Nullable String categoryKey )
    {
        ArrayList<ConfigValidationMsg> messageList = new ArrayList<>();

        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        // Conditions of all visible categories are collected even when a single category is
        // validated. Each provider decides which ones to use. getGroups also refreshes the
        // category cache.
        for( ConfigGroup group : getGroups() )
        {
            for( ConfigCategory category : getCategories( group.getKey() ) )
            {
                conditions.addAll( getConditions( category.getKey() ) );
            }
        }

        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            provider.validate( categoryKey, messageList, conditions, settings );
        }

        return messageList;
    }

    /**
     * Execute an action.
     *
     * @param actionKey the key of the action
     * @return the list of ConfigValidationMsg or an empty list
     */
    @Nonnull
    public List<ConfigValidationMsg> action( @Nonnull String actionKey )
    {
        ArrayList<ConfigValidationMsg> messageList = new ArrayList<>();
        switch( actionKey )
        {
            // The restart action is handled here and is never passed to the providers.
            case "action.restart":
            {
                try
                {
                    restartServer();
                }
                catch( Throwable e )
                {
                    messageList.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                              StringFunctions.getUserFriendlyErrorMessage( e ),
                                                              actionKey ) );
                }
            }
            break;

            default:
                for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
                {
                    provider.action( actionKey, messageList, settings );
                }
        }
        return messageList;
    }

    /**
     * Exit the server after a short delay with the exit code from the system property restart.exitcode.
     *
     * @throws Throwable if the exit code is not set or not a number
     */
    public static void restartServer() throws Throwable
    {
        // A missing property gives Integer.valueOf(null), which throws NumberFormatException like
        // any other non-number. Nothing is logged and no thread is started in that case.
        final int exitCode = Integer.valueOf( System.getProperty( "restart.exitcode" ) );
        SystemEventLog.ServerRestarted.log();
        Thread t = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The 2 second delay lets the calling thread return its result before the JVM
                    // exits.
                    Thread.sleep( 2000 );
                }
                catch( InterruptedException e )
                {
                    // An interrupt during the delay cancels the exit.
                    return;
                }
                LogManager.getConfigLogger().status( "Restarting server!" );
                System.exit( exitCode );
            }
        } );
        t.start();
    }

    /**
     * Save all settings in the configuration.
     * 
     * @throws RuntimeException if a save error happens
     * @return the state what must or should happen after the save
     */
    public SaveState save() throws RuntimeException
    {
        // SAVE is returned even when there are no values or no provider claims a key.
        SaveState save = SaveState.SAVE;

        // a value that is handled by a provider is not saved directly to the settings
        Map<String, String> settingsValues = (Map)settings.getValues();
        next: for( Map.Entry<String, String> property : settingsValues.entrySet() )
        {
            String key = property.getKey();
            String value = property.getValue();
            for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
            {
                // The first provider that returns more than NONE owns the key. Later providers are
                // not asked, and the key is not written to the settings.
                SaveState handled = provider.save( key, value, settings );
                // This depends on the declaration order NONE, SAVE, RELOAD. The result is the
                // highest state of all keys, so one RELOAD wins over any number of SAVE.
                if( handled.ordinal() > SaveState.NONE.ordinal() )
                {
                    if( handled.ordinal() > save.ordinal() )
                    {
                        save = handled;
                    }
                    continue next;
                }
            }
            settings.save( key, value );
        }
        return save;
    }

    /**
     * Get all possible Select values for the key.
     *
     * @param key a key of a config element with a select type
     * @param filter the filter if given
     * @return a list of the combobox elements
     */
    @Nonnull
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String filter )
    {
        for( ConfigStructureProvider provider : configProvider.getStructureProviders() )
        {
            List<LocalizedKey> list = provider.getSelectValues( key, filter, settings );
            // Null means the provider does not handle the key. An empty list still ends the
            // search.
            if( list != null )
            {
                return list;
            }
        }
        return Collections.emptyList();
    }

    public ConfigurationProvider getConfigProvider()
    {
        return configProvider;
    }

    /**
     * The state how the config must handle by save
     */
    public enum SaveState
    {
        /** not handled by the provider */
        NONE,
        /** save and normal run */
        SAVE,
        /** save and reload */
        RELOAD
    }

    /**
     * Get a representation of the settings.
     * 
     * @return the settings
     */
    public ConfigStructureSettings getSettings()
    {
        return settings;
    }

}
