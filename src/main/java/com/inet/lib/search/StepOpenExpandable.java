package com.inet.lib.search;

import com.inet.lib.swing.widgets.ExpandableComponent;

/**
 * ShowStep that expands a collapsed {@code ExpandableComponent}.
 */
public class StepOpenExpandable implements ShowStep {

    /** The component that will be expanded. */
    private ExpandableComponent expandable;

    /**
     * Creates a new StepOpenExpandable.
     * 
     * @param expandComp the expandable component to set expanded
     */
    public StepOpenExpandable( ExpandableComponent expandComp ) {
        this.expandable = expandComp;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        // Expanding only happens while the component is showing on screen.
        if( expandable.isShowing() ) {
            expandable.setExpanded( true );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#getPathName()
     */
    public String getPathName() {
        // This step adds no name to the path.
        return null;
    }
}
