/*
 * Forwards most RemoteLoginProcessor calls to a processor given at construction and reuses that
 * processor's authentication description. Its only own state is a memoized login ID. The first
 * getLoginID call fetches the ID from the wrapped processor, and later calls return the stored
 * value, even when that value is null. The role check and unwrap build on this delegation.
 */
package com.inet.authentication.base;

import com.inet.authentication.RemoteLoginProcessor;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Wrapper for RemoteLoginProcessor.
 * 
 */
public class WrappedRemoteLoginProcessor extends RemoteLoginProcessor
{

    private final RemoteLoginProcessor wrappedProcessor;

    /**
     * Set on the first getLoginID call, so a null login ID is cached as well and the wrapped
     * processor is asked only once.
     */
    private boolean loginIdLoaded;

    private String cachedLoginId;

    /**
     * Create a new wrapped RemoteLoginProcessor
     * 
     * @param rwui the processor to wrap
     */
    public WrappedRemoteLoginProcessor( @Nonnull RemoteLoginProcessor rwui )
    {
        super( rwui.getAuthenticationDescription() );
        wrappedProcessor = rwui;
    }

    @Override
    @Nullable
    public GUID getUserAccountID()
    {
        return wrappedProcessor.getUserAccountID();
    }

    @Override
    @Nonnull
    public String getLoginSource()
    {
        return wrappedProcessor.getLoginSource();
    }

    @Override
    public String getLoginID()
    {
        // Once loaded, the cached value is returned even if the wrapped processor would now report
        // a different login ID.
        if( loginIdLoaded == false )
        {
            loginIdLoaded = true;
            cachedLoginId = wrappedProcessor.getLoginID();
        }
        return cachedLoginId;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // With no login ID every role check is false, and the wrapped processor is not consulted.
        // This call also triggers the one-time load of the cached ID.
        if( getLoginID() == null )
        {
            return false;
        }
        return wrappedProcessor.isWebUserInRole( role );
    }

    @Override
    public void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        wrappedProcessor.requestLoginData( httpRequest, httpResponse );
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        return wrappedProcessor.transferClientLoginData( httpRequest, httpResponse );
    }

    @Override
    public boolean transferFormLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        return wrappedProcessor.transferFormLoginData( request, response );
    }

    @Override
    public String toString()
    {
        return "Wrapped " + wrappedProcessor.toString();
    }

    @Override
    public UserAccountType getUserAccountType()
    {
        return wrappedProcessor.getUserAccountType();
    }

    @Override
    public boolean isMasterPassword()
    {
        return wrappedProcessor.isMasterPassword();
    }

    @Override
    public <T> T unwrap( Class<T> clazz )
    {
        // The wrapped processor is asked first. Only when it yields null does the superclass's own
        // unwrap handle the requested class.
        T object = wrappedProcessor.unwrap( clazz );
        return object == null ? super.unwrap( clazz ) : object;
    }

}
