/*
 * Builds three ControlPanel pages as anonymous subclasses, hands them to a SimpleControlManager
 * and shows them in a ControlDialog with a Searcher. All of this runs inside invokeLater, on the
 * event dispatch thread. The Numbers page verifies again on every validation change and reports an
 * error message. The Options page only arranges widgets. The Progress page runs a cancelable task
 * through ProgressRunner and reports to a StatusLine. The first command-line argument chooses the
 * side of the navigation.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.Searcher;
import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.lib.swing.widgets.DoubleInputField;
import com.inet.lib.swing.widgets.DropDownButton;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.lib.swing.widgets.IntegerInputField;
import com.inet.lib.swing.widgets.StatusLine;
import com.inet.lib.swing.widgets.TristateCheckBox;
import com.inet.lib.swing.widgets.TristateComboBox;
import com.inet.lib.swing.widgets.ValidatingInputField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Example of the Swing controls library: a control dialog with three pages of controls. Start it with
 * <code>java -cp target/classes:target/test-classes com.inet.lib.swing.control.ControlDialogExample [West|North]</code>
 * after <code>mvn test-compile</code>; "North" shows the pages as buttons beside a search field.
 */
public class ControlDialogExample {

    /**
     * Opens the dialog.
     *
     * @param args optional: the side of the navigation bar, West (default), East, North or South
     */
    public static void main( String[] args ) {
        SwingUtilities.invokeLater( () -> {
            ControlPanel numbers = new ControlPanel( "Numbers" ) {
                final IntegerInputField port = new IntegerInputField( 8080, true, 1, 65535 );
                final DoubleInputField factor = new DoubleInputField( 1.5, true, 0, 10 );
                {
                    setLayout( new BorderLayout() );
                    JPanel grid = new JPanel( new GridLayout( 2, 2, 5, 5 ) );
                    grid.add( label( "Port", port ) );
                    grid.add( port );
                    grid.add( label( "Factor", factor ) );
                    grid.add( factor );
                    add( grid, BorderLayout.NORTH );
                    // Every validation change of either field calls requestVerify, so verify is
                    // asked to run again while the user types.
                    port.addValidationListener( e -> requestVerify() );
                    factor.addValidationListener( e -> requestVerify() );
                }

                @Override
                public String getDescription() {
                    return "Values are checked while you type; an invalid value disables OK.";
                }

                @Override
                public Message verify( boolean onCommit ) {
                    // The port is checked first, so when both fields are invalid only the port's
                    // message appears. A null result means no problem.
                    ValidatingInputField wrong = !port.isValidInput() ? port : !factor.isValidInput() ? factor : null;
                    return wrong == null ? null : new Message( Message.TYPE_ERROR, wrong.getValidityMessage().toString() );
                }

                @Override
                public void commit() {
                    // The values are only printed.
                    System.out.println( "Port " + port.getValue() + ", factor " + factor.getValue() );
                }
            };

            ControlPanel options = new ControlPanel( "Options" ) {
                {
                    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
                    TristateCheckBox compress = TristateCheckBox.create( "Compress" );
                    // Allowing the third state comes before setting it, so the box can start in
                    // the third state.
                    compress.setTristateSelectionAllowed( true );
                    compress.setTristate( true );
                    add( compress );
                    TristateComboBox level = new TristateComboBox( new String[] { "Low", "Medium", "High" } );
                    level.setTristate( true );
                    add( level );
                    ExpandableComponent advanced = new ExpandableComponent( false );
                    advanced.addTitle( new JLabel( "Advanced" ) );
                    advanced.addContent( new JTextField( "cache size", 12 ) );
                    add( advanced );
                    // Both menu actions only print their names.
                    add( new DropDownButton( Arrays.asList( printAction( "Print" ), printAction( "Export" ) ) ) );
                }

                @Override
                public String getDescription() {
                    return "Tristate controls, an expandable part and a drop down button.";
                }
            };

            // The status line is created outside the page so the button's action can report to it;
            // it is also shown on the page.
            StatusLine status = new StatusLine();
            ControlPanel progress = new ControlPanel( "Progress" ) {
                {
                    add( new JButton( new AbstractAction( "Run task" ) {
                        @Override
                        public void actionPerformed( ActionEvent e ) {
                            DefaultProgressTask<Integer> task = new DefaultProgressTask<Integer>() {
                                // volatile, so a cancel from another thread is seen by the loop in
                                // call.
                                private volatile boolean canceled;

                                @Override
                                public Integer call() throws Exception {
                                    int i = 0;
                                    // Twenty steps of 100 ms each. The value rises by 5 per step,
                                    // from 5 to 100, and the loop ends early once canceled.
                                    for( ; i < 20 && !canceled; i++ ) {
                                        setCurrentMessage( "Step " + (i + 1) + " of 20" );
                                        setCurrentValue( (i + 1) * 5 );
                                        Thread.sleep( 100 );
                                    }
                                    // Returns the number of steps done: 20 normally, fewer after a
                                    // cancel.
                                    return i;
                                }

                                @Override
                                public void cancel() {
                                    canceled = true;
                                }
                            };
                            try {
                                Integer steps = new ProgressRunner<>( status, task ).call();
                                // A null result is reported as canceled; any other result is the
                                // step count from call.
                                status.info( steps == null ? "Canceled" : steps + " steps done" );
                            } catch( Exception ex ) {
                                status.error( ex.toString() );
                            }
                        }
                    } ) );
                    add( status );
                }

                @Override
                public int getButtons() {
                    // Bitwise or combines the two button flags for this page.
                    return Control.BUTTON_OK | Control.BUTTON_CANCEL;
                }
            };

            SimpleControlManager manager = new SimpleControlManager( new Control[] { numbers, options, progress } );
            // Without an argument the navigation side is "West".
            ControlDialog dialog = ControlDialog.create( manager, null, "Control dialog example", args.length > 0 ? args[0] : "West" );
            dialog.setSearcher( new Searcher() );
            dialog.setSize( 560, 360 );
            dialog.setLocationRelativeTo( null );
            dialog.setVisible( true );
        } );
    }

    private static JLabel label( String text, Component field ) {
        JLabel label = new JLabel( text );
        // setLabelFor links the label text to the field, so a search for the label text can lead
        // to the field.
        label.setLabelFor( field );
        return label;
    }

    private static AbstractAction printAction( String name ) {
        return new AbstractAction( name ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The action only prints the name it was built with.
                System.out.println( name );
            }
        };
    }
}
