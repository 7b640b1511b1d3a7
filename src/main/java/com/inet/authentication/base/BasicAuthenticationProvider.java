package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.http.servlet.NopHttpServletResponse;

import java.util.HashMap;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Tools for a AuthenticationProvider on HTTP basis
 *
 */
@InternalApi
public abstract class BasicAuthenticationProvider implements AuthenticationProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable LoginProcessor createLoginProcessor( AuthenticationDescription authDescription,
                                                          @Nullable String authHeader,
                                                          HttpServletRequest req,
                                                          boolean back )
    {
        // Without a header, or when the description turns basic support off, no processor is made
        // so that another provider can handle the request.
        if( authHeader == null || authDescription.getBasicSupport() == AuthenticationDescription.BasicSupport.No )
        {
            return null;
        }
        // The prefix test is case-sensitive and needs the trailing space.
        if( authHeader.startsWith( "Basic " ) )
        {
            RemoteLoginProcessor processor = (RemoteLoginProcessor)create( authDescription );
            // Credentials are read from the request at once; the no-op response keeps this step
            // from writing anything to the client.
            processor.transferClientLoginData( req, new NopHttpServletResponse() );
            return processor;
        }

        // check if other Auth Provider can handle the request
        return null;
    }

    /**
     * Create a new AuthenticationDescription for this AuthenticationProvider.
     *
     * @param settings the settings
     * @param isApplication true if application
     * @param isProxy true if proxy
     * @return the AuthenticationDescription
     */
    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( HashMap<String, String> settings,
                                                                             boolean isApplication,
                                                                             boolean isProxy )
    {
        // Descriptions from this provider always declare basic support as Only.
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.Only );
    }

}
