package com.inet.lib.swing.event;

import java.util.EventListener;

/**
 * Listener for changes of the validity of an editor's input.
 */
public interface ValidationListener extends EventListener {

    /**
     * Called when the input of the editor has become valid or invalid.
     * @param e the event with the new state
     */
    public void validationChanged( ValidationEvent e );
}
