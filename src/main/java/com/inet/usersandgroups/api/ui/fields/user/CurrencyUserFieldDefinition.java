package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Currency;
import java.util.Locale;

/**
 * Implementations of this class can be used as user fields. Here all fields can be added to the user.
 */
public abstract class CurrencyUserFieldDefinition extends DoubleUserFieldDefinition
{

    /**
     * Create a field.
     *
     * @param userGroupName the field will be added to this group key
     * @param fieldKey unique field key
     * @param prio the priority field for ordering the fields in the group
     */
    public CurrencyUserFieldDefinition( String userGroupName, String fieldKey, int prio )
    {
        super( userGroupName, fieldKey, "fieldtype_currency", prio );
    }

    @Override
    public CurrencyFieldValue getFieldValue( UserAccount userAccout )
    {
        // The locale combines the client's language with the server's default country, so the
        // currency symbol follows the server country. Currency.getInstance requires that country
        // to be a supported ISO 3166 code.
        Locale loc = new Locale( ClientLocale.getThreadLocale().getLanguage(), Locale.getDefault().getCountry() );
        Double value = 0.0;
        if( userAccout != null )
            value = userAccout.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        CurrencyFieldValue currencyFieldValue =
            new CurrencyFieldValue( value, Currency.getInstance( loc ).getSymbol( loc ) );
        // Zero and negative amounts are not shown in the preview.
        currencyFieldValue.setVisibleInPreview( value != null && value > 0 );
        return currencyFieldValue;
    }
}
