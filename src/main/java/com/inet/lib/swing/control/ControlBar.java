package com.inet.lib.swing.control;

import java.beans.PropertyChangeListener;
import java.util.Properties;

/**
 * A bar of the {@link ControlDialog}, for example the title, status or button bar. It listens to the events of the
 * {@link ControlManager}.
 */
public interface ControlBar extends PropertyChangeListener {

    /**
     * Passes the properties of the dialog on to the bar.
     *
     * @param properties the properties given when creating the dialog
     */
    public void setBarProperties( Properties properties );
}
