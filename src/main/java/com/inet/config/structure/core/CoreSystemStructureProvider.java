/*
 * Builds the system part of the configuration UI. It adds one group with the categories license,
 * web server, logging, paths and mail, all driven by the CATEGORIES array. Each category's order,
 * help page, icon and property group name are derived from its key by name(). Properties are added
 * per property group, with extra ones only in the advanced view. Enable conditions tie the POP3
 * and login fields to the selected authentication id. Validation checks ranges and paths, and
 * flags restarts for the port and the data path. Saving converts the license list and encrypts the
 * mail password. The license trial action goes through requestTrialLicenseKey, which always
 * throws, so it ends in an error message.
 */
package com.inet.config.structure.core;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ConfigValidationMsg.Type;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.MailAuthenticationMethod;
import com.inet.mail.MailEncryption;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the categories for the system: license, web server, logging, paths and mail server.
 */
public class CoreSystemStructureProvider extends AbstractStructureProvider
{

    /**
     * Instance for registering the default structure provider and for the translations of the core.
     */
    public static final CoreSystemStructureProvider INSTANCE = new CoreSystemStructureProvider();

    /**
     * Order 100 in addGroupsTo puts this group before the components group, which uses 300.
     */
    private static final String GROUP_SYSTEM = "categorygroup.system";

    private static final String CATEGORY_LICENSE = "category.license";

    private static final String CATEGORY_WEBSERVER = "category.webserver";

    private static final String CATEGORY_LOGGING = "category.logging";

    private static final String CATEGORY_PATHS = "category.paths";

    private static final String CATEGORY_MAIL = "category.mail";

    /** the categories in their order, each has one property group "group.NAME" and the help page "system-NAME" */
    private static final String[] CATEGORIES = { CATEGORY_LICENSE, CATEGORY_WEBSERVER, CATEGORY_LOGGING, CATEGORY_PATHS, CATEGORY_MAIL };

