package com.inet.lib.search;

import javax.swing.JList;

/**
 * ShowStep for selecting a specific JList entry.
 */
public class StepSelectListEntry implements ShowStep {

    /** Reference to the JList which item has to be selected. */
    private JList list;

    /** The entry index of the JList to be selected on showing the step. */
    private int index;

    /**
     * Creates a new instance.
     * 
     * @param jList the Jlist with the item to be selected
     * @param index the item index
     */
    public StepSelectListEntry( JList jList, int index ) {
        this.list = jList;
        this.index = index;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        // The entry is only selected while the list is showing.
        if( list.isShowing() ) {
            list.setSelectedIndex( index );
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
