/*
 * Keeps an ordered list of controls and the index of the selected one, and relays events between
 * them and the dialog bars through a PropertyChangeSupport. Each added control gets the manager as
 * a listener. propertyChange turns requests such as SELECTED, COMMIT, ROLLBACK, HELP, APPLY,
 * VERIFY and ENABLE into calls on the controls or on the subclass's abstract commit, rollback,
 * help, verify and apply. Events it does not consume are re-fired to its own listeners with a null
 * old value, and a true result from commit or rollback leads to a CLOSE event.
 */
package com.inet.lib.swing.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;


public abstract class ControlManager implements PropertyChangeListener {

    public final static String PROPERTY_SELECTED = "SELECTED";
    public final static String PROPERTY_STATUS = "STATUS";
    public final static String PROPERTY_CLOSE = "CLOSE";
    public final static String PROPERTY_ADD = "ADD";
    public final static String PROPERTY_REMOVE = "REMOVE";
    public final static String PROPERTY_COMMIT = "COMMIT";
    public final static String PROPERTY_ROLLBACK = "ROLLBACK";
    public final static String PROPERTY_VERIFY = "VERIFY";
    public final static String PROPERTY_HELP = "HELP";
    public final static String PROPERTY_APPLY = "APPLY";
    public final static String PROPERTY_ENABLE = "ENABLE";

    /**
     * VALUE_FIRE marks a request to act, while VALUE_ENABLE and VALUE_DISABLE carry the enable
     * state sent with COMMIT.
     */
    public final static String VALUE_FIRE = "FIRE";
    public final static String VALUE_ENABLE = "ENABLE";
    public final static String VALUE_DISABLE = "DISABLE";

    private ArrayList<Control> controls = new ArrayList<Control>();
    /**
     * -1 means nothing is selected; removals shift the index so it keeps pointing at the same
     * control.
     */
    private int selectedIndex = -1;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    protected ControlManager() {
    }

    /**
     * Marks the first control as selected without calling select() or firing an event;
     * ControlDialog selects it again once its bars listen.
     */
    protected ControlManager(Control[] panels) {
        for (int i = 0; i < panels.length; i++) {
            addSilent(panels[i]);
        }
        selectedIndex = 0;
    }

    public final int getControlCount() {
        return controls.size();
    }

    public final Control getControl(int i) {
        return controls.get(i);
    }

    /**
     * The name is compared with equals on each control's name, which must not be null, and an
     * unknown name gives null. Initializable controls get init() on every lookup by name, not only
     * the first; the flag in InitializableControlPanel is not checked here.
     */
    public final Control getControl(String name) {
        for (int i = 0; i < getControlCount(); i++) {
            Control control = getControl(i);
            if (control.getName().equals(name)) {
                if (control instanceof Initializable) {
                    ((Initializable) control).init();
                }
                return control;
            }
        }
        return null;
    }

    public final int indexOf(Control control) {
        return controls.indexOf(control);
    }

    public final boolean contains(Control control) {
        return indexOf(control) != -1;
    }

    public final Control getSelected() {
        if (selectedIndex == -1) {
            return null;
        }
        return getControl(selectedIndex);
    }

    /**
     * A control that is not in the list is ignored, and no event is sent.
     */
    public final void setSelected(Control control) {
        int index = controls.indexOf(control);
        if (index != -1) {
            selectedIndex = index;
            control.select();
            firePropertyChange(PROPERTY_SELECTED, control);
        }
    }

    protected final void addSilent(Control control) {
        addSilent(controls.size(), control);
    }

    /**
     * Registers the manager as the control's listener, so the control's VERIFY, SELECTED and other
     * requests arrive in propertyChange; no event is fired.
     */
    protected final void addSilent(int insertIndex, Control control) {
        controls.add(insertIndex, control);
        control.addPropertyChangeListener(this);
    }

