package com.inet.theme;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web service to integrate with optional theme plugin functionality
 */

@SuppressWarnings( { "rawtypes" } )
@InternalApi
public class ReflectionThemeService
{

    private Object service;

    private Method isThemeingConfiguredMethod;

    private Method listAvailableThemesMethod;

    private Method getDefaultColorsMethod;

    private Method serveCorporateThemeMethod;

    private Class themeServedStateClass;

    /**
     * @param appKey the application key passed to the theme service
     * @param includeBootstrap flag passed to the theme service
     * @throws Throwable
     */
    protected ReflectionThemeService( String appKey, boolean includeBootstrap ) throws Throwable
    {
        // Theme classes are loaded through the theme plugin's class loader, so this class needs no
        // compile-time dependency on the plugin. Any lookup failure is thrown from the
        // constructor.
        ClassLoader cl = getThemeClassloader();
        Class themeServiceClass = cl.loadClass( "com.inet.shared.plugins.theme.server.ThemeService" );
        // The nested enum is addressed by its binary name, with '$' before the inner class name.
        themeServedStateClass = cl.loadClass( "com.inet.shared.plugins.theme.server.ThemeService$THEMESERVEDSTATE" );
        service = themeServiceClass.getConstructor( String.class, boolean.class ).newInstance( appKey, includeBootstrap );
        // The methods are resolved once here, so a signature change in the plugin fails at
        // construction instead of on each request.
        isThemeingConfiguredMethod = themeServiceClass.getMethod( "isThemeingConfigured", HttpServletRequest.class );
        listAvailableThemesMethod = themeServiceClass.getMethod( "listAvailableThemes" );
        getDefaultColorsMethod = themeServiceClass.getMethod( "getDefaultColors" );
        serveCorporateThemeMethod = themeServiceClass.getMethod( "serveCorporateTheme", HttpServletRequest.class, HttpServletResponse.class );
    }

    protected static ClassLoader getThemeClassloader()
    {
        return ServerPluginManager.getInstance().getPluginDescription( "theme" ).getClassLoader();
    }

    /**
     * Returns true if the theme service reports theming as configured for the request
     */
    public boolean isThemeingActive( HttpServletRequest request ) throws Throwable
    {
        // Reflection wraps exceptions thrown inside the plugin in InvocationTargetException. The
        // result is unboxed, so the plugin must return a non-null Boolean.
        return ( Boolean )isThemeingConfiguredMethod.invoke( service, request );
    }

    /**
     * 
     * @return the ArrayList of available theme-names
     */
    @SuppressWarnings( "unchecked" )
    public ArrayList<String> listAvailableThemes() throws Throwable
    {
        return ( ArrayList<String> )listAvailableThemesMethod.invoke( service );
    }

    /**
     * 
     * @return the HashMap<String,String> of default theme colors
     */
    @SuppressWarnings( "unchecked" )
    public HashMap<String, String> getDefaultColors() throws Throwable
    {
        return ( HashMap<String, String> )getDefaultColorsMethod.invoke( service );
    }

    /**
     * Serves the corporate theme as configured.
     * 
     * @param request the http request
     * @param response the response
     * @return true if the theme was served
     */
    public boolean serveCorporateTheme( HttpServletRequest request, HttpServletResponse response ) throws Throwable
    {
        if( isThemeingActive( request ) )
        {
            LoginProcessor loginProcessor = LoginProcessor.getCurrent();
            String loginID = loginProcessor == null ? null : loginProcessor.getLoginID();

            // A null result would throw NullPointerException on the equals check below.
            Object themeServe = serveCorporateThemeMethod.invoke( service, request, response );
            // The constants are looked up by name on each call, so the plugin enum must declare
            // "error" and "notheme". Any other state counts as served.
            if( themeServe.equals( Enum.valueOf( themeServedStateClass, "error" ) ) )
            {
                // the theme plugin reported an error, fall back to the default theme
                return serveDefaultTheme( response );
            }
            else if( themeServe.equals( Enum.valueOf( themeServedStateClass, "notheme" ) ) )
            {
                // no theme available
                return false;
            }
            // serveing done
            return true;
        }
        // When theming is not configured, nothing is written to the response.
        return false;
    }

    /**
     * @param response where to send the resulting filtered data
     * @return true if the default theme was served
     * @throws Throwable by default an UnsupportedOperationException
     */
    protected boolean serveDefaultTheme( HttpServletResponse response ) throws Throwable
    {
        // Subclasses override this to write a fallback. Without an override, an "error" state from
        // the plugin ends in this exception instead of false.
        throw new UnsupportedOperationException();
    }
}
