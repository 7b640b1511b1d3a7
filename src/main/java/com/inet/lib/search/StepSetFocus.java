package com.inet.lib.search;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * ShowStep for selecting a specific JComponent.
 */
public class StepSetFocus implements ShowStep {

    /** Reference to the component which have to set the focus to. */
    private JComponent component;

    /**
     * Creates a new instance for setting the focus on the given component.
     * 
     * @param compLabel the component the focus will be set to
     */
    public StepSetFocus( JComponent compLabel ) {
        this.component = compLabel;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        // Deferred to the event queue, so it runs after the events already queued, such as those
        // from opening a tab.
        SwingUtilities.invokeLater( new Runnable() {
            /*
             * (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run() {
                // A component that is not showing, for example one on an unselected tab, is
                // neither focused nor scrolled.
                if( component.isShowing() ) {
                    component.requestFocusInWindow();
                    // A rectangle at 0,0 with the component's size covers the whole component in
                    // its own coordinates.
                    component.scrollRectToVisible( new Rectangle( component.getSize() ) );
                }
            }
        } );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#getPathName()
     */
    public String getPathName() {
        return null;
    }
}
