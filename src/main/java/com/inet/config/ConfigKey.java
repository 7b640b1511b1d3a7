package com.inet.config;

import com.inet.annotations.PublicApi;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.logging.LogLevelsDefaults;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The keys of the server configuration, each with its property name, its default value and the type of its value.
 *
 * @see Configuration#get(ConfigKey)
 * @see ConfigValue
 */
@PublicApi
public final class ConfigKey
{
    /**
     * Must stay above the constants: each constructor registers itself here during static
     * initialization, and a map declared later would still be null then, giving a
     * NullPointerException.
     */
    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    /** The port of the web server. */
    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", "9000", Integer.class );

    /** The folder for the data of the application, empty for the default folder. */
    public static final ConfigKey APP_DATA_PATH = new ConfigKey( "appdata.path", "", String.class );

    /** The log levels of the modules as JSON object, e.g. <code>{'Reporting':4,'Config':4}</code>. */
    public static final ConfigKey LOG_LEVELS = new ConfigKey( "log.levels", "{}", LogLevelsDefaults.class );

    /** The log file, empty to log to the console. */
    public static final ConfigKey LOG_FILE = new ConfigKey( "log.file", "", String.class );

    /** If the log output of the server is enabled. */
    public static final ConfigKey LOG_ENGINE = new ConfigKey( "log.engine", "true", Boolean.class );

    /** If the log output of the JDBC drivers is enabled. */
    public static final ConfigKey LOG_DRIVER = new ConfigKey( "log.driver", "false", Boolean.class );

    /** The size of a log file in MB before it is archived. */
    public static final ConfigKey LOG_MAXSIZE = new ConfigKey( "log.maxsize", "10", Integer.class );

    /** The number of archived log files to keep, 0 to keep all. */
    public static final ConfigKey LOG_MAXNUMBER = new ConfigKey( "log.maxnumber", "10", Integer.class );

    /** The date format of the log lines. */
    public static final ConfigKey LOG_DATEFORMAT = new ConfigKey( "log.dateformat", "yyyy-MM-dd HH:mm:ss", String.class );

    /** The folder of the event logs, empty for the default folder. */
    public static final ConfigKey EVENT_LOG_PATH = new ConfigKey( "eventlog.path", "", String.class );

    /** The activation state of the plugins as JSON object from plugin id to boolean. */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey( "plugins.activated", "{}", HashMap.class );

    /** Additional library directories, separated by comma. */
    public static final ConfigKey LIB_DIRECTORY = new ConfigKey( "lib.directory", "", String.class );

    /** The license keys, separated by comma. */
    public static final ConfigKey LICENSEKEY = new ConfigKey( "licensekey", "", String.class );

    /** The master password of the server. */
    public static final ConfigKey MASTER_PASSWORD = new ConfigKey( "master.password", "", String.class );

    /** If the permissions of the users and groups are checked. */
    public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey( "systempermission.enabled", "true", Boolean.class );

    /** The login methods as JSON list of objects with the key "provider" and the settings of the provider. */
    public static final ConfigKey AUTHENTICATION_SETTINGS =
        new ConfigKey( "authentication.settings", "[{\"provider\":\"system\"}]", HashMap[].class );

    /** If users can create a new account. */
    public static final ConfigKey AUTHENTICATION_ALLOW_NEW_USER = new ConfigKey( "authentication.allownewuser", "true", Boolean.class );

    /** The login type of former versions, migrated to {@link #AUTHENTICATION_SETTINGS}. */
    public static final ConfigKey PERMISSION_LOGINTYPE = new ConfigKey( "permission.logintype", null, String.class );

    /** The login URL of former versions, migrated to {@link #AUTHENTICATION_SETTINGS}. */
    public static final ConfigKey PERMISSION_LOGINURL = new ConfigKey( "permission.loginurl", null, String.class );

    /** If the login URL of former versions trusts all certificates, migrated to {@link #AUTHENTICATION_SETTINGS}. */
    public static final ConfigKey PERMISSION_LOGINURL_TRUSTALL = new ConfigKey( "permission.loginurl.trustall", null, String.class );

