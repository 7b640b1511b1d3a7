/*
 * Builds a row of toggle buttons, one for each control of the manager, that report the user's
 * choice by firing SELECTED with the control's name and follow the manager's SELECTED, ADD and
 * REMOVE events. Each button keeps its control name as a client property, which the shared
 * selection listener reads and findButton matches. The button group keeps at most one button
 * selected. An optional search field runs a searcher as its text changes and lists the matches in
 * a popup, whose chosen entry is then shown.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.SearchEntry;
import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Navigation bar with a row of toggle buttons, one for each control, for the north or south side of the
 * {@link ControlDialog}. It can also hold a search field, see {@link #addSearchPanel(Searcher)}.
 */
public class ButtonNavigationBar extends JPanel implements NavigationBar {

    /**
     * Client property key for the control name of each button; selection and lookup go by this
     * value, not by the component name, which carries a prefix.
     */
    private static final String PROPERTY_NAME = "CONTROL_NAME";

    private final JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );

    private final ButtonGroup buttonGroup = new ButtonGroup();

    /**
     * Fixed once from the control count at construction; controls added later do not change it, so
     * a bar built for one control never gives its button to a searchable control.
     */
    private final boolean multiple;

    /**
     * Lower bound for each button's preferred width, zero until setBarProperties sets it; it is
     * read each time a preferred size is asked for.
     */
    private int minWidth;

    private final ActionListener selectionListener = new ActionListener() {
        @Override
        public void actionPerformed( ActionEvent e ) {
            // The old value is null, so the event is fired even when the user chooses the control
            // that is already selected.
            String name = (String)((JComponent)e.getSource()).getClientProperty( PROPERTY_NAME );
            ButtonNavigationBar.this.firePropertyChange( ControlManager.PROPERTY_SELECTED, null, name );
        }
    };

    /**
     * Creates the bar with a button for each control of the manager.
     *
     * @param controlManager the manager
     */
    public ButtonNavigationBar( ControlManager controlManager ) {
        super( new BorderLayout() );
        // Set before the loop because insert reads it for every button.
        multiple = controlManager.getControlCount() > 1;
        for( int i = 0; i < controlManager.getControlCount(); i++ ) {
            insert( controlManager.getControl( i ), i );
        }
        add( buttonPanel, BorderLayout.CENTER );
    }

    /**
     * Adds a button for a control.
     *
     * @param control the control
     * @param index the position of the button
     */
    private void insert( Control control, int index ) {
        JToggleButton button = new JToggleButton( control.getName(), control.getIcon() ) {
            @Override
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                // With minWidth 80, a button of natural width 60 reports 80, one of width 100
                // keeps 100; the height is untouched.
                return new Dimension( Math.max( minWidth, dim.width ), dim.height );
            }
        };
        button.setName( "com.inet.lib.navigationbar." + control.getName() );
        button.putClientProperty( PROPERTY_NAME, control.getName() );
        button.addActionListener( selectionListener );
        if( multiple && control instanceof Searchable ) {
            ((Searchable)control).setActivateObjects( button );
        }
        buttonGroup.add( button );
        // The index is clamped to the current count, so an index of 7 with 3 buttons appends the
        // button at position 3.
        buttonPanel.add( button, Math.min( index, buttonPanel.getComponentCount() ) );
    }

    /**
     * Returns the button of a control.
     *
     * @param name the name of the control
     * @return the button, or null
     */
    private JToggleButton findButton( String name ) {
        for( int i = 0; i < buttonPanel.getComponentCount(); i++ ) {
            // The cast holds because insert is the only place that adds to buttonPanel.
            JToggleButton button = (JToggleButton)buttonPanel.getComponent( i );
            if( name.equals( button.getClientProperty( PROPERTY_NAME ) ) ) {
                return button;
            }
        }
        return null;
    }

    /**
     * Adds a search field to the bar. Its text is searched with the searcher in the dialog; the found entries show in
     * a list below the field, and choosing one shows its component.
     *
     * @param searcher the searcher
     */
    public void addSearchPanel( final Searcher searcher ) {
        final JTextField field = new JTextField( 15 );
        field.setName( "com.inet.lib.navigationbar.search" );
        final JList<Object> results = new JList<Object>();
        final JPopupMenu popup = new JPopupMenu();
        // Not focusable, so the field keeps the focus and the user can keep typing while the list
        // is open.
        popup.setFocusable( false );
        popup.add( new JScrollPane( results ) );
        field.addFocusListener( new FocusAdapter() {
            @Override
            public void focusGained( FocusEvent e ) {
                // update is called each time the field gains focus, before any search from it.
                searcher.update();
            }
        } );
        field.getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void insertUpdate( DocumentEvent e ) {
                search();
            }

            @Override
            public void removeUpdate( DocumentEvent e ) {
                search();
            }

            @Override
            public void changedUpdate( DocumentEvent e ) {
                search();
            }

            private void search() {
                // Blank or whitespace-only text hides the list instead of searching.
                if( field.getText().trim().isEmpty() ) {
                    popup.setVisible( false );
                } else {
                    searcher.search( field.getText().trim(), false );
                }
            }
        } );
        searcher.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // The old value is the searched text; a match for text that no longer stands in
                // the field is dropped, so after typing "ab" then "abc" the late result for "ab"
                // is not shown.
                if( "match".equals( evt.getPropertyName() ) && field.isShowing() && evt.getOldValue().equals( field.getText().trim() ) ) {
                    results.setModel( (ListModel<Object>)evt.getNewValue() );
                    popup.pack();
                    popup.show( field, 0, field.getHeight() );
                }
            }
        } );
        // Used by both a mouse click and Enter; only a SearchEntry value closes the popup and is
        // shown, other values leave it open.
        final Runnable showSelected = new Runnable() {
            @Override
            public void run() {
                Object value = results.getSelectedValue();
                if( value instanceof SearchEntry ) {
                    popup.setVisible( false );
                    ((SearchEntry)value).show();
                }
            }
        };
        results.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                showSelected.run();
            }
        } );
        field.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Enter without a selected entry takes the first result, if there is one.
                if( results.getSelectedIndex() < 0 && results.getModel().getSize() > 0 ) {
                    results.setSelectedIndex( 0 );
                }
                showSelected.run();
            }
        } );
        JPanel searchPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        searchPanel.add( field );
        // EAST of the BorderLayout, to the right of the button row in CENTER.
        add( searchPanel, BorderLayout.EAST );
        revalidate();
    }

    /**
     * {@inheritDoc} Selects the button of the selected control, adds and removes buttons for added and removed
     * controls.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        String name = evt.getPropertyName();
        if( ControlManager.PROPERTY_SELECTED.equals( name ) ) {
            // Throws if the new value is null; an unknown name yields no button, and nothing
            // changes.
            JToggleButton button = findButton( ((Control)evt.getNewValue()).getName() );
            if( button != null ) {
                button.setSelected( true );
            }
        } else if( ControlManager.PROPERTY_ADD.equals( name ) ) {
            Integer location = (Integer)evt.getOldValue();
            // The old value carries the position; without it the button is appended at the end.
            insert( (Control)evt.getNewValue(), location == null ? buttonPanel.getComponentCount() : location );
            revalidate();
        } else if( ControlManager.PROPERTY_REMOVE.equals( name ) ) {
            JToggleButton button = findButton( ((Control)evt.getNewValue()).getName() );
            if( button != null ) {
                // The listener and group entry are removed as well, so the removed button neither
                // fires nor stays in the selection group.
                button.removeActionListener( selectionListener );
                buttonGroup.remove( button );
                buttonPanel.remove( button );
                revalidate();
                repaint();
            }
        }
    }

    /**
     * {@inheritDoc} Reads the minimum width of the buttons from {@link SideNavigationBar#PROPERTY_MIN_WIDTH}.
     */
    @Override
    public void setBarProperties( Properties properties ) {
        if( properties.containsKey( SideNavigationBar.PROPERTY_MIN_WIDTH ) ) {
            // A value that is not an integer makes parseInt throw a NumberFormatException; without
            // the key the earlier width stays.
            minWidth = Integer.parseInt( properties.getProperty( SideNavigationBar.PROPERTY_MIN_WIDTH ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getComponent() {
        // The bar itself is the component placed in the dialog.
        return this;
    }
}
