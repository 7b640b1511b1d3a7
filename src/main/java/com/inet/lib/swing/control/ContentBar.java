package com.inet.lib.swing.control;

import java.awt.CardLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The middle of the {@link ControlDialog}: it holds all controls of the {@link ControlManager} and shows the selected
 * one. With the dialog property {@link ControlDialog#CONTROL_SCROLLABLE} set to {@link Boolean#TRUE} each control
 * lies in a scroll pane.
 */
public class ContentBar extends JPanel implements ControlBar {

    /**
     * CardLayout shows the first added card until show() is called, so before any selection the
     * first control of the manager is visible.
     */
    private final CardLayout cards = new CardLayout();

    /** The component added for each control: the control itself or its scroll pane. */
    private final Map<Control, Component> shown = new IdentityHashMap<Control, Component>();

    /** The card name of each control. */
    private final Map<Control, String> cardNames = new IdentityHashMap<Control, String>();

    private final ControlManager manager;

    private boolean scrollable;

    private int cardCount;

    /**
     * Creates the bar with the controls of the manager.
     *
     * @param manager the manager
     */
    public ContentBar( ControlManager manager ) {
        this.manager = manager;
        setLayout( cards );
        addControls();
    }

    /**
     * Adds all controls of the manager that are not added yet.
     */
    private void addControls() {
        for( int i = 0; i < manager.getControlCount(); i++ ) {
            addControl( manager.getControl( i ) );
        }
    }

    /**
     * Adds a control as card.
     *
     * @param control the control, a component
     */
    private void addControl( Control control ) {
        // Controls are keyed by identity, so two distinct controls that are equal() still get
        // their own cards; a control that is already added is not wrapped or added a second time.
        if( shown.containsKey( control ) ) {
            return;
        }
        Component comp = (Component)control;
        if( scrollable ) {
            comp = new JScrollPane( comp );
        }
        // The counter only grows, even across removes and rebuilds, so a card name is never
        // reused. For example, removing and re-adding a control gives "card3" instead of its old
        // "card1".
        String cardName = "card" + cardCount++;
        shown.put( control, comp );
        cardNames.put( control, cardName );
        add( comp, cardName );
    }

    /**
     * Removes the card of a control.
     *
     * @param control the control
     */
    private void removeControl( Control control ) {
        Component comp = shown.remove( control );
        cardNames.remove( control );
        if( comp != null ) {
            remove( comp );
        }
    }

    /**
     * {@inheritDoc} Shows the selected control, initializing it first if needed; adds and removes the controls that
     * the manager adds and removes.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        String name = evt.getPropertyName();
        if( ControlManager.PROPERTY_SELECTED.equals( name ) ) {
            Control control = (Control)evt.getNewValue();
            if( control instanceof Initializable ) {
                ((Initializable)control).init();
            }
            // The selected control may not have a card yet, for example when it was not known when
            // the cards were built; show() needs its card name.
            addControl( control );
            cards.show( this, cardNames.get( control ) );
        } else if( ControlManager.PROPERTY_ADD.equals( name ) ) {
            addControl( (Control)evt.getNewValue() );
        } else if( ControlManager.PROPERTY_REMOVE.equals( name ) ) {
            removeControl( (Control)evt.getNewValue() );
        } else {
            // Other manager events do not change the cards, so no relayout is done for them.
            return;
        }
        revalidate();
        repaint();
    }

    /**
     * {@inheritDoc} Reads {@link ControlDialog#CONTROL_SCROLLABLE}.
     */
    @Override
    public void setBarProperties( Properties properties ) {
        // Only the Boolean.TRUE instance turns scrolling on; an equal Boolean or the string "true"
        // does not.
        boolean newScrollable = properties.get( ControlDialog.CONTROL_SCROLLABLE ) == Boolean.TRUE;
        if( newScrollable != scrollable ) {
            scrollable = newScrollable;
            // Existing cards are wrapped or unwrapped by rebuilding them all; the card counter
            // continues, so the new cards get new names.
            removeAll();
            shown.clear();
            cardNames.clear();
            addControls();
        }
    }
}