    /**
     * Requests a trial license key for the running application. The core can not create license keys, a trial
     * license key must be requested from the vendor of the application and added to the configuration.
     *
     * @return never
     * @throws IllegalStateException always, because no trial license key is available
     */
    @Nonnull
    public static String requestTrialLicenseKey() throws IllegalStateException
    {
        // Callers such as action rely on this exception: its message is shown to the user as the
        // validation text.
        throw new IllegalStateException( "No trial license key is available. Please request a license key from the vendor and add it to the configuration." );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // A single group holds every category of this provider.
        groups.add( new ConfigGroup( 100, GROUP_SYSTEM, translate( settings, GROUP_SYSTEM ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( GROUP_SYSTEM.equals( groupKey ) )
        {
            for( int i = 0; i < CATEGORIES.length; i++ )
            {
                String key = CATEGORIES[i];
                // The index sets the order, and the key suffix sets the help page. For example,
                // CATEGORY_LOGGING at index 2 gets order 300 and help page "system-logging".
                categories.add( new ConfigCategory( (i + 1) * 100, key, translate( settings, key ), "system-" + name( key ) ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        for( String key : CATEGORIES )
        {
            if( key.equals( categoryKey ) )
            {
                // The icon name is derived from the key, so "category.mail" loads "mail_48.png"
                // from this class's package.
                return getClass().getResource( name( key ) + "_48.png" );
            }
        }
        // An unknown category has no icon.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        for( String key : CATEGORIES )
        {
            if( key.equals( categoryKey ) )
            {
                // The group name follows the pattern "group." plus the category name, which must
                // match the case labels in addPropertiesTo. For example, "category.paths" yields
                // "group.paths".
                propertyGroups.add( new ConfigPropertyGroup( 100, "group." + name( key ) ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case "group.license":
                // The license group consists only of the custom license property, which is built
                // from the current settings.
                properties.add( new LicenseConfigProperty( settings ) );
                break;
            case "group.webserver":
                addTo( properties, ConfigKey.LISTENER_PORT, settings );
                if( advanced )
                {
                    // Passing an explicit type such as MULTILINE_TEXT, FILE, DIRECTORY or PASSWORD
                    // picks the editor instead of the key's default.
                    addTo( properties, ConfigKey.SERVLET_FILTER, settings );
                    addTo( properties, ConfigKey.CROSSDOMAIN_XML.getKey(), ConfigProperty.MULTILINE_TEXT, null, settings );
                    addTo( properties, ConfigKey.ROBOTS_TXT.getKey(), ConfigProperty.MULTILINE_TEXT, null, settings );
                }
                break;
            case "group.logging":
                addTo( properties, ConfigKey.LOG_FILE.getKey(), ConfigProperty.FILE, null, settings );
                addTo( properties, ConfigKey.LOG_ENGINE, settings );
                addTo( properties, ConfigKey.LOG_DRIVER, settings );
                addTo( properties, ConfigKey.LOG_MAXSIZE, settings );
                addTo( properties, ConfigKey.LOG_MAXNUMBER, settings );
                if( advanced )
                {
                    addTo( properties, ConfigKey.LOG_DATEFORMAT, settings );
                    addTo( properties, ConfigKey.EVENT_LOG_PATH.getKey(), ConfigProperty.DIRECTORY, null, settings );
                }
                break;
            case "group.paths":
                addTo( properties, ConfigKey.APP_DATA_PATH.getKey(), ConfigProperty.DIRECTORY, null, settings );
                if( advanced )
                {
                    addTo( properties, ConfigKey.LIB_DIRECTORY, settings );
                }
                break;
            case "group.mail":
                addTo( properties, ConfigKey.MAIL_SMTPHOST, settings );
                addTo( properties, ConfigKey.MAIL_SMTPPORT, settings );
                List<LocalizedKey> encryptions = new ArrayList<>();
                // Encryption options use the enum constant name as the stored value, and the label
                // is translated from "mail.encryption.NAME".
                for( MailEncryption encryption : MailEncryption.values() )
                {
                    encryptions.add( new LocalizedKey( encryption.name(), translate( settings, "mail.encryption." + encryption.name() ) ) );
                }
                addSelect( properties, ConfigKey.MAIL_ENCRYPTION, encryptions, settings );
                List<LocalizedKey> methods = new ArrayList<>();
                // Authentication options use the numeric id as the stored value, so the conditions
                // in addConditionsTo compare against these id strings. Each label comes from the
                // name returned by fromID(id).
                for( int id = 0; id < MailAuthenticationMethod.values().length; id++ )
                {
                    methods.add( new LocalizedKey( String.valueOf( id ),
                                                   translate( settings, "mail.authentication." + MailAuthenticationMethod.fromID( id ).name() ) ) );
                }
                addSelect( properties, ConfigKey.MAIL_AUTHENTICATION, methods, settings );
                addTo( properties, ConfigKey.MAIL_POP3HOST, settings );
                addTo( properties, ConfigKey.MAIL_POP3PORT, settings );
                addTo( properties, ConfigKey.MAIL_USER, settings );
                // The password is shown as a password field. On save it is encrypted by save().
                addTo( properties, ConfigKey.MAIL_PASSWORD.getKey(), ConfigProperty.PASSWORD, null, settings );
                addTo( properties, ConfigKey.MAIL_SENDER, settings );
                break;
            default:
        }
    }

    /**
     * The POP3 server is only used for the POP3 authentication, user and password not without authentication.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String categoryKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Only the mail category has enable rules.
        if( CATEGORY_MAIL.equals( categoryKey ) )
        {
            ConditionGenerator generator = new ConditionGenerator();
            ConditionGenerator.ConditionBuilderEmpty builder = generator.createCondition();
            // The POP3 host and port are enabled only when the authentication id is "2" or "3".
            ConfigCondition pop3 = builder.or( builder.property( ConfigKey.MAIL_AUTHENTICATION ).equals().value( "2" ),
                                               builder.property( ConfigKey.MAIL_AUTHENTICATION ).equals().value( "3" ) );
            // User and password are enabled for any authentication id other than "0".
            ConfigCondition authentication = builder.not( builder.property( ConfigKey.MAIL_AUTHENTICATION ).equals().value( "0" ) );
            conditions.add( generator.enableActionFor( pop3, ConfigKey.MAIL_POP3HOST ) );
            conditions.add( generator.enableActionFor( pop3, ConfigKey.MAIL_POP3PORT ) );
            conditions.add( generator.enableActionFor( authentication, ConfigKey.MAIL_USER ) );
            conditions.add( generator.enableActionFor( authentication, ConfigKey.MAIL_PASSWORD ) );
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
        if( CATEGORY_WEBSERVER.equals( categoryKey ) )
        {
            // A listener port must lie between 1 and 65535, and changing it requires a restart.
            validator.validateNumberRange( ConfigKey.LISTENER_PORT, 1, 65535 );
            validator.checkNeedRestart( ConfigKey.LISTENER_PORT );
        }
        else if( CATEGORY_LOGGING.equals( categoryKey ) )
        {
            // The log file must be writable, and the size and count limits must be non-negative
            // integers.
            validator.checkWritableFilePossible( ConfigKey.LOG_FILE );
            validator.validateNumberRange( ConfigKey.LOG_MAXSIZE, 0, Integer.MAX_VALUE );
            validator.validateNumberRange( ConfigKey.LOG_MAXNUMBER, 0, Integer.MAX_VALUE );
        }
        else if( CATEGORY_PATHS.equals( categoryKey ) )
        {
            // The data path must exist, and changing it requires a restart.
            validator.checkDirectoryExists( ConfigKey.APP_DATA_PATH );
            validator.checkNeedRestart( ConfigKey.APP_DATA_PATH );
        }
        else if( CATEGORY_MAIL.equals( categoryKey ) )
        {
            validator.validateNumberRange( ConfigKey.MAIL_SMTPPORT, 1, 65535 );
            // The POP3 port range is checked only when settings.isValidatable accepts the key
            // under the passed conditions.
            if( settings.isValidatable( ConfigKey.MAIL_POP3PORT, conditions ) )
            {
                validator.validateNumberRange( ConfigKey.MAIL_POP3PORT, 1, 65535 );
            }
            validator.validateEmails( ConfigKey.MAIL_SENDER );
        }
    }

    /**
     * Adds a trial license key on the action {@link LicenseConfigProperty#ACTION_TRIAL_LICENSE}.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void action( @Nonnull String action, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        if( LicenseConfigProperty.ACTION_TRIAL_LICENSE.equals( action ) )
        {
            try
            {
                // Because requestTrialLicenseKey always throws, the code after this call does not
                // run, and the catch below adds an Invalid message with the user-friendly error
                // text.
                String key = requestTrialLicenseKey();
                String keys = settings.getOriginalValue( ConfigKey.LICENSEKEY );
                // A new key is placed in front of the existing comma-separated keys. For example,
                // "T" with existing "A" becomes "T,A", and with no existing keys it is just "T".
                settings.save( ConfigKey.LICENSEKEY, keys.isEmpty() ? key : key + "," + keys );
                // The Reload type is attached to LICENSEKEY.
                messages.add( new ConfigValidationMsg( Type.Reload, translate( settings, "license.trial.added" ), ConfigKey.LICENSEKEY ) );
            }
            catch( RuntimeException e )
            {
                messages.add( new ConfigValidationMsg( Type.Invalid, StringFunctions.getUserFriendlyErrorMessage( e ), ConfigKey.LICENSEKEY ) );
            }
        }
    }

    /**
     * Saves the license list of the UI as license keys and the mail password encrypted.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        if( ConfigKey.LICENSEKEY.getKey().equals( key ) )
        {
            // The UI sends the license list in its own form, which is converted to the stored key
            // list before saving.
            settings.save( ConfigKey.LICENSEKEY, LicenseConfigProperty.convertToLicenseList( value ) );
            return SaveState.SAVE;
        }
        if( ConfigKey.MAIL_PASSWORD.getKey().equals( key ) )
        {
            // Null and empty passwords are saved unchanged, so clearing the field stores an empty
            // value rather than an encrypted one. Any other value is stored encrypted.
            settings.save( ConfigKey.MAIL_PASSWORD, value == null || value.isEmpty() ? value : Encryption.encrypt( value ) );
            return SaveState.SAVE;
        }
        // Any other key is reported as NONE.
        return SaveState.NONE;
    }

    /**
     * Adds a select box for a configuration key.
     *
     * @param properties the properties to add to
     * @param key the configuration key
     * @param options the options
     * @param settings the current settings
     */
    private void addSelect( @Nonnull Set<ConfigProperty> properties, @Nonnull ConfigKey key, @Nonnull List<LocalizedKey> options,
                            @Nonnull ConfigStructureSettings settings )
    {
        // The order is one slot after the properties already in the set. For example, after SMTP
        // host and port it gets 300.
        properties.add( new SelectConfigProperty( (properties.size() + 1) * 100, key.getKey(), ConfigProperty.SIMPLE_TEXT,
                                                  translate( settings, key.getKey() ), settings.getValue( key ), null, options ) );
    }

    /**
     * @param categoryKey the key of a category
     * @return the name of the category without the prefix "category."
     */
    @Nonnull
    private static String name( @Nonnull String categoryKey )
    {
        // This strips the fixed prefix, so "category.mail" becomes "mail". It expects every key in
        // CATEGORIES to start with "category.".
        return categoryKey.substring( "category.".length() );
    }
}
