package com.inet.lib.swing.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the validation events of an editor on to its listeners.
 */
public class ValidatingMediator {

    /**
     * A copy-on-write list lets a listener add or remove listeners while an event is being fired.
     * The running loop keeps seeing the old list. There is no check for duplicates, so a listener
     * added twice is called twice.
     */
    private final CopyOnWriteArrayList<ValidationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds a listener.
     * @param l the listener
     */
    public void addValidationListener( ValidationListener l ) {
        listeners.add( l );
    }

    /**
     * Removes a listener.
     * @param l the listener
     */
    public void remValidationListener( ValidationListener l ) {
        listeners.remove( l );
    }

    /**
     * Sends the event to all listeners.
     * @param e the event
     */
    public void fireValidationEvent( ValidationEvent e ) {
        for( ValidationListener l : listeners ) {
            l.validationChanged( e );
        }
    }
}