    protected final Control removeSilent(Control control) {
        int index = controls.indexOf(control);
        if (index != -1) {
            controls.remove(index);
            // Keeps selectedIndex on the same control, e.g. with A, B, C and C selected at 2,
            // removing A leaves 1, still C; removing C clears it to -1.
            if (index < selectedIndex) {
                selectedIndex--;
            } else if (index == selectedIndex) {
                selectedIndex = -1;
            }
            control.removePropertyChangeListener(this);
            return control;
        }
        return null;
    }

    /**
     * Duplicates are ignored without an event.
     */
    public final void add(Control control) {
        if (indexOf(control) != -1) {
            return;
        }
        addSilent(control);
        firePropertyChange(PROPERTY_ADD, control);
    }

    public final void add(int index, Control control) {
        if (indexOf(control) != -1) {
            return;
        }
        addSilent(index, control);
        // Goes through the three-argument form, so listeners get the control as the new value and
        // the Integer index as the old value.
        firePropertyChange(PROPERTY_ADD, control, new Integer(index));
    }

    public final Control remove(Control control) {
        if (indexOf(control) == -1) {
            return null;
        }
        // The finally block sends REMOVE after the list has changed, with the removed control as
        // the new value.
        try {
            return removeSilent(control);
        } finally {
            firePropertyChange(PROPERTY_REMOVE, control);
        }
    }

