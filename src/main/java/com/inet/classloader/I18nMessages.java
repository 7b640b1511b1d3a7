package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * internationalized message loader
 */
@InternalApi
public class I18nMessages
{

    private final String bundleName;

    private final Object callerObject;

    /**
     * Create a message loader
     *
     * @param bundleName The base name of the bundle
     * @param caller the caller object
     */
    public I18nMessages( String bundleName, Object caller )
    {
        this.bundleName = bundleName;
        this.callerObject = caller;
    }

    /**
     * Get a message
     *
     * @param key the key of the message
     * @param params optional arguments
     * @return the message
     */
    @Nonnull
    public String getMsg( String key, Object... params )
    {
        // Uses the locale set for the current thread.
        return getMsg( ClientLocale.getThreadLocale(), key, params );
    }

    /**
     * get message
     * 
     * @param locale the locale
     * @param key the key of the message
     * @param params optional arguments
     * @return the message
     */
    @Nonnull
    public String getMsg( Locale locale, String key, Object... params )
    {
        String message;
        try {
            ResourceBundle resources = getBundle( locale );
            message = resources.getString( key );
        } catch( MissingResourceException e ) {
            LogManager.getConfigLogger().warn( e );
            // A missing resource never throws here; the caller gets the key as a marker, e.g.
            // "$title$".
            return "$" + key + "$";
        }
        try {
            // MessageFormat treats single quotes as escapes; a malformed pattern gives the same
            // "$key$" marker instead of an exception.
            return MessageFormat.format( message, params );
        } catch( IllegalArgumentException e ) {
            LogManager.getConfigLogger().warn( e );
            return "$" + key + "$";
        }
    }

    /**
     * get the resource bundle
     * 
     * @return the resource bundle
     */
    @Nonnull
    public ResourceBundle getBundle()
    {
        return getBundle( ClientLocale.getThreadLocale() );
    }

    /**
     * get the resource bundle for a locale
     * 
     * @param locale the locale
     * @return the resource bundle
     */
    @Nonnull
    public ResourceBundle getBundle( Locale locale )
    {
        // The bundle is looked up on every call; this class keeps no cached copy.
        return LoaderUtils.getBundle( bundleName, locale, callerObject );
    }

}
