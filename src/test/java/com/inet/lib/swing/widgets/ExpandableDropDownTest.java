/*
 * Checks ExpandableComponent, whose expand label toggles its content and whose last state is
 * remembered under its key for new instances, and DropDownButton, whose arrow opens a popup of its
 * actions and whose chosen action becomes the main button's action. The expandable test works on
 * components that are never shown and does not check for a display; the drop-down test needs one
 * and runs its clicks on the event thread, asserting the performed actions and button events
 * afterwards.
 */
package com.inet.lib.swing.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * An expandable component expands and collapses; a drop down button opens its actions.
 */
class ExpandableDropDownTest {

    private static void press( JLabel label ) {
        // A press at (1, 1) with one click and no modifiers, dispatched straight to the label.
        label.dispatchEvent( new MouseEvent( label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false ) );
    }

    @Test
    void expandableComponentTogglesAndRemembersItsState() {
        // The key "test.expandable" is shared by the new instances created below; true is given as
        // the default state.
        ExpandableComponent expandable = new ExpandableComponent( "test.expandable", true );
        JLabel content = new JLabel( "content" );
        expandable.addTitle( new JLabel( "title" ) );
        expandable.addContent( content );
        assertTrue( content.isVisible() );
        assertEquals( "title", ((JLabel)expandable.getTitle()).getText() );

        Icon expandedIcon = expandable.getExpandLabel().getIcon();
        // One press collapses: the content is hidden and the label gets another icon.
        press( expandable.getExpandLabel() );
        assertFalse( expandable.isExpanded() );
        assertFalse( content.isVisible() );
        assertNotSame( expandedIcon, expandable.getExpandLabel().getIcon() );

        // the user's last choice wins over the default of a new component with the same key
        assertFalse( new ExpandableComponent( "test.expandable", true ).isExpanded() );
        press( expandable.getExpandLabel() );
        assertTrue( content.isVisible() );
        // The expanded state is stored again, so a new instance with default false starts
        // expanded.
        assertTrue( new ExpandableComponent( "test.expandable", false ).isExpanded() );
    }

    @Test
    void dropDownButtonOpensItsActions() throws Exception {
        assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display" );
        List<String> performed = new ArrayList<>();
        List<Action> actions = new ArrayList<>();
        for( String name : Arrays.asList( "Print", "Export" ) ) {
            actions.add( new AbstractAction( name ) {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    performed.add( name );
                }
            } );
        }
        // With propagation on, the listeners added to the button also get an event for each action
        // performed, two in this test.
        DropDownButton button = new DropDownButton( actions );
        button.setPropagateActions( true );
        List<ActionEvent> events = new ArrayList<>();
        button.addActionListener( events::add );
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait( () -> {
                frame.add( button );
                frame.pack();
                frame.setVisible( true );
                // Child 0 is the main button showing the first action; child 1 is the arrow.
                JButton main = (JButton)button.getComponent( 0 );
                assertEquals( "Print", main.getText() );
                ((JButton)button.getComponent( 1 )).doClick(); // the arrow
                // The open popup is the first element of the menu selection path.
                MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                JPopupMenu popup = (JPopupMenu)path[0];
                assertTrue( popup.isVisible() );
                assertEquals( 2, popup.getComponentCount() );
                ((JMenuItem)popup.getComponent( 1 )).doClick();
                assertEquals( "Export", main.getText() ); // the chosen action becomes the main one
                main.doClick();
            } );
            // One Export from the menu item and one from the main button.
            assertEquals( Arrays.asList( "Export", "Export" ), performed );
            assertEquals( 2, events.size() );
        } finally {
            // Disposed on the event thread even when an assertion failed.
            SwingUtilities.invokeAndWait( frame::dispose );
        }
    }
}
