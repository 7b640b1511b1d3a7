package com.inet.lib.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Table model that shows the rows of another table model sorted by one column. A click on a column header of the
 * table sorts by this column ascending, a second click descending, a third click restores the order of the model.
 * Values that are {@link Comparable} to each other are compared directly, others by their text.
 *
 * @see JSortedTable
 */
public class TableSorter extends AbstractTableModel {

    private TableModel tableModel;

    private JTableHeader tableHeader;

    /** The model column to sort by, -1 for the order of the model. */
    private int sortColumn = -1;

    private boolean ascending;

    /** The model row of each view row, null until needed. */
    private int[] viewToModel;

    /** The view row of each model row, null until needed. */
    private int[] modelToView;

    private final TableModelListener modelListener = new TableModelListener() {
        @Override
        public void tableChanged( TableModelEvent e ) {
            // Any change of the model can add, remove or move rows, so the row mapping is rebuilt
            // on the next access.
            clearMapping();
            // A structure change can change the columns, so the sort column may no longer exist
            // and the model order is restored.
            if( e.getFirstRow() == TableModelEvent.HEADER_ROW ) {
                sortColumn = -1;
                fireTableStructureChanged();
            } else if( sortColumn < 0 ) {
                // Unsorted, view rows equal model rows, so the event keeps its row range and only
                // gets this model as source.
                fireTableChanged( new TableModelEvent( TableSorter.this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType() ) );
            } else {
                // Sorted, a changed value can move its row anywhere in the view, so the whole
                // table is reported changed.
                fireTableDataChanged();
            }
        }
    };

    private final MouseAdapter headerListener = new MouseAdapter() {
        @Override
        public void mouseClicked( MouseEvent e ) {
            int viewColumn = tableHeader.columnAtPoint( e.getPoint() );
            if( viewColumn < 0 ) {
                return;
            }
            // The header reports view columns, which the user may have moved, but the sort needs
            // the model column.
            int column = tableHeader.getTable().convertColumnIndexToModel( viewColumn );
            // The cycle per column is ascending, then descending, then model order; a click on
            // another column starts it there ascending.
            if( column != sortColumn ) {
                sortColumn = column;
                ascending = true;
            } else if( ascending ) {
                ascending = false;
            } else {
                sortColumn = -1;
            }
            // The mapping must be cleared before the event, because the table reads the rows again
            // while handling it.
            clearMapping();
            fireTableDataChanged();
            tableHeader.repaint();
        }
    };

    /**
     * Sets the model whose rows are sorted.
     *
     * @param model the model
     */
    public void setTableModel( TableModel model ) {
        if( tableModel != null ) {
            tableModel.removeTableModelListener( modelListener );
        }
        tableModel = model;
        if( tableModel != null ) {
            tableModel.addTableModelListener( modelListener );
        }
        // The old sort column may not exist in the new model.
        sortColumn = -1;
        clearMapping();
        fireTableStructureChanged();
    }

    /**
     * Sets the header whose clicks choose the sort column.
     *
     * @param header the header of the table
     */
    public void setTableHeader( JTableHeader header ) {
        if( tableHeader != null ) {
            tableHeader.removeMouseListener( headerListener );
        }
        tableHeader = header;
        if( tableHeader != null ) {
            tableHeader.addMouseListener( headerListener );
        }
    }

    /**
     * Drops the row mapping, it is computed again when needed.
     */
    private void clearMapping() {
        viewToModel = null;
        modelToView = null;
    }

    /**
     * Returns the model row of each view row.
     *
     * @return the mapping
     */
    private int[] getViewToModel() {
        if( viewToModel == null ) {
            int rowCount = tableModel == null ? 0 : tableModel.getRowCount();
            // Arrays.sort with a Comparator needs objects. That sort is stable, so rows with equal
            // values keep their model order, in both directions.
            Integer[] rows = new Integer[rowCount];
            for( int i = 0; i < rowCount; i++ ) {
                rows[i] = i;
            }
            if( sortColumn >= 0 ) {
                Comparator<Integer> comparator = new Comparator<Integer>() {
                    @Override
                    public int compare( Integer row1, Integer row2 ) {
                        // The values are read from the model on each comparison, so the model must
                        // not change during the sort.
                        return compareValues( tableModel.getValueAt( row1, sortColumn ), tableModel.getValueAt( row2, sortColumn ) );
                    }
                };
                Arrays.sort( rows, ascending ? comparator : comparator.reversed() );
            }
            viewToModel = new int[rowCount];
            for( int i = 0; i < rowCount; i++ ) {
                viewToModel[i] = rows[i];
            }
        }
        return viewToModel;
    }

    /**
     * Compares two cell values; null is the smallest value.
     *
     * @param o1 the first value
     * @param o2 the second value
     * @return the order
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static int compareValues( Object o1, Object o2 ) {
        if( o1 == null || o2 == null ) {
            // Null is the smallest value: it comes first ascending and last descending.
            return o1 == o2 ? 0 : o1 == null ? -1 : 1;
        }
        // compareTo is used only for values of the same class, because mixed classes such as
        // Integer and Long can throw ClassCastException. All other values are compared by their
        // text with the collator of the default locale.
        if( o1 instanceof Comparable && o1.getClass() == o2.getClass() ) {
            return ((Comparable)o1).compareTo( o2 );
        }
        return Collator.getInstance().compare( o1.toString(), o2.toString() );
    }

    /**
     * Translates a view row to the row of the sorted model.
     *
     * @param viewIndex the row in the view
     * @return the row in the model
     */
    public int modelIndex( int viewIndex ) {
        // A view row outside 0 to getRowCount() - 1 throws ArrayIndexOutOfBoundsException.
        return getViewToModel()[viewIndex];
    }

    /**
     * Translates a row of the sorted model to the view row.
     *
     * @param modelIndex the row in the model
     * @return the row in the view
     */
    public int viewIndex( int modelIndex ) {
        if( modelToView == null ) {
            int[] v2m = getViewToModel();
            modelToView = new int[v2m.length];
            for( int i = 0; i < v2m.length; i++ ) {
                // Inverts the permutation: viewToModel {2, 0, 1} gives modelToView {1, 2, 0}.
                modelToView[v2m[i]] = i;
            }
        }
        return modelToView[modelIndex];
    }

    @Override
    public int getRowCount() {
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    @Override
    public String getColumnName( int column ) {
        return tableModel.getColumnName( column );
    }

    @Override
    public Class<?> getColumnClass( int column ) {
        return tableModel.getColumnClass( column );
    }

    @Override
    public boolean isCellEditable( int row, int column ) {
        // Row arguments are view rows and are translated. Columns pass unchanged because only rows
        // are reordered.
        return tableModel.isCellEditable( modelIndex( row ), column );
    }

    @Override
    public Object getValueAt( int row, int column ) {
        return tableModel.getValueAt( modelIndex( row ), column );
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        tableModel.setValueAt( value, modelIndex( row ), column );
    }
}
