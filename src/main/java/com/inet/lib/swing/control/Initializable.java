package com.inet.lib.swing.control;

/**
 * A control that builds its content only when it is first needed. {@link #init()} can be called again and again;
 * the control itself makes sure that it is initialized only once.
 */
public interface Initializable {

    /**
     * Initializes the control if it is not initialized yet.
     */
    public void init();
}
