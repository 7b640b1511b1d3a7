package com.inet.lib.search;

import com.inet.lib.swing.JSortedTable;

import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * ShowStep for selecting a specific JTable entry.
 */
public class StepSelectRow implements ShowStep {

    /** Reference to the JTable which row has to be selected. */
    private JTable table;

    /** The row index of the JTable to be selected on showing the step. */
    private int row;

    /** The column index of the JTable cell to scroll to on showing the step. */
    private int column;

    /**
     * Creates a new instance.
     * 
     * @param table the JTable with the item to be selected
     * @param column the column of the item
     * @param row the row to be selected
     */
    public StepSelectRow( JTable table, int column, int row ) {
        this.table = table;
        this.column = column;
        this.row = row;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.lib.search.ShowStep#performShowStep()
     */
    public void performShowStep() {
        // Selection and scrolling are done later on the EDT, so the table is changed on the Swing
        // thread.
        SwingUtilities.invokeLater( new Runnable() {
            /*
             * (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run() {
                if( table.isShowing() ) {
                    if( table instanceof JSortedTable ) {
                        // the table is sorted
                        row = ((JSortedTable)table).getModelRow( row );
                    }
                    // A single row is selected, replacing any earlier selection.
                    table.setRowSelectionInterval( row, row );
                    // The cell rectangle includes the intercell spacing, and scrolling it brings
                    // the cell into view in the enclosing viewport.
                    Rectangle cellRect = table.getCellRect( row, column, true );
                    table.scrollRectToVisible( cellRect );
                }
            }
        } );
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
