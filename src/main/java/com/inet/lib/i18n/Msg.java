package com.inet.lib.i18n;

import com.inet.annotations.InternalApi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * The translated messages of the library, from the bundle <code>com.inet.lib.i18n.LibMessages</code> in the
 * default locale.
 */
@InternalApi
public class Msg {

    /** The base name of the bundle with the library's messages. */
    private static final String BUNDLE = "com.inet.lib.i18n.LibMessages";

    /**
     * No instances.
     */
    private Msg() {
    }

    /**
     * Returns the message for the key. With arguments, the message is a {@link MessageFormat} pattern and the
     * arguments fill its place holders {0}, {1}, ...
     * @param key the key of the message
     * @param args the arguments
     * @return the message, or the key itself if the bundle has no message for it
     */
    @Nonnull
    public static String getMsg( @Nonnull String key, Object... args ) {
        // Always the JVM default locale, never the client locale of the thread.
        Locale locale = Locale.getDefault();
        String text;
        try {
            text = ResourceBundle.getBundle( BUNDLE, locale ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
        // Without arguments the text is returned as is. With arguments, MessageFormat treats
        // single quotes as escapes, so "don''t" only becomes "don't" when formatted.
        if( args == null || args.length == 0 ) {
            return text;
        }
        return new MessageFormat( text, locale ).format( args );
    }
}
