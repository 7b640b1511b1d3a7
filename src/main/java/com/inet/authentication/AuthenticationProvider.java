package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * A login method that can be enabled in the authentication settings. The providers are registered as extensions.
 */
@InternalApi
public interface AuthenticationProvider
{

    /**
     * Get the unique name of this provider, the value of the key "provider" in the authentication settings.
     *
     * @return the name
     */
    @Nonnull
    String name();

    /**
     * Get the priority to sort the providers; lower values come first.
     *
     * @return the priority
     */
    int getPriority();

    /**
     * Get the name of the login method for the user.
     *
     * @param settings the settings of the login method or null for the provider itself
     * @return the display name
     */
    @Nonnull
    String getDisplayName( @Nullable HashMap<String, String> settings );

    /**
     * Create the description of a configured login method.
     *
     * @param settings the settings of the login method
     * @param isApplication true for requests of applications, false for requests of browsers
     * @param isProxy true for requests over a proxy
     * @return the description or null if the login method can not be used for such requests
     */
    @Nullable
    AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings, boolean isApplication,
                                                            boolean isProxy );

    /**
     * Create a new login for the login method.
     *
     * @param authenticationDescription the login method
     * @return the new login
     */
    LoginProcessor create( AuthenticationDescription authenticationDescription );

    /**
     * Create a login from the Authorization header of a request if this provider can handle it.
     *
     * @param authenticationDescription the login method
     * @param authHeader the Authorization header or null
     * @param request the current request
     * @param isApplicationLogin true for requests of applications
     * @return the login or null if this provider can not handle the request
     */
    @Nullable
    LoginProcessor createLoginProcessor( AuthenticationDescription authenticationDescription, @Nullable String authHeader,
                                         HttpServletRequest request, boolean isApplicationLogin );

    /**
     * Take the settings of a login method from the user interface to store them.
     *
     * @param settings the settings from the user interface
     * @param config the configuration to store in
     * @return the settings to store
     */
    @Nonnull
    Map<String, String> applySettings( Map<String, String> settings, Configuration config );

    /**
     * Check whether the login method can be configured more than once.
     *
     * @return true if more than one entry is possible
     */
    default boolean isMultipleDescriptionSupported()
    {
        // By default a provider may have only one entry in the authentication settings. Providers
        // that allow several entries of the same kind override this and return true.
        return false;
    }

}
