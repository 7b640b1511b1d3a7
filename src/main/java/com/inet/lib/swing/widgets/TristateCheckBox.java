package com.inet.lib.swing.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultButtonModel;
import javax.swing.JCheckBox;

/**
 * A <code>TristateCheckBox</code> is a two-state/tri-state check box, which can be either <b>on</b>,
 * <b>off</b>(two-state) or <b>off</b>, <b>half-on</b>, <b>on</b>(tri-state).
 *
 * <BR><BR>This implementation is based on  java.swing.JCheckBox and extends JCheckBox to support the tristate states.
 * Using the methods getState() and setState() you can set the checkbox to a specific state {selected, half-seleted, diseted}.
 * The state can be compared to the state constants defined in this class:
 *   STATE_SELECTED
 *   STATE_DESELECTED
 *   STATE_TRISTATE
 *
 * <BR><BR>Using the method setTristateSelectionAllowed(boolean tristateSelectionAllwoed) you can
 * determine whether the half-seleted tristate sate is allowed or not. The checkbox can't directly
 * be set to the state STATE_TRISTATE by a user action, only if there was loaded a value/state,
 * where the state of the checkbox was tristate.
 * (Using the methods getState(), nextState () and the variable initialState of the model of the TristateCheckBox,
 * you could implement other behaviours like always allow the state STATE_TRISTATE and forbidding the usere to deselect the checkbox).
 */
public class TristateCheckBox extends JCheckBox implements TristateComponent {

    /** Constant value, defining the state selected */
    public final static int STATE_SELECTED=0;

    /** Constant value, defining the state deselected */
    public final static int STATE_DESELECTED=1;

    /** Constant value, defining the state tristate */
    public final static int STATE_TRISTATE=2;

    /**
     * Marks that no initial state has been recorded yet. The next setState call records its
     * argument.
     */
    private static final int STATE_UNKNOWN=-1;

    /**
     * Action names bound to the button's key strokes by the look and feel. Replacing them routes
     * keyboard toggling through ToggleAction.
     */
    private static final String CMD_PRESSED="pressed";
    
    private static final String CMD_RELEASED="released";

    /** The model to handle the clicks/tristates for this TristateCheckBox checkbox */
    private TristateModel model;


    /**
     * Do not allow to create a TristateCheckBox without any text.
     */
    private TristateCheckBox() {
    }



    /**
     * Creates a checkbox with text and installs the toggle listener.
     * It is not possible to create a TristateCheckBox without text.
     *
     * @param aText  text of the checkbox.
     */
    private TristateCheckBox(String aText) {
        // While this constructor runs, the overridden addMouseListener already ignores every
        // listener, so the look and feel's own mouse listener is never attached.
        super(aText);
        installListener();
    }


    /**
     * Creates a checkbox with text. The state of the TristateCheckBox will be set to deselected
     * on start-up.
     * It is not possible to create a TristateCheckBox without text.
     *
     * @param aText  text of the checkbox.
     */
    public static TristateCheckBox create(String aText) {
        TristateCheckBox result = new TristateCheckBox(aText);
        TristateModel tristateModel = new TristateModel(result);
        // Records STATE_DESELECTED as the initial state. The user cycle can reach tristate only
        // after setTristateSelectionAllowed clears this record.
        tristateModel.setState(STATE_DESELECTED);
        // The field must hold the model before anything calls getState or setState, since both go
        // through it.
        result.model = tristateModel;
        result.setModel(tristateModel);
        result.setFocusable(true);

        return result;
    }


    /**
     * Installs the listener to listen on for the current state of the view.
     */
    private void installListener() {
        ToggleAction toggleAction = new ToggleAction();
        // Registered through super because the overridden addMouseListener drops every listener.
        super.addMouseListener(toggleAction);
        ActionMap am = super.getActionMap();
        am.put(CMD_PRESSED, toggleAction);
        // Key release is mapped to nothing, so one key stroke toggles exactly once, on press.
        am.put(CMD_RELEASED, null);
        
    }

    /**
     * Ignores every listener given here, so that mouse presses are handled only by the
     * internal ToggleAction which is registered directly via <code>super.addMouseListener</code>.
     * 
     * @param listener the listener, which is not added
     */
    public synchronized void addMouseListener(MouseListener listener) {
        // do nothing to don't allow to add the default internal listener of this JCheckBox again
    }

    
    /**
     * Returns current state of this checkbox. Valid results are STATE_SELECTED, STATE_TRISTATE, STATE_DESELECTED.
     *
     * @return the current state as integer
     */
    public int getState() {
        return model.getState();
    }



