package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The value of the logins field of the users and groups UI: the logins of a user account.
 */
@JsonData
public class LoginSettingsDescription
{
    private List<LoginDescription> logins;

    /**
     * Null when the current user may not add system logins.
     */
    private String                 systemLoginName;

    /**
     * Constructor for the JSON reader.
     */
    @SuppressWarnings( "unused" )
    private LoginSettingsDescription()
    {
    }

    /**
     * @param logins the logins of the account
     * @param systemLoginName the name of the system authentication if the current user may add system logins, else null
     */
    public LoginSettingsDescription( List<LoginDescription> logins, @Nullable String systemLoginName )
    {
        // The list is stored as given, not copied, so later changes to it show in getLogins.
        this.logins = logins;
        this.systemLoginName = systemLoginName;
    }

    /**
     * @return the logins of the account
     */
    public List<LoginDescription> getLogins()
    {
        return logins;
    }
}
