package com.inet.logging;

/**
 * This class allows to perform commands on the static creation of a class.
 *
 */
public class StaticInit
{
    static
    {
        // The property is set before any logging work starts.
        System.setProperty( "jdk.http.ntlm.transparentAuth", "allHosts" );
        // Superclass initialization runs before LogManager's static fields are set, so this call
        // can only reach the fallback logger.
        LogManager.getConfigLogger();
    }
}
