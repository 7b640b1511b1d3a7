package com.inet.lib.swing.api;

import com.inet.lib.log.LogMessage;
import com.inet.lib.swing.widgets.ValidatingInputField;

/**
 * A further rule for the input of a {@link ValidatingInputField}, checked after the field's own check has accepted
 * the input, for example a relation to the value of another field.
 */
public interface InputConstraint {

    /**
     * Checks the input of the field.
     * @param cmp the field
     * @return the message why the input is refused, or null if the input is accepted
     */
    public LogMessage confirmInput( ValidatingInputField cmp );
}