    /**
     * Set the state of this checkbox. Valid values are STATE_SELECTED, STATE_TRISTATE, STATE_DESELECTED.
     * <b>Note:</b> The state STATE_TRISTATE can only be reached programatically by setState or if there was an initial tristate selected.
     *
     * @param state the state to set
     */
    public void setState(int state) {
        model.setState(state);
    }



    /**
     * To set a different TristateModel as a model for this TristateCheckBox than the created
     * default model.
     * The reason to allow to set a different TristateModel than the default model
     * is to give the user the possibility to write a different class extending
     * TristateCheckbox.TristateModel for this TristateCheckBox, which can
     * overwrite it'ss methods to implement different behaviour of the state
     * changes and the isArmes() method can be overwritten again to customize the
     * view of the paint() method of the view
     *
     * <BR>Use the method setState() to set the new model to the state you want it to start with.
     *
     * @param newModel the new TristateModel to set
     */
    public void setTristateModel(TristateModel newModel) {
        this.model = newModel;
        setModel(newModel);
    }



    /**
     * Sets the model of this CheckBox to either the selected or the deselected state.
     *
     * @param isSelected set true for the selected state, false for the deselected state.
     */
    public void setSelected(boolean isSelected) {
        if (isSelected) {
            setState(STATE_SELECTED);
        }
        else {
            setState(STATE_DESELECTED);
        }

        // setSelected(true) always leaves tristate, because STATE_SELECTED disarms the model.
        super.setSelected(isSelected);
    }



    /**
     * Determines whether the tristate selection of this TristateCheckBox is allowed.
     *
     * <BR>
     * Example:<BR>
     *
     * Having an checkbox and setting the value of it to tristate by using a batch job will not allow the user
     * to manually set it to tristate if this method is set to false. Only the user will be able
     * to switch between Selected and Deselected state. If a value set to tristate
     * and a user opens the formular containing this TristateCheckBox and the tristate selection
     * is set true, the checkbox will also start in tristate state and the user can set it off
     * to Selected or Deselected state by normal user actions.
     * By default tristate selection is not allowed.
     *
     * @param isTristateSelectionAllowd set to true, if the tristate selection/state of this component is allowed.
     */
    public void setTristateSelectionAllowed(boolean isTristateSelectionAllowd) {
        // Clears the recorded initial state, so the next setState call decides the user cycle. For
        // example, allowed(true) then setState(STATE_TRISTATE) gives tristate → selected →
        // deselected → tristate. With false, a later setState(STATE_TRISTATE) throws.
        model.initialState = STATE_UNKNOWN;
        model.setAllowTristate(isTristateSelectionAllowd);
    }

    /**
     * Box is in tristate mode.
     * 
     * @return
     *  <code>true</code> if stated is half-on;
     *  <code>false</code> otherwise.
     */
    public boolean isTristate() {
        return getState()==STATE_TRISTATE;
    }

    /**
     * Set the tristate mode programmatically.
     * 
     * @param tristate
     */
    public void setTristate(boolean tristate) {
        // Passing false changes nothing. It does not leave the tristate state.
        if (tristate) {
            setState(STATE_TRISTATE);
        }
    }

    // Additional classes and listeners needed

    /**
     * A ToggleAction which tracks for which state to toggle.
     */
    private class ToggleAction extends AbstractAction implements MouseListener {
        /**
         * Toggles on press, not on release or click. The other mouse callbacks are left empty.
         */
        public void mousePressed(MouseEvent evt) {
            if (TristateCheckBox.this.isEnabled()) {
                grabFocus(); // borders will not paint themselves even if we add if we not do this
                model.nextState();
            }
        }

        public void actionPerformed(ActionEvent evt) {
            if (TristateCheckBox.this.isEnabled()) {
                grabFocus(); // borders will not paint themselves even if we add if we not do this
                model.nextState();
            }
        }
         
        public void mouseClicked(MouseEvent evt) {
        }

        public void mouseEntered(MouseEvent evt) {
        }

        public void mouseExited(MouseEvent evt) {
        }

        public void mouseReleased(MouseEvent evt) {
        }
    }
    
    
    /**
     * Model for a TriStateCheckbox.
     * Per default the TriState allows to change the State of the Checkbox from Selected --> Deseceted and Deselected -->Selected.
     * The State -->Hal-Selceted can only be choosen programatically using setState(STATE_TRISTATE).
     *
     * @Note <b>Note:</b> with method setAllowTristate(true) the user can switch through all states by toggles
     *       if the initial state was STATE_TRISTATE.
     * @Note To change the default state change, you have to subclass TristateModel and overwrite the method nextState().
     */
    public static class TristateModel extends DefaultButtonModel {
        private final TristateCheckBox checkBox;

