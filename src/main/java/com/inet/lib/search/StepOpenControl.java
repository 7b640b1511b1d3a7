/*
 * Opens the control that leads to a found entry: when two or more objects are held, the first is a
 * JList and the second the value to select in it; otherwise the first is a toggle button that gets
 * clicked. The same layout decides the path name.
 */
package com.inet.lib.search;

import javax.swing.JList;
import javax.swing.JToggleButton;

/**
 * ShowStep that select an opens another control then the found one.
 */
public class StepOpenControl implements ShowStep {

    /** Objects to "click". */
    private Object[] activateObjects;

    /**
     * Creates a new {@code StepOpenControl}.
     * 
     * @param activateObjects objects to "click"
     */
    public StepOpenControl( Object[] activateObjects ) {
        this.activateObjects = activateObjects;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        try {
            // The array must hold at least one object; for example {list, "Fonts"} selects "Fonts"
            // in the list.
            if( activateObjects.length > 1 ) {
                JList list = (JList)activateObjects[0];
                // Controls that are not on screen are left unchanged.
                if( list.isShowing() ) {
                    list.setSelectedValue( activateObjects[1], true );
                }
            } else {
                JToggleButton button = (JToggleButton)activateObjects[0];
                if( button.isShowing() ) {
                    button.doClick();
                }
            }
        } catch( ClassCastException e ) {
            // A wrong object type is reported as an IllegalStateException that keeps the cast
            // failure as its cause.
            throw new IllegalStateException( "Unknown activateObjects in ControlPanel", e );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#getPathName()
     */
    public String getPathName() {
        try {
            if( activateObjects.length > 1 ) {
                return activateObjects[1].toString();
            }
            String name = ((JToggleButton)activateObjects[0]).getText();
            // A button with empty text falls back to its tooltip as the path name.
            return !"".equals( name ) ? name : ((JToggleButton)activateObjects[0]).getToolTipText();
        } catch( ClassCastException e ) {
            throw new IllegalStateException( "Unknown activateObjects in ControlPanel", e );
        }
    }
}
