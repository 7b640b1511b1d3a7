package com.inet.lib.swing.control;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * The bar of the {@link ControlDialog} to switch between the controls. It fires the property "SELECTED" with the
 * name of the chosen control and shows the control that the {@link ControlManager} selects.
 */
public interface NavigationBar extends ControlBar {

    /**
     * Returns the component that shows the bar.
     *
     * @return the component
     */
    public JComponent getComponent();

    /**
     * Sets the border of the bar.
     *
     * @param border the border
     */
    public void setBorder( Border border );

    /**
     * Adds a listener for the selections of the user.
     *
     * @param listener the listener
     */
    public void addPropertyChangeListener( PropertyChangeListener listener );
}
