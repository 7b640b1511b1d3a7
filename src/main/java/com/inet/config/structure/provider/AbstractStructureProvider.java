package com.inet.config.structure.provider;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.list.PairList;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the structure providers with translations and helpers to add properties. The translations are read from
 * the bundle <code>structure.i18n.ConfigStructure</code> beside the package <code>structure</code> of the provider,
 * e.g. <code>com.inet.config.structure.i18n.ConfigStructure</code> for <code>com.inet.config.structure.core</code>.
 */
@InternalApi
public abstract class AbstractStructureProvider implements ConfigStructureProvider
{
    private final I18nMessages messages;

    /**
     * Create a provider that translates with the bundle beside its package.
     */
    protected AbstractStructureProvider()
    {
        // The bundle name is built from the package of the concrete subclass, not of this class.
        String pkg = getClass().getPackage().getName();
        // The cut is at the last ".structure". E.g. com.inet.config.structure.core gives
        // com.inet.config and the bundle com.inet.config.structure.i18n.ConfigStructure. A package
        // without ".structure" is used whole.
        int idx = pkg.lastIndexOf( ".structure" );
        String base = idx < 0 ? pkg : pkg.substring( 0, idx );
        messages = new I18nMessages( base + ".structure.i18n.ConfigStructure", this );
    }

    /**
     * Translate a key with the language of the settings.
     *
     * @param settings the current settings
     * @param key the key of the message
     * @param args the arguments of the message
     * @return the translated message
     */
    @Nonnull
    public String translate( @Nonnull ConfigStructureSettings settings, @Nonnull String key, Object... args )
    {
        return translate( settings.getLocale(), key, args );
    }

    /**
     * Translate a key.
     *
     * @param locale the language
     * @param key the key of the message
     * @param args the arguments of the message
     * @return the translated message
     */
    @Nonnull
    public String translate( @Nonnull Locale locale, @Nonnull String key, Object... args )
    {
        return messages.getMsg( locale, key, args );
    }

    /**
     * Checks whether the configuration belongs to a desktop application without the web server, which has no users
     * and logins.
     *
     * @return true if the web server plugin is not loaded
     */
    protected boolean isDesigner()
    {
        // Only whether the plugin "webserver" is loaded decides this.
        return !ServerPluginManager.getInstance().isPluginLoaded( "webserver" );
    }

    /**
     * Adds a property for a configuration key. The type of the property follows the type of the key: a checkbox for
     * booleans, a number field for numbers and else a text field. The properties are sorted in the order they are
     * added.
     *
     * @param result the properties to add to
     * @param key the configuration key
     * @param settings the current settings
     */
    protected void addTo( @Nonnull Set<ConfigProperty> result, @Nonnull ConfigKey key, @Nonnull ConfigStructureSettings settings )
    {
        String name = key.getKey();
        // Sort ids step by 100 with the number of properties already in the set. E.g. the first
        // property gets 100 and the third gets 300, so the order of adding is the display order.
        int sortid = (result.size() + 1) * 100;
        String value = settings.getValue( key );
        // Only the exact Boolean class gets a checkbox. Any Number subclass, e.g. Integer or Long,
        // gets a number field, and every other type a text field.
        if( key.getType() == Boolean.class )
        {
            // The configuration key itself is used as the message key for the label.
            result.add( new BooleanConfigProperty( sortid, name, ConfigProperty.BOOLEAN, null, translate( settings, name ), null, value ) );
        }
        else
        {
            String type = Number.class.isAssignableFrom( key.getType() ) ? ConfigProperty.FIX_NUMBER : ConfigProperty.SIMPLE_TEXT;
            result.add( new ConfigProperty( sortid, name, type, translate( settings, name ), value, null, null ) );
        }
    }

    /**
     * Adds a property for a key that is not a configuration key, e.g. a setting of a login provider.
     *
     * @param result the properties to add to
     * @param key the key of the property
     * @param type the type of the property, one of the type constants of {@link ConfigProperty}
     * @param defaultValue the value if the settings have none
     * @param settings the current settings
     */
    protected void addTo( @Nonnull Set<ConfigProperty> result, @Nonnull String key, @Nonnull String type, @Nullable String defaultValue,
                          @Nonnull ConfigStructureSettings settings )
    {
        // The default replaces only a missing value; an empty string from the settings is kept.
        String value = settings.getValue( key );
        // Sort ids follow the same rule as for configuration keys: 100 times the position in
        // adding order.
        result.add( new ConfigProperty( (result.size() + 1) * 100, key, type, translate( settings, key ), value != null ? value : defaultValue,
                                        null, null ) );
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default adds no conditions.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> result, @Nonnull String categoryKey, boolean configValues,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // no conditions by default
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default executes no actions.
     */
    @Override
    public void action( @Nonnull String action, @Nonnull ArrayList<ConfigValidationMsg> result, @Nonnull ConfigStructureSettings settings )
    {
        // no actions by default
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default has no select values.
     */
    @Override
    @Nullable
    public List<LocalizedKey> getSelectValues( @Nonnull String key, String category, ConfigStructureSettings settings )
    {
        // Null, not an empty list, means this provider offers no select values.
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default vetoes no category.
     */
    @Override
    public PairList<String, String> getCategoryVetoes( boolean selectWarning, ConfigStructureSettings settings )
    {
        // A new empty list on each call, so callers may add to it.
        return new PairList<>();
    }

    /**
     * {@inheritDoc}
     * <p>
     * The core providers belong to the server, not to an application.
     */
    @Override
    public String getApplicationKey()
    {
        // Null means no application key.
        return null;
    }
}
