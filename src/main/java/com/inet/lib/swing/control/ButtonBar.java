package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;
import com.inet.lib.util.KeyStrokes;
import com.inet.lib.util.SwingFunctions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * The buttons of the {@link ControlDialog}: OK, Cancel, Apply and Help as the selected control asks for them with
 * {@link Control#getButtons()}, and the control's additional actions. A button fires its request (COMMIT, ROLLBACK,
 * APPLY or HELP with the value FIRE) to the {@link ControlManager}. OK and Apply are disabled while the manager
 * reports an error.
 */
public class ButtonBar extends JPanel implements ControlBar {

    private static final String CANCEL_COMMAND = "inet.lib.cancel";

    private final JButton okButton;

    private final JButton cancelButton;

    private final JButton applyButton;

    private final JButton helpButton;

    private final Action cancelAction;

    private final JPanel standardPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

    private final JPanel additionalPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );

    /**
     * Creates the bar for the controls of the manager, with the buttons of its selected control.
     *
     * @param manager the manager
     */
    public ButtonBar( ControlManager manager ) {
        super( new BorderLayout() );
        okButton = createButton( "inet.lib.ok", ControlManager.PROPERTY_COMMIT );
        cancelButton = createButton( CANCEL_COMMAND, ControlManager.PROPERTY_ROLLBACK );
        applyButton = createButton( "inet.lib.apply", ControlManager.PROPERTY_APPLY );
        helpButton = createButton( "inet.lib.help", ControlManager.PROPERTY_HELP );
        // Kept for the key binding in registerActions, which uses the same action as the Cancel
        // button.
        cancelAction = cancelButton.getAction();
        add( additionalPanel, BorderLayout.WEST );
        add( standardPanel, BorderLayout.EAST );
        Control selected = manager.getSelected();
        // Without a selected control the first control decides the buttons; without any control
        // only OK and Cancel show.
        showButtons( selected != null ? selected : manager.getControlCount() > 0 ? manager.getControl( 0 ) : null );
    }

    /**
     * Creates a standard button.
     *
     * @param key the message key of the label, also the name of the button
     * @param property the request that the button fires to the manager
     * @return the button
     */
    private JButton createButton( String key, final String property ) {
        JButton button = new JButton( new AbstractAction( LibBase.getInstance().msg( key ) ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // With null as the old value the event is always fired, so every click reaches the
                // manager again.
                ButtonBar.this.firePropertyChange( property, null, ControlManager.VALUE_FIRE );
            }
        } );
        // For Cancel the key is also the command in the action map of registerActions.
        button.setName( key );
        return button;
    }

    /**
     * Shows the buttons of a control.
     *
     * @param control the control, or null for OK and Cancel only
     */
    private void showButtons( Control control ) {
        int flags = control != null ? control.getButtons() : Control.BUTTON_OK | Control.BUTTON_CANCEL;
        List<JButton> buttons = new ArrayList<JButton>();
        if( (flags & Control.BUTTON_OK) != 0 ) {
            buttons.add( okButton );
        }
        if( (flags & Control.BUTTON_CANCEL) != 0 ) {
            buttons.add( cancelButton );
        }
        if( (flags & Control.BUTTON_APPLY) != 0 ) {
            buttons.add( applyButton );
        }
        if( (flags & Control.BUTTON_HELP) != 0 ) {
            buttons.add( helpButton );
        }
        JButton[] sorted = buttons.toArray( new JButton[buttons.size()] );
        // The panel shows the order set by sortButtons, not the order of the flags.
        SwingFunctions.sortButtons( sorted );
        // The standard buttons are reused, so a disabled OK or Apply stays disabled when another
        // control is selected.
        standardPanel.removeAll();
        for( JButton button : sorted ) {
            standardPanel.add( button );
        }
        additionalPanel.removeAll();
        if( control != null ) {
            for( Action action : control.getAdditionalActions() ) {
                // Buttons for additional actions are created anew on each selection; the old ones
                // are dropped with removeAll.
                additionalPanel.add( new JButton( action ) );
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Makes OK the default button of the dialog and lets Escape (and Command+W on macOS) cancel it.
     *
     * @param rootPane the root pane of the dialog
     */
    public void registerActions( JRootPane rootPane ) {
        rootPane.setDefaultButton( okButton );
        // Registered for the focused window, so the keys cancel from whatever component has the
        // focus.
        KeyStrokes.registerWindowCloseCommand( rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ), CANCEL_COMMAND );
        rootPane.getActionMap().put( CANCEL_COMMAND, cancelAction );
    }

    /**
     * {@inheritDoc} Shows the buttons of the selected control; enables or disables OK and Apply on COMMIT with ENABLE
     * or DISABLE.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        String name = evt.getPropertyName();
        if( ControlManager.PROPERTY_SELECTED.equals( name ) ) {
            showButtons( (Control)evt.getNewValue() );
        } else if( ControlManager.PROPERTY_COMMIT.equals( name ) ) {
            Object value = evt.getNewValue();
            // Other values of COMMIT, such as FIRE from this bar's own OK button, do not change
            // the buttons.
            if( ControlManager.VALUE_ENABLE.equals( value ) || ControlManager.VALUE_DISABLE.equals( value ) ) {
                boolean enable = ControlManager.VALUE_ENABLE.equals( value );
                // Cancel and Help always stay enabled.
                okButton.setEnabled( enable );
                applyButton.setEnabled( enable );
            }
        }
    }

    /**
     * {@inheritDoc} The button bar takes no properties.
     */
    @Override
    public void setBarProperties( Properties properties ) {
        // nothing to take over
    }
}
