/*
 * Shows one toggle button per control in a scrollable SideBar and keeps the checked button in step
 * with the selected control. ButtonList builds the buttons from the ControlManager. It keeps its
 * entries list in the same order as the wrapping panels in a vertical box, where 10-pixel struts
 * separate the panels, and it tracks selectedIndex. A click reaches SelectionListener, which fires
 * a SELECTED property change carrying the control's name. propertyChange handles the SELECTED, ADD
 * and REMOVE events it receives by checking, inserting or removing buttons. Button widths are
 * clamped between minWidth and maxWidth.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.Searchable;
import com.inet.lib.swing.border.GlassButtonBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Navigation bar, that represents a control with the side alignment.
 *
 */
public class SideNavigationBar extends SideBar implements NavigationBar
{
  /** Property for setting the min width of the navigationbar. */
  public static final String PROPERTY_MIN_WIDTH = "NavigationBar.MinWidth";

  /**
   * Client property that holds the control's name on each button. remove, propertyChange and
   * SelectionListener all find entries by this value.
   */
  private static final String PROPERTY_NAME = "CONTROL_NAME";

  /**
   * Pairs a button with the panel that wraps it; the panel is what sits in the box.
   */
  static class NavigationEntry {
    private JPanel panel;
    private JToggleButton button;
  }

  class ButtonList {
    /**
     * Holds panels and struts in turn (panel, strut, panel, ...). Positions in the box therefore
     * differ from positions in entries.
     */
    private Box buttonBox = Box.createVerticalBox();
    /**
     * Index into entries of the selected button. insert and remove shift it so that it stays on
     * the same button.
     */
    private int selectedIndex = 0;
    private ArrayList<NavigationEntry> entries = new ArrayList<NavigationEntry>();
    /**
     * The group keeps at most one button checked at a time.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Set once at construction, as true when the manager then held more than one control. Buttons
     * added later reuse this value.
     */
    private boolean multiple;

    ButtonList( JPanel content, ControlManager controlManager)
    {
      content.add( buttonBox );
      multiple = controlManager.getControlCount() > 1;
      for( int i = 0; i < controlManager.getControlCount(); i++ )
      {
        Control control = controlManager.getControl( i );
        add( control );
      }
      // Adding or removing panels changes the content height, so checkSize re-decides whether the
      // arrow buttons are shown.
      buttonBox.addContainerListener( new ContainerAdapter() {
        public void componentAdded( ContainerEvent e ) {
          checkSize();
        }
        public void componentRemoved( ContainerEvent e ) {
          checkSize();
        }
      } );
    }

    void add( Control control ) {
      insert( control, entries.size() );
    }

    /**
     * location is expected to lie between 0 and entries.size(), where entries.size() means append.
     */
    void insert( Control control, int location ) {
      NavigationEntry entry = new NavigationEntry();
      entry.button = createButton( control, multiple );
      buttonGroup.add( entry.button );
      entry.button.setUI( new GlassButtonUI( entry.button ) );
      entry.button.setBorder( new GlassButtonBorder( new Insets( 3, 6, 3, 6 ) ) );
      entry.button.setRolloverEnabled( true );
      entry.button.addActionListener( selectionListener );

      entry.panel = wrapInPanel( entry.button );
      // The first entry is added without a strut, whatever location was given.
      if( entries.size() == 0) {
        buttonBox.add( entry.panel );
        entries.add( 0, entry );
      } else if( location == entries.size() ) {
        // When appending, the strut goes before the new panel so that every panel after the first
        // is preceded by spacing.
        buttonBox.add( Box.createVerticalStrut( 10 ) );
        buttonBox.add( entry.panel );
        entries.add( entry );
      } else {
        // A middle insert puts the new panel where the panel at location sits, with a strut after
        // it. For example, the box [P0,S,P1] with an insert at 1 becomes [P0,S,Pnew,S,P1].
        JPanel panel = entries.get( location ).panel;
        int index = -1;
        for( int i = 0; i < buttonBox.getComponentCount(); i++ )
        {
          if( panel == buttonBox.getComponent( i ) ) {
            index = i;
            break;
          }
        }
        // If that panel is not found in the box, the new panel goes at the end.
        if( index == -1 ) {
          index = buttonBox.getComponentCount();
        }
        // Keeps the selection on the same button. For example, with selectedIndex 2, an insert at
        // 1 or at 2 makes it 3.
        if( selectedIndex >= location ) {
          selectedIndex++;
        }
        buttonBox.add( entry.panel, index );
        buttonBox.add( Box.createVerticalStrut( 10 ), index + 1 );
        entries.add( location, entry );
      }
    }

