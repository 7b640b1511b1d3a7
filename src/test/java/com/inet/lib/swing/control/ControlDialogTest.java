/*
 * Opens a real ControlDialog over two FieldControls and drives its parts on the event thread:
 * navigation buttons, title, status bar, OK and cancel, and the search field. Components are found
 * by name with a depth-first walk of the container tree, and the modal dialog is shown through
 * invokeLater so the test thread keeps running. FieldControl reports an error while its field is
 * empty and records commit and rollback calls, which the assertions read back. Without a display
 * every test is skipped.
 */
package com.inet.lib.swing.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.inet.lib.search.Searcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The control dialog with its manager, navigation, title, button and status bar switches between controls, shows
 * messages and commits or rolls back.
 */
class ControlDialogTest {

    /** A control with a field that must not be empty. */
    static class FieldControl extends ControlPanel {

        /**
         * Starts with text, so a fresh control passes verify until a test clears the field.
         */
        final JTextField field = new JTextField( "value", 10 );

        /**
         * Set by commit and read by the assertions, as rolledBack is set by rollback.
         */
        boolean committed;

        boolean rolledBack;

        /**
         * The label is tied to the field with setLabelFor; the search result expected below shows
         * this label text together with the control name.
         */
        FieldControl( String name ) {
            super( name );
            JLabel label = new JLabel( name + " field" );
            label.setLabelFor( field );
            add( label );
            add( field );
        }

        /**
         * Returns an error message for an empty field and null otherwise, whatever onCommit is;
         * the status bar shows the message text.
         */
        @Override
        public Message verify( boolean onCommit ) {
            return field.getText().isEmpty() ? new Message( Message.TYPE_ERROR, getName() + " needs a value" ) : null;
        }

        @Override
        public void commit() {
            committed = true;
        }

        @Override
        public void rollback() {
            rolledBack = true;
        }
    }

    @BeforeAll
    static void needsDisplay() {
        // Skips, rather than fails, every test of the class when the environment is headless.
        assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display" );
    }

    /**
     * Depth-first search by component name that returns the first match or null; the unchecked
     * cast means a wrong type only fails where the caller uses the result.
     */
    @SuppressWarnings( "unchecked" )
    static <T extends Component> T find( Container parent, String name ) {
        for( Component child : parent.getComponents() ) {
            if( name.equals( child.getName() ) ) {
                return (T)child;
            }
            if( child instanceof Container ) {
                Component found = find( (Container)child, name );
                if( found != null ) {
                    return (T)found;
                }
            }
        }
        return null;
    }

    /** Opens the modal dialog without blocking the test. */
    static void open( ControlDialog dialog ) throws Exception {
        // setVisible on a modal dialog blocks until it closes, so it runs later on the event
        // thread while this thread polls up to 100 times 50 ms, about 5 seconds.
        SwingUtilities.invokeLater( () -> dialog.setVisible( true ) );
        for( int i = 0; i < 100 && !dialog.isShowing(); i++ ) {
            Thread.sleep( 50 );
        }
        assertTrue( dialog.isShowing() );
    }

