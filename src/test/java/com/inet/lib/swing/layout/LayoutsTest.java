/*
 * Checks where LineBreakingFlowLayout, PageLayout, NonStretchingGridLayout and ToolBarLayout place
 * fixed 40 x 20 children, and where NonOverlappingPositioner finds room for a rectangle. Every
 * expected coordinate follows from the child size, the gaps or border and the container size, and
 * the bounds are read after doLayout.
 */
package com.inet.lib.swing.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.junit.jupiter.api.Test;

/**
 * The layouts place the components of a container.
 */
class LayoutsTest {

    /**
     * Creates a container with components of 40 x 20 pixels and lays it out.
     */
    private static JPanel layout( LayoutManager layout, int width, int height, int count ) {
        // Both preferred and minimum size are fixed, so a layout using either gives 40 x 20.
        JPanel panel = new JPanel( layout );
        for( int i = 0; i < count; i++ ) {
            JPanel comp = new JPanel();
            comp.setPreferredSize( new Dimension( 40, 20 ) );
            comp.setMinimumSize( new Dimension( 40, 20 ) );
            panel.add( comp );
        }
        panel.setSize( width, height );
        // The result is discarded; the call only runs the layout's size computation before the
        // layout pass.
        panel.getPreferredSize();
        panel.doLayout();
        return panel;
    }

    @Test
    void flowAndPageLayoutsWrapRows() {
        JPanel flow = layout( new LineBreakingFlowLayout( FlowLayout.LEFT, 5, 5 ), 100, 100, 3 );
        // With width 100 and gaps of 5, two children fit a row (5+40+5+40+5 = 95) and the third
        // wraps: height 5+20+5+20+5 = 55, third child at (5, 30).
        assertEquals( 55, flow.getPreferredSize().height ); // two rows
        assertEquals( new Point( 5, 30 ), flow.getComponent( 2 ).getLocation() );
        flow.setSize( 0, 0 );
        // At width 0 the layout keeps one row: 5+3*(40+5) = 140 wide and 5+20+5 = 30 high.
        assertEquals( new Dimension( 140, 30 ), flow.getPreferredSize() ); // one row while not sized

        JPanel page = layout( new PageLayout( 5, 5 ), 100, 100, 3 );
        assertEquals( new Point( 5, 5 ), page.getComponent( 0 ).getLocation() );
        // The row leaves 100-95 = 5 pixels, which move the second child from 50 to 55.
        assertEquals( new Point( 55, 5 ), page.getComponent( 1 ).getLocation() ); // the free space spreads in the row
        assertEquals( new Point( 5, 30 ), page.getComponent( 2 ).getLocation() );
    }

    @Test
    void gridAndToolBarLayoutsKeepSizes() {
        JPanel grid = layout( new NonStretchingGridLayout( 2, 2 ), 200, 100, 3 );
        // A 200 x 100 panel gives 100 x 50 cells, and each child keeps its size centred in its
        // cell: x = (100-40)/2 = 30, y = (50-20)/2 = 15, next column at 130, next row at 65.
        assertEquals( new Rectangle( 30, 15, 40, 20 ), grid.getComponent( 0 ).getBounds() );
        assertEquals( new Rectangle( 130, 15, 40, 20 ), grid.getComponent( 1 ).getBounds() );
        assertEquals( new Rectangle( 30, 65, 40, 20 ), grid.getComponent( 2 ).getBounds() );

        JPanel toolBar = new JPanel( new ToolBarLayout() );
        toolBar.setBorder( new EmptyBorder( 4, 4, 4, 4 ) );
        for( int i = 0; i < 3; i++ ) {
            JPanel comp = new JPanel();
            comp.setMinimumSize( new Dimension( 40, 20 ) );
            toolBar.add( comp );
        }
        // The 4-pixel border leaves 90 pixels, room for two 40-wide children but not three; two
        // rows give a preferred height of 4+20+20+4 = 48.
        toolBar.setSize( 98, 60 ); // room for two in a row
        assertEquals( new Dimension( 98, 48 ), toolBar.getPreferredSize() );
        toolBar.doLayout();
        toolBar.doLayout(); // laying out again must not move the components
        Component[] comps = toolBar.getComponents();
        // Children get their minimum size and sit side by side without gaps, starting inside the
        // border.
        assertEquals( new Rectangle( 4, 4, 40, 20 ), comps[0].getBounds() );
        assertEquals( new Rectangle( 44, 4, 40, 20 ), comps[1].getBounds() );
        assertEquals( new Rectangle( 4, 24, 40, 20 ), comps[2].getBounds() );
    }

    @Test
    void positionerFindsFreePlace() {
        // Three occupied rectangles in a 300 x 300 area; whatever place is found for 92 x 80 must
        // overlap none of them.
        Rectangle[] frames = { new Rectangle( 36, 110, 69, 35 ), new Rectangle( 96, 41, 56, 14 ), new Rectangle( 51, 33, 39, 26 ) };
        NonOverlappingPositioner positioner = new NonOverlappingPositioner( 300, 300, 0 );
        Point point = positioner.find( frames, new Dimension( 92, 80 ) );
        assertNotNull( point );
        Rectangle found = new Rectangle( point, new Dimension( 92, 80 ) );
        for( Rectangle frame : frames ) {
            assertFalse( frame.intersects( found ), found + " overlaps " + frame );
        }
        // With the two-argument constructor and no occupied rectangles, the first place is (5, 5).
        assertEquals( new Point( 5, 5 ), new NonOverlappingPositioner( 300, 300 ).find( new Rectangle[0], new Dimension( 50, 50 ) ) );
        assertNull( positioner.find( frames, new Dimension( 300, 10 ) ) ); // larger than the area
    }
}
