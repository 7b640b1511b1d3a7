package com.inet.lib.swing.api;

import com.inet.lib.swing.event.ValidationListener;

/**
 * An editor that checks its input and reports changes of the input's validity to its listeners.
 */
public interface ValidatingEditor {

    /**
     * Adds a listener that is told when the input becomes valid or invalid.
     * @param l the listener
     */
    public void addValidationListener( ValidationListener l );

    /**
     * Removes a listener.
     * @param l the listener
     */
    public void remValidationListener( ValidationListener l );

    /**
     * Returns whether the current input is valid.
     * @return true if valid
     */
    public boolean isValidInput();
}
