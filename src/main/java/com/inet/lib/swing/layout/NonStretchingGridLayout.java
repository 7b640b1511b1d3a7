package com.inet.lib.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * Extends GridLayout for preventing stretching of cells.
 * Components are placed inside each grid cell according to their alignment.
 * <p>
 * Rows/Columns are still calculated like with GridLayout.
 */
public class NonStretchingGridLayout extends GridLayout {

    /**
     * Creates a grid layout manager with a single row.
     */
    public NonStretchingGridLayout() {
        super();
    }

    /**
     * Creates a grid layout manager with the specified number of rows and columns.
     * @param rows the rows
     * @param cols the columns
     * @param hgap the horizontal gap
     * @param vgap the vertical gap
     */
    public NonStretchingGridLayout( int rows, int cols, int hgap, int vgap ) {
        super( rows, cols, hgap, vgap );
    }

    /**
     * Creates a grid layout manager with the specified number of rows and columns.
     * The horizontal and vertical gap are set to zero.
     * @param rows the rows
     * @param cols the columns
     */
    public NonStretchingGridLayout( int rows, int cols ) {
        super( rows, cols );
    }

    @Override
    public void layoutContainer( Container parent ) {
        synchronized( parent.getTreeLock() ) {
            Insets insets = parent.getInsets();
            int nComps = parent.getComponentCount();

            int rows = super.getRows();
            int columns = super.getColumns();

            // Returning here also keeps the divisions below from running with no components.
            if( nComps == 0 ) {
                return;
            }
            // A positive row count wins and the column count is derived by ceiling division, e.g.
            // 7 components in 3 rows give (7 + 2) / 3 = 3 columns.
            if( rows > 0 ) {
                columns = (nComps + rows - 1) / rows;
            } else {
                rows = (nComps + columns - 1) / columns;
            }
            int hgap = super.getHgap();
            int vgap = super.getVgap();
            int w = parent.getWidth();
            int h = parent.getHeight();

            int width = w - (insets.left + insets.right);
            int height = h - (insets.top + insets.bottom);
            // Integer division leaves leftover pixels unused at the far edge, e.g. width 101, 3
            // columns, gap 5 gives (101 - 10) / 3 = 30.
            int cellWidth = (width - (columns - 1) * super.getHgap()) / columns;
            int cellHeight = (height - (rows - 1) * super.getVgap()) / rows;

            boolean ltr = parent.getComponentOrientation().isLeftToRight();

            if( ltr ) {
                int x = insets.left;
                for( int c = 0; c < columns; c++ ) {
                    int y = insets.top;
                    for( int r = 0; r < rows; r++ ) {
                        // Components are indexed in row-major order although columns are walked
                        // first; cells past the last component stay empty.
                        int i = r * columns + c;
                        if( i < nComps ) {
                            setBounds( parent.getComponent( i ), x, y, cellWidth, cellHeight );
                        }
                        y += cellHeight + vgap;
                    }
                    x += cellWidth + hgap;
                }
            } else {
                // Right-to-left starts at the right edge and steps left, so component 0 sits in
                // the rightmost column.
                int x = w - insets.right - cellWidth;
                for( int c = 0; c < columns; c++ ) {
                    int y = insets.top;
                    for( int r = 0; r < rows; r++ ) {
                        int i = r * columns + c;
                        if( i < nComps ) {
                            setBounds( parent.getComponent( i ), x, y, cellWidth, cellHeight );
                        }
                        y += cellHeight + vgap;
                    }
                    x -= cellWidth + hgap;
                }
            }
        }
    }

    /**
     * Sets the bounds of a component in the given cell.
     * @param c the component
     * @param x the cell's x
     * @param y the cell's y
     * @param cellWidth the cell's width
     * @param cellHeight the cell's height
     */
    public void setBounds( Component c, int x, int y, int cellWidth, int cellHeight ) {
        Dimension comp = c.getPreferredSize();
        // Capping to the cell keeps the offsets below non-negative.
        comp.width = Math.min( cellWidth, comp.width );
        comp.height = Math.min( cellHeight, comp.height );
        // Alignment 0 to 1 positions the component in the spare space, e.g. cell 100, width 60,
        // alignment 0.5 gives offset 20.
        c.setBounds( x + (int)((cellWidth - comp.width) * c.getAlignmentX()),
            y + (int)((cellHeight - comp.height) * c.getAlignmentY()), comp.width, comp.height );
    }
}