    public final void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public final void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Drops all listeners, unhooks the manager from every control and empties the list.
     */
    public void removeAllListenerReferences() {
        PropertyChangeListener[] ls = changeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener l : ls) {
            changeSupport.removePropertyChangeListener(l);
        }
        for (Control control : controls) {
            control.removePropertyChangeListener(this);
        }
        controls.clear();
    }

    /**
     * For selection, add and remove events a control name is replaced by the matching control.
     */
    private Object resolveValue(String event, Object mainControl) {
        // The name lookup goes through getControl(String), so it also runs init() and gives null
        // for an unknown name.
        if (event.equals(PROPERTY_SELECTED) || event.equals(PROPERTY_ADD) || event.equals(PROPERTY_REMOVE)) {
            if (mainControl instanceof String) {
                return getControl((String) mainControl);
            }
        }
        return mainControl;
    }

    public final void firePropertyChange(String event, Object mainControl) {
        // A STATUS message first sends COMMIT with VALUE_DISABLE for an error or VALUE_ENABLE
        // otherwise, so listeners have the commit state before the status arrives; values that are
        // not a Message skip this.
        if (event.equals(PROPERTY_STATUS)) {
            if (mainControl instanceof Message) {
                if (((Message) mainControl).getType() == Message.TYPE_ERROR) {
                    firePropertyChange(PROPERTY_COMMIT, VALUE_DISABLE);
                } else {
                    firePropertyChange(PROPERTY_COMMIT, VALUE_ENABLE);
                }
            }
        }
        changeSupport.firePropertyChange(event, null, resolveValue(event, mainControl));
    }

    /**
     * The additional info is transported as the old value of the event.
     */
    public final void firePropertyChange(String event, Object oldValue, Object newValue) {
        // PropertyChangeSupport drops the event when both values are equal and not null, so an
        // info equal to the value is not delivered.
        changeSupport.firePropertyChange(event, newValue, resolveValue(event, oldValue));
    }

    public void propertyChange(PropertyChangeEvent evtReceived) {
        // Resolved selections return at once. An unknown name or control is printed and falls
        // through to be re-fired; an unknown name then arrives as a null new value.
        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_SELECTED)) {
            Object newValue = evtReceived.getNewValue();
            if (newValue instanceof String) {
                String name = (String) newValue;
                Control panel = getControl(name);
                if (panel != null) {
                    setSelected(panel);
                    return;
                }
                System.out.println("Control not found: " + name);
            } else if (newValue instanceof Control) {
                if (indexOf((Control) newValue) != -1) {
                    setSelected((Control) newValue);
                    return;
                }
                System.out.println("Control index not found: " + newValue);
            }
        }
        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_COMMIT)) {
            // Only FIRE triggers commit(); other values, such as VALUE_ENABLE, fall through and
            // are re-fired to the bars.
            if (evtReceived.getNewValue().equals(ControlManager.VALUE_FIRE))
            {
                if (commit()) {
                    firePropertyChange(ControlManager.PROPERTY_CLOSE, ControlManager.VALUE_FIRE);
                }
                return;
            }
        }
        // ROLLBACK is always consumed here and never re-fired.
        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_ROLLBACK)) {
            if (evtReceived.getNewValue().equals(ControlManager.VALUE_FIRE))
            {
                if (rollback()) {
                    firePropertyChange(ControlManager.PROPERTY_CLOSE, ControlManager.VALUE_FIRE);
                }
            }
            return;
        }

        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_HELP)) {
            if (evtReceived.getNewValue().equals(ControlManager.VALUE_FIRE))
            {
                // The three-argument form swaps the order, so listeners get help() as the new
                // value and the incoming old value as the old value.
                firePropertyChange(ControlManager.PROPERTY_HELP, help(), evtReceived.getOldValue());
            }
            return;
        }

        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_APPLY)) {
            if (evtReceived.getNewValue().equals(ControlManager.VALUE_FIRE))
            {
                // APPLY with FIRE is consumed; a true apply() sends a fresh APPLY FIRE to the
                // listeners, and a false one sends nothing.
                if (apply()) {
                    firePropertyChange(ControlManager.PROPERTY_APPLY, ControlManager.VALUE_FIRE);
                }
                return;
            }
        }

        // The new value must be a Control or null: a control verifies itself, and null asks the
        // subclass. For example, a ControlPanel's requestVerify with the default null result
        // produces COMMIT ENABLE and then STATUS with Message.NONE. VERIFY itself is re-fired
        // afterwards, since this branch does not return.
        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_VERIFY)) {
            Message status;
            Control control = (Control) evtReceived.getNewValue();
            if (control != null) {
                status = control.verify(false);
            } else {
                status = verify(false);
            }
            if (status == null || status.getType() == Message.TYPE_NONE) {
                firePropertyChange(ControlManager.PROPERTY_STATUS, Message.NONE);
            } else {
                firePropertyChange(ControlManager.PROPERTY_STATUS, status);
            }
        }

        // The old value must be a Boolean. A name or listed control is enabled or disabled and the
        // event consumed; anything else is re-fired.
        if (evtReceived.getPropertyName().equals(ControlManager.PROPERTY_ENABLE)) {
            Object newValue = evtReceived.getNewValue();
            // the enable state is carried in the old value of the event
            boolean enable = ((Boolean) evtReceived.getOldValue()).booleanValue();
            if (newValue instanceof String) {
                Control control = getControl((String) newValue);
                if (control != null) {
                    control.setControlEnabled(enable);
                    return;
                }
            } else if (newValue instanceof Control) {
                if (indexOf((Control) newValue) != -1) {
                    ((Control) newValue).setControlEnabled(enable);
                    return;
                }
            }
        }
        // Re-fires the event as coming from the manager with a null old value, so any old value is
        // dropped and the event is always delivered.
        final PropertyChangeEvent evt = new PropertyChangeEvent(this, evtReceived.getPropertyName(), null,
            resolveValue(evtReceived.getPropertyName(), evtReceived.getNewValue()));
        changeSupport.firePropertyChange(evt);
    }

    /**
     * Returning true makes the manager fire CLOSE, which disposes a ControlDialog.
     */
    public abstract boolean commit();

    /**
     * As with commit, true closes; rollback is also what closing the window asks for.
     */
    public abstract boolean rollback();

    /**
     * The returned text goes out as the new value of the HELP event.
     */
    public abstract String help();

    /**
     * Called with false when a VERIFY event carries no control; a null or TYPE_NONE result is
     * reported as Message.NONE.
     */
    public abstract Message verify(boolean identifyProvider);

    public abstract boolean apply();

}
