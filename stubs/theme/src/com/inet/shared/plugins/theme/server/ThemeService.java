package com.inet.shared.plugins.theme.server;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the theme service of the plugin "theme", which is not part of this code base; the core's
 * com.inet.theme.ReflectionThemeService calls it by reflection. The corporate theme comes from the configuration: its
 * name from "theme.themename" and its colors, a JSON object of names and CSS values, from "theme.themecolors". The
 * theme is served as CSS variables of these colors.
 */
public class ThemeService {

    /**
     * The result of serving a theme.
     */
    public enum THEMESERVEDSTATE {
        served, notheme, error
    }

    private final String appKey;

    /**
     * Create the service of an application.
     * @param appKey the application key, named in the served CSS
     * @param includeBootstrap whether the CSS framework is included, not used by the stand-in
     */
    public ThemeService( String appKey, boolean includeBootstrap ) {
        this.appKey = appKey;
    }

    /**
     * @param request the request
     * @return whether a corporate theme is configured
     */
    public boolean isThemeingConfigured( HttpServletRequest request ) {
        return !themeName().isEmpty();
    }

    /**
     * @return the names of the configured themes
     */
    public ArrayList<String> listAvailableThemes() {
        ArrayList<String> names = new ArrayList<>();
        if( !themeName().isEmpty() ) {
            names.add( themeName() );
        }
        return names;
    }

    /**
     * @return the configured colors, empty if there are none
     * @throws RuntimeException if the configured colors are not a JSON object
     */
    public HashMap<String, String> getDefaultColors() {
        String colors = config().get( "theme.themecolors", "" ).trim();
        HashMap<String, String> result = new HashMap<>();
        if( !colors.isEmpty() ) {
            Map<?, ?> map = new Json().fromJson( colors, HashMap.class );
            map.forEach( ( name, value ) -> result.put( String.valueOf( name ), String.valueOf( value ) ) );
        }
        return result;
    }

    /**
     * Serve the configured theme as CSS.
     * @param request the request
     * @param response the response
     * @return served, notheme if no theme is configured, error if its colors can not be read
     * @throws IOException if writing fails
     */
    public THEMESERVEDSTATE serveCorporateTheme( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        if( themeName().isEmpty() ) {
            return THEMESERVEDSTATE.notheme;
        }
        HashMap<String, String> colors;
        try {
            colors = getDefaultColors();
        } catch( RuntimeException e ) {
            return THEMESERVEDSTATE.error;
        }
        StringBuilder css = new StringBuilder( "/* " + themeName() + " of " + appKey + " */\n:root {" );
        colors.entrySet().stream().sorted( Map.Entry.comparingByKey() )
              .forEach( color -> css.append( " --" ).append( color.getKey() ).append( ": " ).append( color.getValue() ).append( ';' ) );
        css.append( " }\n" );
        response.setContentType( "text/css" );
        response.getOutputStream().write( css.toString().getBytes( StandardCharsets.UTF_8 ) );
        return THEMESERVEDSTATE.served;
    }

    /**
     * @return the current configuration
     */
    private static Configuration config() {
        return ConfigurationManager.getInstance().getCurrent();
    }

    /**
     * @return the configured theme name, empty if not set
     */
    private static String themeName() {
        return config().get( "theme.themename", "" ).trim();
    }

    /**
     * The entry point of the plugin "theme".
     */
    public static class Plugin implements ServerPlugin {

        @Override
        public void registerExtension( @Nonnull ServerPluginManager spm ) {
            // the service is reached by reflection
        }

        @Override
        public void registerHelp( @Nonnull HelpProviderContainer container ) {
            // no help
        }

        @Override
        public void init( @Nonnull ServerPluginManager spm ) {
            // nothing to start
        }

        @Override
        public void reset() {
            // nothing to stop
        }

        @Override
        public void restart() {
            // nothing to start
        }

        @Override
        public void uninstall( boolean isFullUninstall ) {
            // nothing to remove
        }
    }
}
