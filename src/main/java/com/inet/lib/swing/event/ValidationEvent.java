package com.inet.lib.swing.event;

import com.inet.lib.log.LogMessage;

import java.util.EventObject;

/**
 * Tells that the input of an editor has become valid or invalid.
 */
public class ValidationEvent extends EventObject {

    /**
     * The message is the whole state of the event: null means valid and any message means invalid.
     * isValid depends on this.
     */
    private final LogMessage message;

    /**
     * Creates an event.
     * @param source the editor
     * @param message why the input is invalid, or null if it is valid
     */
    private ValidationEvent( Object source, LogMessage message ) {
        super( source );
        this.message = message;
    }

    /**
     * Creates an event for the new state of an editor.
     * @param source the editor
     * @param message why the input is invalid, or null if it is valid
     * @return the event
     */
    public static ValidationEvent create( Object source, LogMessage message ) {
        return new ValidationEvent( source, message );
    }

    /**
     * Returns why the input is invalid.
     * @return the message, or null if the input is valid
     */
    public LogMessage getMessage() {
        return message;
    }

    /**
     * Returns whether the input of the editor is valid.
     * @return true if valid
     */
    public boolean isValid() {
        return message == null;
    }
}
