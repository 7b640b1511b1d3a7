/*
 * Displays the latest Message received as a STATUS property change and picks the icon by the
 * message type. When the message names a control, the label keeps the message and shows a hand
 * cursor. A click then fires SELECTED with that control, followed by one property change per
 * message entry, so that listeners can move to the control. A message without a control clears the
 * stored message and the hand cursor.
 */
package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Status bar for the ControlList. It handles raised STATUS property and display Message
 * in the label. The shown icon depends on the message type.
 *
 */
public class StatusBar extends JLabel implements ControlBar
{

  private static final String KEY_SELECT_CONTROL = "SELECT_CONTROL";

  /**
   * A blank 16x16 icon keeps the text at the same position when no type icon applies.
   */
  private static final Icon emptyIcon = new Icon()
  {

    @Override
    public int getIconHeight()
    {
      return 16;
    }

    @Override
    public int getIconWidth()
    {
      return 16;
    }

    @Override
    public void paintIcon( Component c, Graphics g, int x, int y )
    {
    }
  };

  private static final Icon warningIcon = LibBase.getInstance().getIcon( "warning_14.png" );

  private static final Icon errorIcon = LibBase.getInstance().getIcon( "error_14.png" );

  private static final Icon infoIcon = LibBase.getInstance().getIcon( "info_14.png" );

  /**
   * Create a new StatusBar
   */
  public StatusBar()
  {
    // A single space rather than empty text keeps the label at text height before any message
    // arrives.
    super( " ", emptyIcon, SwingConstants.LEFT );
    setName( "com.inet.lib.statusbar" );
    addMouseListener( new MouseAdapter()
    {

      @Override
      public void mouseClicked( MouseEvent e )
      {
        Message msg = (Message)getClientProperty( KEY_SELECT_CONTROL );
        if( msg != null )
        {
          StatusBar.this.firePropertyChange( "SELECTED", null, msg.getControl() );
          // Each message entry is re-fired with its key as the property name and its value as the
          // new value.
          for( Map.Entry entry : msg.entrySet() )
          {
            StatusBar.this.firePropertyChange( (String)entry.getKey(), null, entry.getValue() );
          }
        }
      }
    } );
    setBorder( new EmptyBorder( 0, 5, 0, 0 ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    // The bar is never shorter than 18 pixels, whatever the font and icon.
    return new Dimension( d.width, Math.max( 18, d.height ) );
  }

  /**
   * {@inheritDoc}
   */
  public void propertyChange( PropertyChangeEvent evt )
  {
    if( evt.getPropertyName().equals( "STATUS" ) )
    {
      Message msg = (Message)evt.getNewValue();
      if( msg.getControl() != null )
      {
        // The message is kept until the next STATUS event so that a later click can still reach
        // its control.
        putClientProperty( KEY_SELECT_CONTROL, msg );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
      }
      else
      {
        putClientProperty( KEY_SELECT_CONTROL, null );
        setCursor( Cursor.getDefaultCursor() );
      }
      setText( msg.getMessage() );
      // Type 2 shows the warning icon, 1 the error icon, 0 the info icon, and any other type the
      // blank icon.
      if( msg.getType() == 2 )
      {
        setIcon( warningIcon );
      }
      else if( msg.getType() == 1 )
      {
        setIcon( errorIcon );
      }
      else if( msg.getType() == 0 )
      {
        setIcon( infoIcon );
      }
      else
      {
        setIcon( emptyIcon);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBarProperties( Properties properties )
  {
  }

}
