package com.inet.authentication;

import com.inet.annotations.InternalApi;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configured login method: an {@link AuthenticationProvider} with the settings of one entry of the authentication
 * settings.
 */
@InternalApi
public class AuthenticationDescription
{

    /**
     * How a login method can use the HTTP Basic authentication.
     */
    public enum BasicSupport
    {
        /** the login never uses Basic authentication */
        No,
        /** the login uses Basic authentication beside its own way */
        Yes,
        /** the login uses only Basic authentication */
        Only
    }

    private final AuthenticationProvider  provider;

    /**
     * Kept as passed in, not copied. getSettings returns this same map, so changes to it are seen
     * by getDisplayName and getColor.
     */
    private final HashMap<String, String> settings;

    private final String                  name;

    private final BasicSupport            basicSupport;

    /**
     * Create a new description.
     *
     * @param provider the provider of the login
     * @param settings the settings of the login method
     * @param name the unique name of the login method
     * @param basicSupport how Basic authentication is used
     */
    public AuthenticationDescription( @Nonnull AuthenticationProvider provider, @Nonnull HashMap<String, String> settings,
                                      @Nonnull String name, @Nonnull BasicSupport basicSupport )
    {
        this.provider = provider;
        this.settings = settings;
        this.name = name;
        this.basicSupport = basicSupport;
    }

    /**
     * Get the provider that creates the logins.
     *
     * @return the provider
     */
    @Nonnull
    public AuthenticationProvider getProvider()
    {
        return provider;
    }

    /**
     * Get the settings of this login method.
     *
     * @return the settings
     */
    @Nonnull
    public HashMap<String, String> getSettings()
    {
        return settings;
    }

    /**
     * Get the unique name of this login method. It is also the login source of its logins.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Get how Basic authentication is used.
     *
     * @return the Basic support
     */
    @Nonnull
    public BasicSupport getBasicSupport()
    {
        return basicSupport;
    }

    /**
     * Get the name of this login method for the user.
     *
     * @return the display name
     */
    @Nonnull
    public String getDisplayName()
    {
        // The provider builds the display name from the settings on every call; nothing is cached
        // here.
        return provider.getDisplayName( settings );
    }

    /**
     * Get the color of this login method for the user interface.
     *
     * @return the color or null
     */
    @Nullable
    public String getColor()
    {
        // Read from the key "color" of the settings. Null when the entry has no color.
        return settings.get( "color" );
    }

}
