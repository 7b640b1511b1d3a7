/*
 * Builds a visible frame whose tabs hold a labeled text field, a list and a sorted table, then
 * runs a Searcher over its root pane and follows each first match through show. Results arrive as
 * "match" property changes carrying a ListModel. A listener puts them into a bounded queue, which
 * firstMatch polls for up to five seconds. Swing state is built and checked inside invokeAndWait,
 * and the test is skipped without a display.
 */
package com.inet.lib.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.inet.lib.swing.JSortedTable;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

/**
 * The searcher finds components by their text and shows them through their steps.
 */
class SearcherTest {

    /**
     * firstMatch takes each result out before the next search starts, so ten slots are enough.
     */
    private final BlockingQueue<ListModel<?>> matches = new ArrayBlockingQueue<>( 10 );

    private Object firstMatch( Searcher searcher, String text ) throws InterruptedException {
        searcher.search( text, false );
        // poll returns null after the timeout, so a search that never reports fails with a
        // NullPointerException instead of hanging.
        return matches.poll( 5, TimeUnit.SECONDS ).getElementAt( 0 );
    }

    @Test
    void searcherFindsAndShowsTabListRowAndLabel() throws Exception {
        assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display" );
        // A Searcher built without a root component cannot search.
        assertThrows( IllegalStateException.class, () -> new Searcher().search( "x", false ) ); // no root yet

        JFrame frame = new JFrame();
        JTabbedPane tabs = new JTabbedPane();
        JList<String> list = new JList<>( new String[] { "alpha", "beta", "gamma" } );
        JSortedTable table = new JSortedTable( new DefaultTableModel( new Object[][] { { "Zurich" }, { "Berlin" } }, new Object[] { "City" } ) );
        JTextField field = new JTextField( 10 );
        SwingUtilities.invokeAndWait( () -> {
            JPanel general = new JPanel();
            JLabel label = new JLabel( "Server name" );
            label.setLabelFor( field );
            general.add( label );
            general.add( field );
            tabs.addTab( "General", general );
            JPanel lists = new JPanel();
            lists.add( list );
            lists.add( new JScrollPane( table ) );
            tabs.addTab( "Lists", lists );
            frame.add( tabs );
            frame.pack();
            frame.setVisible( true );
        } );
        try {
            Searcher searcher = new Searcher( frame.getRootPane() );
            searcher.addPropertyChangeListener( evt -> {
                if( "match".equals( evt.getPropertyName() ) ) {
                    matches.add( (ListModel<?>)evt.getNewValue() );
                }
            } );
            // update runs once the frame is visible and again after the table is sorted, each time
            // before the searches that depend on the new state.
            SwingUtilities.invokeAndWait( searcher::update );

            SearchEntry gamma = (SearchEntry)firstMatch( searcher, "GAM" );
            // "GAM" matches "gamma", so matching ignores case, and the entry text names the tab in
            // parentheses.
            assertEquals( "gamma (Lists)", gamma.toString() );
            SwingUtilities.invokeAndWait( gamma::show );
            SwingUtilities.invokeAndWait( () -> {
                assertEquals( 1, tabs.getSelectedIndex() );
                assertEquals( 2, list.getSelectedIndex() );
                HighlighPane pane = assertInstanceOf( HighlighPane.class, frame.getRootPane().getGlassPane() );
                assertTrue( pane.isVisible() );
                // The highlight must cover list cell 2 converted to glass-pane coordinates.
                Rectangle cell = SwingUtilities.convertRectangle( list, list.getCellBounds( 2, 2 ), pane );
                assertEquals( cell, pane.getHighlightBounds() );
            } );

            // sorted by a click on the header, Berlin is the first row of the view
            JTableHeader header = table.getTableHeader();
            SwingUtilities.invokeAndWait( () -> {
                // A click at (5, 5) on the header sorts the only column, putting Berlin first in
                // the view.
                header.dispatchEvent( new MouseEvent( header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false ) );
                assertEquals( "Berlin", table.getValueAt( 0, 0 ) );
                // Tab 0 is selected first, so showing Berlin must switch back to the Lists tab.
                tabs.setSelectedIndex( 0 );
                searcher.update();
            } );
            SearchEntry berlin = (SearchEntry)firstMatch( searcher, "berl" );
            SwingUtilities.invokeAndWait( berlin::show );
            SwingUtilities.invokeAndWait( () -> {
                assertEquals( 1, tabs.getSelectedIndex() );
                // Berlin is row 1 of the model but row 0 of the view after sorting, and both
                // checks refer to the same selection.
                assertEquals( 1, table.getSelectedRow() ); // the row of the model
                assertTrue( table.isRowSelected( 0 ) );
            } );

            // "name serv" matches the label "Server name" with its words in another order. Because
            // the label was set for the field, showing the match highlights the field, not the
            // label.
            SearchEntry server = (SearchEntry)firstMatch( searcher, "name serv" );
            SwingUtilities.invokeAndWait( server::show );
            SwingUtilities.invokeAndWait( () -> {
                assertEquals( 0, tabs.getSelectedIndex() );
                HighlighPane pane = (HighlighPane)frame.getRootPane().getGlassPane();
                assertEquals( SwingUtilities.convertRectangle( field.getParent(), field.getBounds(), pane ), pane.getHighlightBounds() ); // the field of the label
            } );

            // With no match, the first entry is the plain text "No results" instead of a
            // SearchEntry.
            assertEquals( "No results", firstMatch( searcher, "xyz" ) );
        } finally {
            // The frame is disposed on the event dispatch thread even when an assertion fails.
            SwingUtilities.invokeAndWait( frame::dispose );
        }
    }
}
