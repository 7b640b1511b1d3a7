package com.inet.lib.swing.control;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A page of a {@link ControlDialog}, managed by a {@link ControlManager}. Implementations are components (like
 * {@link ControlPanel}); the dialog shows the selected one. A control fires property changes, for example
 * {@link ControlManager#PROPERTY_VERIFY}, to its manager.
 */
public interface Control {

    /** Flag of {@link #getButtons()}: the OK button, that commits all controls and closes the dialog. */
    public static final int BUTTON_OK = 1;

    /** Flag of {@link #getButtons()}: the Cancel button, that rolls all controls back and closes the dialog. */
    public static final int BUTTON_CANCEL = 2;

    /** Flag of {@link #getButtons()}: the Apply button, that applies all controls. */
    public static final int BUTTON_APPLY = 4;

    /** Flag of {@link #getButtons()}: the Help button. */
    public static final int BUTTON_HELP = 8;

    /** No additional actions. */
    public static final Action[] NO_ACTION = new Action[0];

    /**
     * Returns the name of the control; it identifies the control in its manager and is shown as title.
     *
     * @return the name
     */
    public String getName();

    /**
     * Returns the description shown in the title bar.
     *
     * @return the description, or null
     */
    public String getDescription();

    /**
     * Returns the icon shown in the title and navigation bar.
     *
     * @return the icon, or null
     */
    public Icon getIcon();

    /**
     * Takes over the values of the control.
     */
    public void commit();

    /**
     * Throws away the changes of the control.
     */
    public void rollback();

    /**
     * Applies the values of the control without closing the dialog.
     */
    public void apply();

    /**
     * Returns the help for the control, for example a help page key.
     *
     * @return the help, or null
     */
    public String help();

    /**
     * Returns the buttons that the dialog shows with this control.
     *
     * @return the sum of the BUTTON_ flags
     */
    public int getButtons();

    /**
     * Returns further actions that the dialog shows as buttons with this control.
     *
     * @return the actions, {@link #NO_ACTION} if none
     */
    public Action[] getAdditionalActions();

    /**
     * Asks the manager to verify this control; it fires {@link ControlManager#PROPERTY_VERIFY} with the control.
     */
    public void requestVerify();

    /**
     * Checks the values of the control.
     *
     * @param onCommit true if the check is done before a commit
     * @return a message about wrong values, or null if the values are fine
     */
    public Message verify( boolean onCommit );

    /**
     * Frees the resources of the control after commit or rollback.
     */
    public void cleanUp();

    /**
     * Enables or disables the control.
     *
     * @param enable true to enable
     */
    public void setControlEnabled( boolean enable );

    /**
     * Returns whether the control is enabled.
     *
     * @return true if enabled
     */
    public boolean isControlEnabled();

    /**
     * Called when the control becomes the selected one.
     */
    public void select();

    /**
     * Adds a listener for the property changes of the control.
     *
     * @param listener the listener
     */
    public void addPropertyChangeListener( PropertyChangeListener listener );

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    public void removePropertyChangeListener( PropertyChangeListener listener );
}
