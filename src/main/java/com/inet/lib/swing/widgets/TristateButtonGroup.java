package com.inet.lib.swing.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A ButtonGroup that supports a tristate state in which no button is selected.
 * 
 * <br><br><h3>Examples:</h3>
 * <ul>
 * <li>The following code creates a example tristate ButtonGroup:
 * <pre>
 *  TristateButtonGroup buttonGroup = new TristateButtonGroup();
 *  
 *  buttonGroup.add(new JRadioButton("optionYes"));
 *  buttonGroup.add(new JRadioButton("optionNo"));
 * </pre>
 * 
 * <li>This code sets the button group to tristate state:
 * <pre>
 *  buttonGroup.setTristate(true);
 * </pre>
 * 
 * <li>To check whether a ButtonGroup is in tristate state you can write:
 * <pre>
 *  buttonGroup.isTristate();
 * </pre>
 * 
 * </ul>
 */
public class TristateButtonGroup extends ButtonGroup implements TristateComponent {

    /** Whether this component is in tristate mode or not. */
    private boolean tristate=false;
    
    
    /**
     * Determine whether this TristateButtonGroup is in tristate state or not.
     * 
     * @return
     *    <code>true</code>  State is tristate, no button is selected
     *    <code>false</code> State is a regular button group
     */
    public boolean isTristate() {
        return tristate;
    }

    /**
     * Set this ButtonGroup to tristate state or back to regular state.
     * 
     * @param tristate
     *    <code>true</code>  Set this component to tristate state
     *    <code>false</code>  Set this component to regular state
     */
    public void setTristate(boolean tristate) {
        this.tristate=tristate;

        // Entering tristate clears the real selection. Leaving tristate does not restore it.
        if (this.tristate==true) {
            this.clearSelection();
        }
    }
    
    
    /**
     * Same method as <code>super.getSelection()</code> the only difference is that this method returns
     * null, if no ButtonModel is selected or the TristateButtonGroup is in tristate state.
     * 
     * @return
     *     null, if the ButtonGroup contains no selected ButtonModel or this TristateButtonGroup
     *     is in tristate state
     */
    public ButtonModel getSelection() {
        // In tristate this reports no selection even if the underlying group still holds one.
        if (this.tristate==true) {
            return null;
        } else {
            return super.getSelection();
        }
    }
    
    
    /**
     * Same method as <code>super.add(AbstractButton b)</code>
     * 
     * The only difference is that the method sets this component to the state
     * tristate==false if an AbstractButton gets selected.
     */
    public void add(AbstractButton b) {
        super.add(b);
        // Only an action event leaves tristate, such as a user click or doClick(). A model's
        // setSelected() fires no action event and keeps the group in tristate.
        b.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setTristate(false);
                }
            }
        );
    }

}