    /** If the guest account of former versions is active, migrated to {@link #AUTHENTICATION_SETTINGS}. */
    public static final ConfigKey PERMISSION_GUEST_ACTIVATED = new ConfigKey( "permission.guest.activated", "false", Boolean.class );

    /** The guest account of former versions, migrated to {@link #AUTHENTICATION_SETTINGS}. */
    public static final ConfigKey PERMISSION_GUEST_USERNAME = new ConfigKey( "permission.guest.username", "guest", String.class );

    /** If the locations of the reports are restricted to the repository. */
    public static final ConfigKey REPOSITORY_ENABLED = new ConfigKey( "repository.enabled", "false", Boolean.class );

    /** The allowed locations of the repository, separated by comma or semicolon. */
    public static final ConfigKey REPOSITORY = new ConfigKey( "repository", "", String.class );

    /** If file locations are allowed in a restricted repository. */
    public static final ConfigKey FILELOCATION_ENABLED = new ConfigKey( "filelocation.enabled", "false", Boolean.class );

    /** If JNDI locations are allowed in a restricted repository. */
    public static final ConfigKey JNDILOCATION_ENABLED = new ConfigKey( "jndilocation.enabled", "true", Boolean.class );

    /** If locations on the local host are allowed in a restricted repository. */
    public static final ConfigKey LOCALHOST_ENABLED = new ConfigKey( "localhost.enabled", "true", Boolean.class );

    /** The content of /crossdomain.xml, empty if the server has none. */
    public static final ConfigKey CROSSDOMAIN_XML = new ConfigKey( "crossdomain.xml", "", String.class );

    /** The content of /robots.txt, empty if the server has none. */
    public static final ConfigKey ROBOTS_TXT = new ConfigKey( "robots.txt", "", String.class );

    /** Class names of additional servlet filters, separated by comma. */
    public static final ConfigKey SERVLET_FILTER = new ConfigKey( "servlet.filter", "", String.class );

    /** The URL of a custom product logo, empty for the default logo. */
    public static final ConfigKey IMPRINT_LOGO_URL = new ConfigKey( "imprint.logo.url", "", String.class );

    /** If the product logo is created with the product name. */
    public static final ConfigKey IMPRINT_LOGO_WITH_TEXT = new ConfigKey( "imprint.logo.withtext", "true", Boolean.class );

    /** The number of jobs that run at the same time, 0 for the default of the application. */
    public static final ConfigKey JOB_CONCURRENT_TASKS = new ConfigKey( "job.concurrenttasks", "0", Integer.class );

    /** The seconds without progress after which a job is terminated, 0 for no timeout. */
    public static final ConfigKey JOB_TIMEOUT = new ConfigKey( "job.timeout", "0", Integer.class );

    /** The seconds after which a terminating job is killed, 0 to never kill. */
    public static final ConfigKey JOB_TIMEOUT_HARDKILL = new ConfigKey( "job.timeout.hardkill", "60", Integer.class );

    /** The milliseconds a long running job runs before it is paused for the next job. */
    public static final ConfigKey JOB_TIME_UNTIL_NEXT_JOB_PAUSED = new ConfigKey( "job.timeuntilnextjobpaused", "5000", Integer.class );

    /** The host of the SMTP server. */
    public static final ConfigKey MAIL_SMTPHOST = new ConfigKey( "mail.smtphost", "", String.class );

    /** The port of the SMTP server. */
    public static final ConfigKey MAIL_SMTPPORT = new ConfigKey( "mail.smtpport", "25", Integer.class );

    /** The host of the POP3 server. */
    public static final ConfigKey MAIL_POP3HOST = new ConfigKey( "mail.pop3host", "", String.class );

    /** The port of the POP3 server. */
    public static final ConfigKey MAIL_POP3PORT = new ConfigKey( "mail.pop3port", "110", Integer.class );

    /** The id of the mail authentication method: 0 none, 1 SMTP, 2 POP3, 3 POP3 and SMTP. */
    public static final ConfigKey MAIL_AUTHENTICATION = new ConfigKey( "mail.authentication", "0", Integer.class );

