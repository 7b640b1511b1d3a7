package com.inet.lib.search;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Instances of this class realize the highlighting "step" of a {@code ShowStep}.
 */
public class StepHighlight implements ShowStep, ActionListener {

    /** The component that will looked for. */
    private JComponent component;

    /** Timer to calculate the time a component already has highlighted. */
    private Timer hideTimer = new Timer( 2000, this );

    /**
     * Creates a new StepHighlight.
     * 
     * @param comp the component which should be highlighted
     */
    public StepHighlight( JComponent comp ) {
        // The timer fires once after 2000 ms on the EDT and hides the glass pane again.
        this.component = comp;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        SwingUtilities.invokeLater( new Runnable() {
            /*
             * (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run() {
                // This runs on the EDT because it replaces and shows the glass pane of the
                // component's root pane.
                JRootPane rootpane = SwingUtilities.getRootPane( component );
                HighlighPane hlGlassPane = null;
                if( rootpane != null ) {
                    Component glassPane = rootpane.getGlassPane();
                    // An existing HighlighPane is reused; any other glass pane is replaced.
                    if( glassPane instanceof HighlighPane ) {
                        hlGlassPane = (HighlighPane)glassPane;
                    } else {
                        hlGlassPane = new HighlighPane();
                        rootpane.setGlassPane( hlGlassPane );
                    }
                    try {
                        Container comp = component;
                        JViewport view = null;
                        while( comp != null ) {
                            // Each match overwrites the last one, so the outermost JViewport
                            // ancestor is kept; without one the clip component is null.
                            if( comp instanceof JViewport ) {
                                view = (JViewport)comp;
                            }
                            comp = comp.getParent();
                        }
                        hlGlassPane.setClipComponent( view );
                    } catch( ClassCastException e ) {
                        // Cannot be cast to JViewport
                    }
                    hlGlassPane.setHightlightArea( component );
                    hlGlassPane.setVisible( true );
                }
                // The timer is started even without a root pane; actionPerformed then only stops
                // it.
                hideTimer.start();
            }
        } );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent e ) {
        JRootPane rootpane = SwingUtilities.getRootPane( component );
        if( rootpane != null ) {
            Component glassPane = rootpane.getGlassPane();
            if( glassPane != null ) {
                glassPane.setVisible( false );
            }
        }
        // Stopping here keeps the hide action to one call per highlight.
        hideTimer.stop();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#getPathName()
     */
    public String getPathName() {
        return null;
    }
}
