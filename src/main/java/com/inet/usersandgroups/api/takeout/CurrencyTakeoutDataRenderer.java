/*
 * Renders a currency field as an amount with two decimals followed by the field's currency symbol,
 * or null for zero or unparsable values.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.text.DecimalFormat;

/**
 * Takeout renderer for fieldtype_currency
 */
public class CurrencyTakeoutDataRenderer implements TakeoutDataRenderer {
    @Override
    public String getExtensionName() {
        return "fieldtype_currency";
    }

    @Override
    public String render( FieldValue fieldValue ) {
        // Any other FieldValue type throws ClassCastException here.
        CurrencyFieldValue currencyValue = (CurrencyFieldValue)fieldValue;
        try {
            double value = Double.parseDouble( fieldValue.getValue() );
            // A zero amount yields null, so nothing is shown.
            if( value == 0 ) {
                return null;
            }
            // "#.00" prints exactly two decimals but no leading zero, e.g. 12.5 gives "12.50" and
            // 0.5 gives ".50".
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            return decimalFormat.format( value ) + " " + currencyValue.getCurrencysymbol();
        } catch( NumberFormatException e ) {
            return null;
        }
    }
}