    @Test
    void dialogSwitchesControlsShowsMessagesAndCommits() throws Exception {
        FieldControl first = new FieldControl( "First" );
        FieldControl second = new FieldControl( "Second" );
        SimpleControlManager manager = new SimpleControlManager( new Control[] { first, second } );
        ControlDialog[] dialog = new ControlDialog[1];
        // The dialog is created on the event thread, and the one-element array carries it out of
        // the lambda.
        SwingUtilities.invokeAndWait( () -> dialog[0] = ControlDialog.create( manager, null, "Settings" ) );
        open( dialog[0] );
        // All checks run on the event thread, so each click and verify has finished its UI updates
        // before the next assertion.
        SwingUtilities.invokeAndWait( () -> {
            JLabel title = find( dialog[0], "InetTitlePanel.Title" );
            JLabel status = find( dialog[0], "com.inet.lib.statusbar" );
            AbstractButton ok = find( dialog[0], "inet.lib.ok" );
            assertEquals( "First", title.getText() );
            assertTrue( first.isShowing() );

            ((AbstractButton)find( dialog[0], "com.inet.lib.navigationbar.Second" )).doClick();
            assertSame( second, manager.getSelected() );
            assertEquals( "Second", title.getText() );
            assertTrue( second.isShowing() );
            assertFalse( first.isShowing() );

            // An empty field makes verify fail: the status bar shows the message and OK is
            // disabled; a value clears the status to a single space and enables OK again.
            second.field.setText( "" );
            second.requestVerify();
            assertEquals( "Second needs a value", status.getText() );
            assertFalse( ok.isEnabled() );
            second.field.setText( "x" );
            second.requestVerify();
            assertEquals( " ", status.getText() );
            assertTrue( ok.isEnabled() );

            // OK with a wrong value in another control selects that control and keeps the dialog open
            first.field.setText( "" );
            // The click verifies all controls, selects the first failing one, and neither commits
            // nor closes the dialog.
            ok.doClick();
            assertSame( first, manager.getSelected() );
            assertEquals( "First needs a value", status.getText() );
            assertTrue( dialog[0].isDisplayable() );
            assertFalse( first.committed );

            first.field.setText( "y" );
            first.requestVerify();
            // With both fields filled the click commits each control and disposes the dialog.
            ok.doClick();
            assertTrue( first.committed && second.committed );
            assertFalse( dialog[0].isDisplayable() );
        } );
    }

    @Test
    void searchFieldOpensControlAndEscapeRollsBack() throws Exception {
        FieldControl first = new FieldControl( "First" );
        FieldControl second = new FieldControl( "Second" );
        SimpleControlManager manager = new SimpleControlManager( new Control[] { first, second } );
        ControlDialog[] dialog = new ControlDialog[1];
        Searcher searcher = new Searcher();
        // Receives the list model carried by each "match" property event of the searcher.
        BlockingQueue<ListModel<?>> matches = new ArrayBlockingQueue<>( 10 );
        SwingUtilities.invokeAndWait( () -> {
            dialog[0] = ControlDialog.create( manager, null, "Search", "North" );
            dialog[0].setSearcher( searcher );
        } );
        searcher.addPropertyChangeListener( evt -> {
            if( "match".equals( evt.getPropertyName() ) ) {
                matches.add( (ListModel<?>)evt.getNewValue() );
            }
        } );
        open( dialog[0] );
        JTextField search = find( dialog[0], "com.inet.lib.navigationbar.search" );
        SwingUtilities.invokeAndWait( () -> {
            searcher.update();
            // Typing into the search field starts the search; the first entry joins the label text
            // and the control name.
            search.setText( "second fie" );
        } );
        // Waits up to 5 seconds for the first match list, since it arrives through the listener
        // rather than at once.
        ListModel<?> found = matches.poll( 5, TimeUnit.SECONDS );
        assertEquals( "Second field (Second)", found.getElementAt( 0 ).toString() );
        SwingUtilities.invokeAndWait( search::postActionEvent ); // Enter shows the first entry
        SwingUtilities.invokeAndWait( () -> {
            assertSame( second, manager.getSelected() );
            assertTrue( second.field.isShowing() );

            // Runs the dialog's cancel action straight from the root pane action map, which rolls
            // back every control and closes the dialog without a commit.
            dialog[0].getRootPane().getActionMap().get( "inet.lib.cancel" ).actionPerformed( new ActionEvent( dialog[0], 0, null ) );
            assertTrue( first.rolledBack && second.rolledBack );
            assertFalse( first.committed );
            assertFalse( dialog[0].isDisplayable() );
        } );

        // a control that fails to roll back keeps the others from no rollback
        FieldControl failing = new FieldControl( "Failing" ) {
            @Override
            public void rollback() {
                throw new IllegalStateException( "no rollback" );
            }
        };
        FieldControl other = new FieldControl( "Other" );
        // The manager's rollback still returns true and reaches the other control although the
        // first one throws.
        assertTrue( new SimpleControlManager( new Control[] { failing, other } ).rollback() );
        assertTrue( other.rolledBack );
    }
}
