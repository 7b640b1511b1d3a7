package com.inet.lib.core;

import com.inet.annotations.InternalApi;
import com.inet.lib.i18n.Msg;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;

/**
 * Access of the library's controls to their messages, icons, resources and log output.
 */
@InternalApi
public class LibBase {

    /** The folder of the library's images in the class path. */
    private static final String IMAGES = "/com/inet/lib/images/";

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final LibBase INSTANCE = new LibBase();

    /**
     * Loaded icons by file name. Only accessed inside the synchronized getIcon.
     */
    private final Map<String, ImageIcon> icons = new HashMap<>();

    /**
     * Default target of the library's log output.
     */
    private LogHandler logHandler = new JavaLogHandler( Logger.getLogger( "com.inet.lib" ) );

    /**
     * Only the one instance.
     */
    private LibBase() {
    }

    /**
     * Returns the instance of the library.
     * @return the instance
     */
    @Nonnull
    public static LibBase getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the translated message of the library for the key, with the arguments filled in.
     * @param key the key of the message
     * @param args the arguments for the place holders {0}, {1}, ...
     * @return the message, or the key if no message is known for it
     * @see Msg#getMsg(String, Object...)
     */
    @Nonnull
    public String msg( @Nonnull String key, Object... args ) {
        return Msg.getMsg( key, args );
    }

    /**
     * Returns an image of the library as icon. Icons are loaded once.
     * @param name the file name of the image, without path
     * @return the icon, or null if the library has no image of this name
     */
    @Nullable
    public synchronized ImageIcon getIcon( @Nonnull String name ) {
        ImageIcon icon = icons.get( name );
        if( icon == null ) {
            // For example, LibConstants.ICON_EMPTY resolves to
            // "/com/inet/lib/images/empty_14.png".
            URL url = getResource( IMAGES + name );
            // Missing images are not cached, so each call for an unknown name searches the class
            // path again.
            if( url == null ) {
                return null;
            }
            icon = new ImageIcon( url );
            icons.put( name, icon );
        }
        return icon;
    }

    /**
     * Finds a resource of the library.
     * @param path the absolute path of the resource in the class path, starting with '/'
     * @return the URL, or null if not found
     */
    @Nullable
    public URL getResource( @Nonnull String path ) {
        // The leading '/' makes Class.getResource resolve from the class path root instead of this
        // class's package.
        return LibBase.class.getResource( path );
    }

    /**
     * Returns the handler that receives the log output of the library. By default this is the Java logger
     * "com.inet.lib".
     * @return the handler
     */
    @Nonnull
    public LogHandler getLogHandler() {
        return logHandler;
    }

    /**
     * Passes the log output on to a Java logger.
     */
    private static class JavaLogHandler implements LogHandler {

        private final Logger logger;

        /**
         * Creates the handler.
         * @param logger the target logger
         */
        JavaLogHandler( Logger logger ) {
            this.logger = logger;
        }

        @Override
        public void error( String msg ) {
            logger.log( Level.SEVERE, msg );
        }

        @Override
        public void warn( String msg ) {
            logger.log( Level.WARNING, msg );
        }

        @Override
        public void info( String msg ) {
            logger.log( Level.INFO, msg );
        }

        @Override
        public void debug( String msg ) {
            // Debug output goes to FINE, which Java logging hides at its default INFO level.
            logger.log( Level.FINE, msg );
        }
    }
}