    /** The encryption of the mail connection: NONE, STARTTLS or SSL. */
    public static final ConfigKey MAIL_ENCRYPTION = new ConfigKey( "mail.encryption", "NONE", String.class );

    /** The user name for the mail server. */
    public static final ConfigKey MAIL_USER = new ConfigKey( "mail.user", "", String.class );

    /** The encrypted password for the mail server. */
    public static final ConfigKey MAIL_PASSWORD = new ConfigKey( "mail.password", "", String.class );

    /** The sender address of mails. */
    public static final ConfigKey MAIL_SENDER = new ConfigKey( "mail.sender", "", String.class );

    /**
     * The property name, also the lookup key of KEYS for valueOf.
     */
    private final String key;

    /**
     * A null default lets convert return null for a missing value, where an empty default would
     * give an empty string.
     */
    private final String defaultValue;

    /**
     * Compared by identity in convert: only String, Boolean and Integer are handled directly; any
     * other class, even int.class, goes to the JSON parser.
     */
    private final Class<?> type;

    /**
     * Private, so the constants of this class are the only keys that exist.
     */
    private ConfigKey( @Nonnull String key, @Nullable String defaultValue, @Nonnull Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        // A second key with the same property name would replace the first one in valueOf lookups.
        KEYS.put( key, this );
    }

    /**
     * Returns the name of the property in the configuration.
     *
     * @return the property name
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the value that is used if the configuration has no value for this key.
     *
     * @return the default value, can be null
     */
    @Nullable
    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * Returns the type to which {@link #convert(String)} converts the values.
     *
     * @return the type of the values
     */
    @Nonnull
    public Class<?> getType()
    {
        return type;
    }

    /**
     * Converts a value of this key to the type of the key. A missing value and an empty number or boolean converts
     * the default value.
     *
     * @param <T> the type of the key
     * @param value the value from the configuration
     * @return the converted value, null if neither value nor default exists
     * @throws IllegalArgumentException if the value could not be parsed
     */
    @SuppressWarnings( "unchecked" )
    public <T> T convert( @Nullable String value ) throws IllegalArgumentException
    {
        // A blank number or boolean falls back to the default, e.g. LOG_MAXSIZE with "  " gives
        // 10. A blank String stays as it is, and a blank value of a JSON key reaches the parser.
        if( value == null || (value.trim().isEmpty() && (type == Integer.class || type == Boolean.class)) )
        {
            value = defaultValue;
            if( value == null )
            {
                // Only keys with a null default get here, e.g. PERMISSION_LOGINURL when the
                // configuration has no value.
                return null;
            }
        }
        if( type == String.class )
        {
            // Returned untrimmed, unlike numbers and booleans.
            return (T)value;
        }
        if( type == Boolean.class )
        {
            // Never fails: only "true" in any letter case gives true, so "yes" or "1" gives false.
            return (T)Boolean.valueOf( value.trim() );
        }
        if( type == Integer.class )
        {
            // " 25 " gives 25; text or a value beyond the int range throws NumberFormatException,
            // which is an IllegalArgumentException as declared.
            return (T)Integer.valueOf( value.trim() );
        }
        try
        {
            // Covers the keys with other types, such as LOG_LEVELS, PLUGINS_ACTIVATED and
            // AUTHENTICATION_SETTINGS.
            return (T)new Json().fromJson( value, type );
        }
        catch( JsonException e )
        {
            // Wrapped so that every parse failure reaches the caller as IllegalArgumentException
            // naming the key and the raw value.
            throw new IllegalArgumentException( "Invalid value for " + key + ": " + value, e );
        }
    }

    /**
     * Returns the key with the given property name.
     *
     * @param key the property name
     * @return the key or null if no key has this property name
     */
    @Nullable
    public static ConfigKey valueOf( @Nullable String key )
    {
        // ConcurrentHashMap rejects a null key with NullPointerException, hence the check before
        // the lookup.
        return key == null ? null : KEYS.get( key );
    }
}
