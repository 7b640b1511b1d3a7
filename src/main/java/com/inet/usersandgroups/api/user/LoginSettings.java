package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A login of a user account: the login source (the authentication that checks the login), the login ID within this
 * source and optional settings of the source. A user account can have multiple logins.
 */
@JsonData
@InternalApi
public class LoginSettings implements Serializable
{
    /** the key of the optional setting with the name to display for the login */
    private static final String SETTING_DISPLAYNAME = "displayname";

    /**
     * Set only by the constructor and the JSON reader; there are no setters.
     */
    private String                  loginSource;

    private String                  loginID;

    private HashMap<String, String> settings;

    /**
     * Constructor for the JSON reader.
     */
    @SuppressWarnings( "unused" )
    private LoginSettings()
    {
    }

    /**
     * Creates the settings of a login.
     *
     * @param loginSource the login source, e.g. "system"
     * @param loginID the ID of the user within the login source
     * @param settings optional settings of the login source, may be null
     * @throws IllegalArgumentException if the login source or the login ID is invalid
     */
    public LoginSettings( String loginSource, String loginID, @Nullable Map<String, String> settings )
    {
        // Both checks run before any field is set, so no instance is built with an invalid source
        // or ID.
        throwIfInvalidLoginSource( loginSource );
        throwIfInvalidLoginID( loginID );
        this.loginSource = loginSource;
        this.loginID = loginID;
        // The map is copied, so later changes to the caller's map do not reach this login; null
        // stays null.
        this.settings = settings == null ? null : new HashMap<>( settings );
    }

    /**
     * Throws if the login source can not be used: it must not be null or empty and must not contain '|'.
     *
     * @param loginSource the login source to check
     * @throws IllegalArgumentException if the login source is invalid
     */
    public static void throwIfInvalidLoginSource( String loginSource )
    {
        // Because of trim(), a blank value like "  " is invalid, but a valid value is stored
        // untrimmed.
        if( loginSource == null || loginSource.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "login source must not be null or empty" );
        }
        // toString joins source and ID with '|', so the source must not contain it. The ID may
        // contain it, since the first '|' always ends the source: ("system", "a|b") gives
        // "system|a|b".
        if( loginSource.indexOf( '|' ) >= 0 )
        {
            throw new IllegalArgumentException( "login source must not contain '|': " + loginSource );
        }
    }

    /**
     * Throws if the login ID can not be used: it must not be null or empty.
     *
     * @param loginID the login ID to check
     * @throws IllegalArgumentException if the login ID is invalid
     */
    public static void throwIfInvalidLoginID( String loginID )
    {
        if( loginID == null || loginID.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "login ID must not be null or empty" );
        }
    }

    /**
     * @return the login source
     */
    @Nonnull
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * @return the ID of the user within the login source
     */
    @Nonnull
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * Returns the name to display for this login: the setting "displayname" if given, else the login ID.
     *
     * @return the display name
     */
    @Nonnull
    public String getDisplayName()
    {
        String displayName = settings == null ? null : settings.get( SETTING_DISPLAYNAME );
        // An empty "displayname" setting counts as missing, and the login ID is shown instead.
        return displayName == null || displayName.isEmpty() ? loginID : displayName;
    }

    /**
     * Two login settings are equal if login source and login ID are equal.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof LoginSettings) )
        {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        // Settings are not compared, so two logins that differ only in their settings are equal
        // and replace each other in sets.
        return Objects.equals( loginSource, other.loginSource ) && Objects.equals( loginID, other.loginID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same two values as equals, as hash based collections require.
        return Objects.hash( loginSource, loginID );
    }

    /**
     * Returns "source|loginID".
     */
    @Override
    public String toString()
    {
        return loginSource + '|' + loginID;
    }
}