    private JPanel wrapInPanel( JToggleButton button ) {
      JPanel panel = new JPanel( new BorderLayout() );
      panel.add( button, BorderLayout.CENTER );
      return panel;
    }

    /**
     * Entries are found by comparing the stored name with control.getName(). An unknown control
     * returns with nothing changed.
     */
    void remove( Control control ) {
      int entryIndex = -1;
      for( int i = 0; i < entries.size(); i++ )
      {
        NavigationEntry entry = entries.get( i );
        if( entry.button.getClientProperty( PROPERTY_NAME ).equals( control.getName() ) ) {
          entryIndex = i;
          break;
        }
      }
      if( entryIndex == -1 )
        return;
      NavigationEntry entry = entries.get( entryIndex );
      entry.button.removeActionListener( selectionListener );
      buttonGroup.remove( entry.button );

      int index = -1;
      for( int i = 0; i < buttonBox.getComponentCount(); i++ )
      {
        if( entry.panel == buttonBox.getComponent( i ) ) {
          index = i;
          break;
        }
      }
      // The strut that follows the panel is removed too, unless the panel is the last component in
      // the box.
      if( index < buttonBox.getComponentCount() - 1 ) {
        buttonBox.remove( index + 1 );
      }
      buttonBox.remove( index );

      boolean selected = selectedIndex == entryIndex;
      // Entries after the removed one move up by one. For example, with selectedIndex 3, removing
      // entry 1 gives 2.
      if( selectedIndex > entryIndex ) {
        selectedIndex--;
      }
      entries.remove( entry );
      // Removing the last entry while it is selected moves the index to the new last entry, or to
      // -1 when the list is now empty.
      if( selectedIndex >= entries.size() )
        selectedIndex = entries.size() - 1;

      // If the removed entry was selected, the entry now at selectedIndex is announced by its
      // name. That is the following entry, or the last one. The button itself is not checked here.
      if( selected && selectedIndex >= 0 ) {
        String name = (String)entries.get( selectedIndex ).button.getClientProperty( PROPERTY_NAME );
        if( name != null && name.trim().length() > 0 )
          SideNavigationBar.this.firePropertyChange( "SELECTED", null, name );
      }
    }
  }

  /**
   * A single listener is shared by every button, and remove detaches it from the button it drops.
   */
  private SelectionListener selectionListener = new SelectionListener();

  private ButtonList buttonList;
  /**
   * The bounds are read each time a button computes a size, so a change through setBarProperties
   * affects existing buttons at the next layout.
   */
  private int minWidth = 100;

  private int maxWidth = 250;

  class SelectionListener implements ActionListener {

    /**
     * Walks up the parent chain to the first component with a non-blank name property, and returns
     * null if none has one.
     */
    private String findControlName(JComponent component) {
      String name = (String)component.getClientProperty( PROPERTY_NAME );
      if( name != null && name.trim().length() >0 )
        return name;
      Container parent = component.getParent();
      if( parent != null && parent instanceof JComponent)
        return findControlName( (JComponent)parent );
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
      if( e.getSource() instanceof JComponent )
      {
        String name = findControlName( (JComponent)e.getSource() );
        // Sources without a non-blank name in their chain fire nothing.
        if( name != null && name.trim().length() > 0 )
          SideNavigationBar.this.firePropertyChange( "SELECTED", null, name );
      }
    }
  };

  /**
   * @param controlManager for create the components.
   */
  public SideNavigationBar( ControlManager controlManager )
  {
    buildLayout( controlManager );
  }

