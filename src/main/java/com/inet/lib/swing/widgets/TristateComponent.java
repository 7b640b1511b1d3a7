package com.inet.lib.swing.widgets;

/**
 * Functionality for components with tristate mode.
 */
public interface TristateComponent {
    /**
     * Property name fired by a component when it leaves tristate through user input.
     */
    String TRISTATE = "TRISTATE";

    /**
     * Component is in tristate mode.
     * 
     * @return
     *  <code>true</code> if stated is half-on;
     *  <code>false</code> otherwise.
     */
    boolean isTristate();
    
    /**
     * Set the tristate mode programmatically.
     * 
     * @param tristate
     */
    void setTristate(boolean tristate);
    
}
