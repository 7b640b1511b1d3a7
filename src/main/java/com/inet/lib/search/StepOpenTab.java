package com.inet.lib.search;

import javax.swing.JTabbedPane;

/**
 * ShowStep for selecting a specific JTabbedPane tab.
 */
public class StepOpenTab implements ShowStep {

    /** Reference to the JTabbedPane which tab index has to be selected. */
    private JTabbedPane tabbedPane;

    /** The tab index to be selected on showing the step. */
    private int index;

    /**
     * Creates a new instance of StepOpenTab which selects the given tab.
     * 
     * @param tabbedPane the tabbed pane
     * @param tabIndex the tab index to select
     */
    public StepOpenTab( JTabbedPane tabbedPane, int tabIndex ) {
        this.tabbedPane = tabbedPane;
        this.index = tabIndex;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        // The tab is only switched while the tabbed pane is showing.
        if( tabbedPane.isShowing() ) {
            tabbedPane.setSelectedIndex( index );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#getPathName()
     */
    public String getPathName() {
        // The path name is the title of the target tab; an index outside the tabs makes getTitleAt
        // throw.
        return tabbedPane.getTitleAt( index );
    }
}
