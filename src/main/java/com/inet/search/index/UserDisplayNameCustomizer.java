package com.inet.search.index;

import com.inet.mail.EmailAddressUtils;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * {@link DisplayNameCustomizer} for user entries.
 */
public class UserDisplayNameCustomizer implements DisplayNameCustomizer
{
    /**
     * The key of the tag that contains the first name.
     * Default is <b>firstname</b>
     */
    private String firstNameKey = "firstname";

    /**
     * Key of the tag that contains the last name.
     * Default is <b>lastname</b>
     */
    private String lastNameKey = "lastname";

    /**
     * Key of the tag that contains the email address.
     * Default is <b>email</b>
     */
    private String emailKey = "email";

    /**
     * Key of the tag that contains the loginid.
     * Default is <b>loginid</b>
     */
    private String loginIdKey = "loginid";

    /**
     * Key of the tag that contains the loginsettings.
     * Default is <b>loginsettings</b>
     */
    private String loginSettingsKey = "loginsettings";

    /**
     * Key of the tag that contains the UserAccountId.
     * Default is <b>useraccountid</b>
     */
    private String userAccountIdKey = "useraccountid";

    /**
     * Customize the generation of the title of an user entry with the given tag keys.
     * 
     * @param firstNameKey the key for first name, the default is "firstname"
     * @param lastNameKey the key for last name, the default is "lastname"
     * @param emailKey the key for email address, the default is "email"
     * @param loginIdKey the key for login id, the default is "loginid"
     * @param loginSettingsKey the key for login settings, the default is "loginsettings"
     * @param userAccountIdKey the key for user account id, the default is "useraccountid"
     */
    public UserDisplayNameCustomizer( String firstNameKey,
                                      String lastNameKey,
                                      String emailKey,
                                      String loginIdKey,
                                      String loginSettingsKey,
                                      String userAccountIdKey )
    {
        this.firstNameKey = firstNameKey;
        this.lastNameKey = lastNameKey;
        this.emailKey = emailKey;
        this.loginIdKey = loginIdKey;
        this.loginSettingsKey = loginSettingsKey;
        this.userAccountIdKey = userAccountIdKey;
    }

    /**
     * Customize the generation of the title of an user entry with default keys: "firstname", "lastname", "email",
     * "loginid", "loginsettings", "useraccountid".
     */
    public UserDisplayNameCustomizer()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider,
                                                                                         Map<String, Object> cacheEntry )
    {
        // Precedence: "first last", then the last name, then the first name, then the email
        // address, then the login settings display name, and finally the user account id. The
        // returned fields tell the adjuster which keys are already shown.
        List<String> fields = new ArrayList<>();
        Object lastNameObject = cacheEntry.get( lastNameKey );
        Object firstNameObject = cacheEntry.get( firstNameKey );
        // Non-null values are turned into text with String.valueOf. An empty result is treated
        // like a missing name.
        String lastName = lastNameObject == null ? null : String.valueOf( lastNameObject );
        String firstName = firstNameObject == null ? null : String.valueOf( firstNameObject );

        boolean hasLastName = ( lastName != null && lastName.length() > 0 );
        boolean hasFirstName = ( firstName != null && firstName.length() > 0 );
        if( hasLastName )
        {
            if( hasFirstName )
            {
                StringBuffer sb = new StringBuffer();
                sb.append( firstName ).append( ' ' ).append( lastName );
                // The limit counts the separating space. For example, a 25 character first name
                // and a 25 character last name give 51, so only the last name is shown. The first
                // name key is then not listed and stays available for the second line.
                if( sb.length() > 50 )
                {// The full name is too long, so use only the last name
                    fields.add( lastNameKey );
                    return new DisplayNameWithListOfIncludedFields( lastName, fields );
                }
                fields.add( firstNameKey );
                fields.add( lastNameKey );
                return new DisplayNameWithListOfIncludedFields( sb.toString(), fields );
            }
            fields.add( lastNameKey );
            return new DisplayNameWithListOfIncludedFields( lastName, fields );
        }
        if( hasFirstName )
        {
            fields.add( firstNameKey );
            return new DisplayNameWithListOfIncludedFields( firstName, fields );
        }
        Object emailObject = cacheEntry.get( emailKey );
        String email = EmailAddressUtils.getFirstEmailAddress( emailObject == null ? null : String.valueOf( emailObject ) );

        // The email key is recorded only when an address is returned.
        if( email != null )
        {
            fields.add( emailKey );
            return new DisplayNameWithListOfIncludedFields( email, fields );
        }
        Object lsObject = cacheEntry.get( loginSettingsKey );
        // Only the first element is checked and used, and it must be a LoginSettings.
        if( lsObject instanceof List && !( (List<?>)lsObject ).isEmpty() && ( (List<?>)lsObject ).get( 0 ) instanceof LoginSettings )
        {
            LoginSettings ls = (LoginSettings)( (List<?>)lsObject ).get( 0 );
            String display = ls.getDisplayName();
            // Both the login id key and the settings key are recorded as shown, so neither is
            // picked for the second result line.
            fields.add( loginIdKey );
            fields.add( loginSettingsKey );
            return new DisplayNameWithListOfIncludedFields( display, fields );
        }
        // A missing account id gives the text "null", because String.valueOf turns a null object
        // into that string.
        String userAccountId = String.valueOf( cacheEntry.get( userAccountIdKey ) );
        fields.add( userAccountIdKey );
        return new DisplayNameWithListOfIncludedFields( userAccountId, fields );
    }

}
