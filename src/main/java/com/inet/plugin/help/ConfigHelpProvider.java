package com.inet.plugin.help;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provider class defining config based help pages.
 * Visibility of the pages will be controlled with the current config mode.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl
{
    /**
     * Both key sets are static, so they are shared by every subclass and loaded at most once per
     * class loader. They are never reloaded, even if the configuration changes later. advancedKeys
     * doubles as the "loaded" marker, and loadKeySets assigns it after normalKeys.
     */
    private static Set<String> normalKeys = null;

    private static Set<String> advancedKeys = null;

    /**
     * @see HelpProviderImpl#HelpProviderImpl(String, int, Permission)
     */
    public ConfigHelpProvider( @Nonnull String helpSetName, int priority, Permission requiredPermission )
    {
        super( helpSetName, priority, requiredPermission );
    }

    /**
     * @see HelpProviderImpl#HelpProviderImpl(String, String, int, Permission)
     */
    public ConfigHelpProvider( @Nonnull String helpPackage, String helpSetFileName, int priority,
                               Permission requiredPermission )
    {
        super( helpPackage, helpSetFileName, priority, requiredPermission );
    }

    /**
     * This method tests if the page is allowed at all and then checks if the page itself, a parent page or a child
     * page is allowed with the current config mode.
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible( HelpPage helpPage )
    {
        if( !super.isVisible( helpPage ) )
        {
            return false;
        }
        // The key sets are loaded lazily on the first visibility check. The check is repeated
        // under the HelpProviderImpl class lock so that concurrent first calls from any subclass
        // load them only once.
        if( advancedKeys == null )
        {
            synchronized( HelpProviderImpl.class )
            {
                if( advancedKeys == null )
                {
                    loadKeySets();
                }
            }
        }
        ConfigMode currentMode = ConfigMode.getCurrent();
        // In help center mode, every page that passed the permission check above is shown,
        // whatever the config mode.
        if( ConfigurationManager.isHelpCenterMode() )
        {
            return true;
        }
        // A page is shown if it or any ancestor is visible in the current mode. Otherwise it is
        // shown if any descendant is visible, so the path down to a visible page stays reachable.
        boolean pageIsShown = isAncestorVisible( helpPage, currentMode );
        if( !pageIsShown )
        {
            return hasVisibleDescendant( helpPage, currentMode );
        }
        return true;
    }

    /**
     * Check current mode and return true if page or any parent is valid for current mode.
     *
     * @param helpPage the current helppage
     * @return true if page is shown
     */
    private boolean isAncestorVisible( HelpPage helpPage, ConfigMode currentMode )
    {
        HelpPage currentPage = helpPage;
        while( currentPage != null )
        {
            String key = currentPage.getKey();
            if( isKeyVisible( key, currentMode ) )
            {
                return true;
            }
            currentPage = currentPage.getParentPage();
        }
        return false;
    }

    /**
     * Check current mode and all descendant pages for validity.
     *
     * @param helpPage the current helppage
     * @return true if page is shown
     */
    private boolean hasVisibleDescendant( HelpPage helpPage, ConfigMode currentMode )
    {
        List<HelpPage> descendants = helpPage.getChildPages();
        for( HelpPage currentPage : descendants )
        {
            String key = currentPage.getKey();
            if( isKeyVisible( key, currentMode ) )
            {
                return true;
            }
            boolean visibleDescendant = hasVisibleDescendant( currentPage, currentMode );
            if( visibleDescendant )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This relies on ConfigMode's ordinal order: advanced-only keys need at least Advanced, and
     * normal keys need at least Normal. A key found in neither set is never visible.
     */
    private boolean isKeyVisible( String key, ConfigMode currentMode )
    {
        if( advancedKeys.contains( key ) && currentMode.ordinal() >= ConfigMode.Advanced.ordinal() )
        {
            return true;
        }
        if( normalKeys.contains( key ) && currentMode.ordinal() >= ConfigMode.Normal.ordinal() )
        {
            return true;
        }
        return false;
    }

    private void loadKeySets()
    {
        CachingConfigurationProvider provider = new CachingConfigurationProvider();
        // Both structures share one caching provider, so the structure providers are fetched only
        // once for the two builds.
        Set<String> advancedKeys =
            collectHelpKeys( new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.getDefault(), true, null, provider ) );
        // all advanced stuff, that is visible with normal config mode will be removed
        Set<String> normalKeys =
            collectHelpKeys( new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.getDefault(), false, null, provider ) );
        // Only keys that appear solely in the advanced structure remain. For example, advanced {a,
        // b, c} minus normal {a, b} leaves {c}.
        advancedKeys.removeAll( normalKeys );
        ConfigHelpProvider.normalKeys = normalKeys;
        ConfigHelpProvider.advancedKeys = advancedKeys;
    }

    /**
     * Create the set of helpkeys found in the config.
     *
     * @param conStruct config structure
     * @return the set of found keys
     */
    private Set<String> collectHelpKeys( ConfigStructure conStruct )
    {
        // Duplicate help keys across groups and categories collapse into one entry. A category
        // without a help key contributes a null entry.
        Set<String> keys = new HashSet<>();
        for( ConfigGroup group : conStruct.getGroups() )
        {
            for( ConfigCategory category : conStruct.getCategories( group.getKey() ) )
            {
                keys.add( category.getHelpKey() );
            }
        }
        return keys;
    }

    /**
     * Configuration provider that caches the config structure providers, so they are not reloaded for every
     * config structure.
     */
    static class CachingConfigurationProvider extends DefaultConfigurationProvider
    {

        /**
         * This field is static, so the first list copied from super is reused by every instance.
         * Later changes to the underlying providers are not seen.
         */
        private static List<ConfigStructureProvider> structureProviders;

        @Override
        public List<ConfigStructureProvider> getStructureProviders()
        {
            // The field is read once into a local so the unsynchronized path returns the same
            // value it tested.
            List<ConfigStructureProvider> providers = structureProviders;
            if( providers == null )
            {
                synchronized( ConfigStructure.class )
                {
                    if( structureProviders == null )
                    {
                        providers = new ArrayList<>( super.getStructureProviders() );
                        structureProviders = providers;
                    }
                    else
                    {
                        providers = structureProviders;
                    }
                }
            }
            return providers;
        }
    }
}
