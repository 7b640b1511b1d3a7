package com.inet.shared.plugins.theme.server;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the theme service of the plugin "theme", which is not part of this code base; the core's
 * com.inet.theme.ReflectionThemeService calls it by reflection. A request selects a theme with the parameter "theme":
 * "corporate" is served as CSS, "broken" fails, every other name is not available.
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
     * @param appKey the application key
     * @param includeBootstrap whether the CSS framework is included, not used by the stand-in
     */
    public ThemeService( String appKey, boolean includeBootstrap ) {
        this.appKey = appKey;
    }

    /**
     * @param request the request
     * @return whether the request selects a theme
     */
    public boolean isThemeingConfigured( HttpServletRequest request ) {
        return request.getParameter( "theme" ) != null;
    }

    /**
     * @return the names of the themes
     */
    public ArrayList<String> listAvailableThemes() {
        return new ArrayList<>( List.of( "corporate" ) );
    }

    /**
     * @return the colors of the default theme
     */
    public HashMap<String, String> getDefaultColors() {
        return new HashMap<>( Map.of( "primary", "#336699" ) );
    }

    /**
     * Serve the theme of the request.
     * @param request the request
     * @param response the response
     * @return the state
     * @throws IOException if writing fails
     */
    public THEMESERVEDSTATE serveCorporateTheme( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        switch( request.getParameter( "theme" ) ) {
            case "corporate":
                response.setContentType( "text/css" );
                response.getOutputStream().write( ("/* corporate theme of " + appKey + " */ body { color: #336699; }").getBytes( StandardCharsets.UTF_8 ) );
                return THEMESERVEDSTATE.served;
            case "broken":
                return THEMESERVEDSTATE.error;
            default:
                return THEMESERVEDSTATE.notheme;
        }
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
