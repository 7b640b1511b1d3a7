package com.inet.http.servlet;

import com.inet.lib.util.LocaleUtils;
import com.inet.logging.LogID;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ThreadLocal containing the Locale on per-request basis
 */
public class ClientLocale
{
    /**
     * A thread keeps its value until it is set again, so a reused request thread sees the previous
     * request's locale unless setThreadLocale is called.
     */
    private static final ThreadLocal<Locale> threadLocale = new ThreadLocal<Locale>();

    /**
     * Set the thread Locale with the current request and store (or read) Locale in the users session
     *
     * @param request HttpServletRequest
     */
    public static void setThreadLocale( HttpServletRequest request )
    {
        // Resets the logging id at the start of each request.
        LogID.reset();
        String locStr = request.getParameter( "locale" );
        Locale loc = null;
        // false, so a session is only created when a locale parameter has to be stored.
        HttpSession session = request.getSession( false );
        // if there is a parameter "locale", store the locale in the session and use it for the thread
        if( locStr != null && locStr.length() != 0 )
        {
            loc = LocaleUtils.valueOf( locStr );
            if( session == null )
            {
                session = request.getSession( true );
            }
            // Stored so that later requests without the parameter keep this locale.
            session.setAttribute( "RemoteGuiLocale", loc );
        }
        else
        {
            // get the Locale from the session
            if( session != null )
            {
                loc = (Locale)session.getAttribute( "RemoteGuiLocale" );
            }
            if( loc == null )
            {
                // if no Locale found in the session, use server setting based on the request
                loc = request.getLocale();
            }
        }
        setThreadLocale( loc );
    }

    /**
     * Set the thread locale
     *
     * @param locale used for the thread or null to use the default locale
     */
    public static void setThreadLocale( @Nullable Locale locale)
    {
        threadLocale.set( locale );
    }

    /**
     * Get the locale for the thread
     *
     * @return the locale for the thread
     */
    @Nonnull
    public static Locale getThreadLocale()
    {
        Locale locale = threadLocale.get();
        if( locale == null )
        {
            // Falls back to the JVM default, so callers never receive null.
            locale = Locale.getDefault();
        }
        return locale;
    }

}
