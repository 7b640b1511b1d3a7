package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

@JsonData
public class CurrencyFieldValue extends FieldValue
{
    private String currencysymbol;

    /**
     * @param value the field value
     * @param currencySymbol the currency symbol
     */
    public CurrencyFieldValue( Double value, String currencySymbol )
    {
        // value must not be null; for example 12.5 becomes the string "12.5".
        super( value.toString() );
        this.currencysymbol = currencySymbol;
    }

    /**
     * @return the currencysymbol
     */
    public String getCurrencysymbol()
    {
        return currencysymbol;
    }
}
