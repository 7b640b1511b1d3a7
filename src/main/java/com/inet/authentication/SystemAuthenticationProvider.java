package com.inet.authentication;

import com.inet.annotations.InternalApi;

/**
 * A provider for the logins of the operating system. In the authentication settings all of them share the entry
 * "system"; its key "logintype" selects the provider.
 */
@InternalApi
public interface SystemAuthenticationProvider extends AuthenticationProvider
{
}
