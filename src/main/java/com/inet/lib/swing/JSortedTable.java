package com.inet.lib.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * JTable class that handles table model sorting. Subclass of JTable that
 * may be used as a drop-in replacement.
 *
 */
public class JSortedTable extends JTable {
	private static final long serialVersionUID = 1;
	
	/** table model of the JTable. */
	private TableModel originalModel;
		 
	/** sorter instance. */
	private TableSorter sorter;
	
	/** Initialization. */
	public JSortedTable() {
		super();
		setModel(originalModel);
	}
	
	/** Initialization with a pre-defined TableModel. */
	public JSortedTable( TableModel dm ) {
		super();
		setModel( dm );
	}
	
	/** Set a new table model. */
	public void setModel( TableModel dm ) {
		originalModel = dm;
		// The sorter is created on the first call and reused for every later model.
		if( sorter == null ) {
			sorter = new TableSorter();
		}
		sorter.setTableModel(originalModel);
		// The table's own model is always the sorter. The caller's model is only reachable through
		// getOriginalModel.
		super.setModel(sorter);
		sorter.setTableHeader( this.getTableHeader() );
	}
	
	/** Get the original (unsorted) table model. */
	public TableModel getOriginalModel() {
		return originalModel;
	}
	
	/** Get the sorter instance. */
	public TableSorter getSorter() {
		return sorter;
	}

	/** 
	 * Get the index of the selected row within the model, without regarding
	 * sorting.
	 */
	public int getSelectedRow() {
		// Returns a model index, not a view index. Callers must not pass it to view-based JTable
		// methods.
		int view = super.getSelectedRow();
		return getModelRow( view );
	}

	/** 
	 * Get the indexes of the selected rows within the model, without regarding
	 * sorting.
	 */
	public int[] getSelectedRows() {
		// The view indices are converted in place, so the returned order follows the view, not the
		// model.
		int[] rows = super.getSelectedRows();
		for (int i = 0; i < rows.length; i++)
			rows[i] = getModelRow( rows[i] );
		return rows;
	}

	/**
	 * Add row selection interval (row parameters refer to model, not view).
	 * Ensure the first row of the interval is being modified.
	 */
	public void addRowSelectionInterval( int row0, int row1 ) {
		super.addRowSelectionInterval( getViewRow( row0 ), getViewRow( row0 ) );
	}

	/**
	 * Set row selection interval (row parameters refer to model, not view).
	 * Ensure the first row of the interval is being modified.
	 */
	public void setRowSelectionInterval( int row0, int row1 ) {
		super.setRowSelectionInterval( getViewRow( row0 ), getViewRow( row0 ) );
	}

	/**
	 * Translates a view index to model index.
	 */
	public int getModelRow( int view ) {
		// Negative values such as -1 for "no selection" pass through without asking the sorter.
		if (view < 0) return view;
		return sorter.modelIndex( view );
	}
	
	/**
	 * Translates a model index to view index.
	 */
	public int getViewRow( int model ) {
		// Negative values pass through unchanged here too.
		if (model < 0) return model;
		return sorter.viewIndex( model );
	}
	
}