  /**
   * Get the width, that the refelect the current style of button
   *
   * @param control the control whose name and icon are shown on the button
   * @return min width from {@link JToggleButton#getMinimumSize()}
   */
  public static int getWidthForControl( Control control )
  {
    // A throwaway button with the same text, icon and alignment as createButton sets, but without
    // the width clamps. Its minimum width is what gets returned.
    JToggleButton button = new JToggleButton();
    button.setHorizontalAlignment( SwingConstants.LEFT );
    button.setHorizontalTextPosition( SwingConstants.RIGHT );
    button.setText( control.getName() );
    button.setIcon( control.getIcon() );
    return button.getMinimumSize().width;
  }

  private JToggleButton createButton( Control control, boolean activateSearch )
  {
    JToggleButton button = new JToggleButton() {
      private static final long serialVersionUID = 1L;

      public Dimension getPreferredSize()
      {
        Dimension dim = super.getPreferredSize();
        // With the default bounds of 100 and 250, a natural width of 60 becomes 100, 300 becomes
        // 250, and 180 is kept.
        return new Dimension( Math.min( maxWidth, Math.max( minWidth, dim.width ) ), dim.height );
      }

      public Dimension getMinimumSize()
      {
        Dimension dim = super.getMinimumSize();
        return new Dimension( Math.max( minWidth, dim.width ), dim.height );
      }

      public Dimension getMaximumSize()
      {
        Dimension dim = super.getMaximumSize();
        return new Dimension( Math.min( maxWidth, dim.width ), dim.height );
      }
    };
    // Buttons are passed to a Searchable control only when the bar was built with more than one
    // control.
    if( activateSearch && control instanceof Searchable )
    {
      ((Searchable)control).setActivateObjects( button );
    }
    button.setHorizontalAlignment( SwingConstants.LEFT );
    button.setHorizontalTextPosition( SwingConstants.RIGHT );
    button.setText( control.getName() );
    button.setIcon( control.getIcon() );
    // The component name carries a fixed prefix; entry lookups use the unprefixed client property
    // instead.
    button.setName( "com.inet.lib.navigationbar." + control.getName() );
    button.putClientProperty( PROPERTY_NAME, control.getName() );
    return button;
  }

  private void buildLayout( ControlManager controlManager )
  {
    JPanel content = new JPanel();
    content.setBackground( Color.WHITE );
    content.setOpaque( true );
    content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    // ButtonList adds its box to the panel before setContent hands the panel to the SideBar.
    buttonList = new ButtonList( content, controlManager );
    super.setContent( content );
  }

  /**
   * {@inheritDoc}
   */
  public void propertyChange( PropertyChangeEvent evt )
  {
    if( evt.getPropertyName().equals( "SELECTED" ) )
    {
      Control newControl = (Control)evt.getNewValue();
      String newName = newControl.getName();
      // The button whose stored name equals the new control's name becomes the selected entry and
      // is scrolled into view.
      for( int i = 0; i < buttonList.entries.size(); i++ )
      {
        JToggleButton button = buttonList.entries.get( i ).button;
        if( button.getClientProperty( PROPERTY_NAME ).equals( newName ) )
        {
          buttonList.selectedIndex = i;
          Point location = SwingUtilities.convertPoint( button, button.getLocation(), this );
          button.scrollRectToVisible( new Rectangle( location ) );
          break;
        }
      }
      // This runs even when no name matched, in which case the button at the previous
      // selectedIndex is checked again. The ButtonGroup unchecks all the others.
      buttonList.entries.get( buttonList.selectedIndex ).button.setSelected( true );
    }
    if( evt.getPropertyName().equals( "ADD" ) )
    {
      Control control = (Control)evt.getNewValue();
      // The old value carries an optional insert position; null appends the button.
      Integer location = (Integer)evt.getOldValue();
      if( location == null )
        buttonList.add( control );
      else
        buttonList.insert( control, location );
      // The box changed, so the bar is laid out again.
      revalidate();
    }
    if( evt.getPropertyName().equals( "REMOVE" ) )
    {
      Control control = (Control)evt.getNewValue();
      buttonList.remove( control );
      revalidate();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBarProperties( Properties properties )
  {
    // Only the min width key is read, so maxWidth stays at its default. Integer.valueOf throws
    // NumberFormatException for a value that is not a number.
    if( properties.containsKey( PROPERTY_MIN_WIDTH ) )
    {
      minWidth = Integer.valueOf( properties.getProperty( PROPERTY_MIN_WIDTH ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  public JComponent getComponent()
  {
    return this;
  }

}