        private int initialState;
        private boolean allowTristate;

        public TristateModel(TristateCheckBox checkBox) {
            this.checkBox = checkBox;
            initialState = STATE_UNKNOWN;
        }

        /**
         * Tristate is encoded as selected plus armed. Only setState can arm the model, because
         * setArmed is swallowed.
         */
        public int getState() {
            if (isSelected()) {
                if (isArmed()) {
                    return STATE_TRISTATE;
                }
                else {
                    return STATE_SELECTED;
                }
            }
            return STATE_DESELECTED;
        }


        public void setState(int state) {
            switch (state) {
                case STATE_SELECTED:
                    // Calls super to get past the overridden setArmed, which ignores every call.
                    super.setArmed(false);
                    setPressed(false);
                    setSelected(true);
                    //  This only indicates that an event happened and was
                    //  completed and a button's state changed.
                    fireActionPerformed(new ActionEvent(this, -1, "selected"));
                    break;
                case STATE_DESELECTED:
                    super.setArmed(false);
                    setPressed(false);
                    setSelected(false);
                    //  This only indicates that an event happened and was
                    //  completed and a button's state changed.
                    fireActionPerformed(new ActionEvent(this, -1, "deselected"));
                    break;
                case STATE_TRISTATE:
                    if (!allowTristate) {
                        // Thrown before the initial state is recorded, so a rejected call leaves
                        // no record.
                        throw new IllegalArgumentException("Tristate selection not allowed. Please set TristateCheckBox.setAllowTrisate(true); if you want to use tristate selection");
                    }
                    super.setArmed(true);
                    setPressed(true);
                    // Unlike the other two states, entering tristate fires no action event.
                    setSelected(true);
                    break;
                // Any other value leaves the flags untouched, but it is still recorded as the
                // initial state if none is recorded yet.
                default:
            }
            
            // Only the first call after construction, or after setTristateSelectionAllowed, is
            // recorded.
            if (initialState == STATE_UNKNOWN) {
                initialState = state;
            }
        }


        /**
         * In this TristateModel the state Pressed is interpreted as the STATE_TRISTATE
         * and therefor a model in the state STATE_TRISTE will always return isPressed true
         * otherwise in any other state the call is forwarded to the super class and therefor
         * model
         * 
         * @return true if this model is in state Pressed
         *   (STATE_TRISTATE is interpreted by this view's model as STATE_PRESSED), false otherwise
         */
        public boolean isPressed() {
            // Reports pressed in tristate so the UI paints the half-on look.
            if (getState() == STATE_TRISTATE) {
                return true;
            } else {
                return super.isPressed();
            }
        }


        public void nextState() {

            switch (getState()) {
                case STATE_SELECTED:
                    setState(STATE_DESELECTED);
                    break;
                case STATE_DESELECTED:
                    // Tristate is re-entered only when it is allowed and the recorded initial
                    // state was tristate. Otherwise the box just alternates between selected and
                    // deselected.
                    if (allowTristate && initialState==STATE_TRISTATE) {
                        setState(STATE_TRISTATE);
                    }
                    else {
                        setState(STATE_SELECTED);
                    }
                    break;
                case STATE_TRISTATE:
                    setState(STATE_SELECTED);
            }
        }


        /**
         * Will not change the armed state. Therefore it is not possible
         * to arm this TristateCheckBox by usr interaction. Via code it is
         * still possible, but if the primary STATE_DESELECTED state is changed
         * to STATE_TRISTATE due to the initialState==STATE_TRISTATE when allowTristate==true
         * then this Checkbox model will be armed anyway.
         *
         */
        public void setArmed(boolean b) {
            //  Swallow setArmed
        }


        /**
         * The entire enabled toggle for user interraction. Determines whether
         * a click on the checkbox will dispatch action events or not.<BR>
         * <b>Note:</b>This does not determine, whether the armed state can be
         * changed directly by user interaction (e.g. mouse) while an action listener is attached
         * to this TristateCheckBox. In this case the TristateCheckBox will still be armed by the
         * user, but the value of the Checkbox will not be changed.
         */
        public void setEnabled(boolean b) {
            if (checkBox != null) {
                // Focusability follows the enabled flag, so a disabled box leaves focus traversal.
                // A model built without a checkbox only changes the flag.
                checkBox.setFocusable(b);
            }
            super.setEnabled(b);
        }


        public void setAllowTristate(boolean allowTristate) {
            this.allowTristate = allowTristate;
        }
    }
    
  
}
