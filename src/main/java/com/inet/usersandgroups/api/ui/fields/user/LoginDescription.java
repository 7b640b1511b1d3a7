package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Describes a login of a user account for the logins field of the users and groups UI.
 */
@JsonData
public class LoginDescription
{
    /**
     * The fields are set once, by the constructor or the JSON reader; there are no setters.
     */
    private String  provider;

    private String  logintype;

    private String  displayName;

    private String  color;

    private String  loginID;

    private String  loginDisplayName;

    private boolean removable;

    /** connects the entry in the UI with a login added in the session, see {@link LoginsUserFieldDefinition#putLoginInSession} */
    private String  uid;

    /**
     * Constructor for the JSON reader.
     */
    @SuppressWarnings( "unused" )
    private LoginDescription()
    {
    }

    /**
     * @param provider the name of the authentication provider, or the login source
     * @param logintype the name of the authentication (the login source)
     * @param displayName the name of the authentication shown to users
     * @param color the color of the authentication
     * @param loginID the login ID
     * @param loginDisplayName the name of the login shown to users
     * @param removable whether the login can be removed
     */
    public LoginDescription( String provider, String logintype, String displayName, String color, String loginID,
                             String loginDisplayName, boolean removable )
    {
        this.provider = provider;
        this.logintype = logintype;
        this.displayName = displayName;
        this.color = color;
        this.loginID = loginID;
        this.loginDisplayName = loginDisplayName;
        this.removable = removable;
        // Each constructed entry gets a fresh uid, so two descriptions of the same login still
        // differ. Entries read from JSON keep the uid they were written with.
        this.uid = GUID.generateNew().toString();
    }

    /**
     * @return the name of the authentication provider, or the login source
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * @return the name of the authentication (the login source)
     */
    public String getLogintype()
    {
        return logintype;
    }

    /**
     * @return the name of the authentication shown to users
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the login ID
     */
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * @return the name of the login shown to users
     */
    public String getLoginDisplayName()
    {
        return loginDisplayName;
    }

    /**
     * @return the ID that connects the entry in the UI with a login added in the session
     */
    public String getUid()
    {
        return uid;
    }
}
