/*
 * Shows a content panel in a scroll pane that has no scroll bars, and scrolls it with up and down
 * arrow buttons and the mouse wheel. The constructor builds the scroll pane, then setupGUI wires
 * the buttons, the wheel handler and a resize listener. On each resize, checkSize shows the arrow
 * buttons only when the bar is shorter than the content's preferred height. setContent swaps the
 * viewport view and moves the shared wheel listener to the new panel. All scrolling goes through
 * the value of the scroll pane's vertical scroll bar.
 */
package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;
import com.inet.lib.swing.InetLookAndFeel;
import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public class SideBar extends JPanel
{
  /**
   * setupGUI only adds the arrow buttons to the layout while this client property is unset on the
   * bar.
   */
  public static final String KEY_NAVI_UP_DOWN_OFF = "KEY_NAVI_UP_DOWN_OFF";

  private final JScrollPane scrollPane;

  private JPanel content;
  private JButton scrollUpButton;

  private JButton scrollDownButton;

  /**
   * One shared listener instance, so setContent can detach it from the old content before
   * attaching it to the new one.
   */
  private MouseWheelHandler wheelHandler = new MouseWheelHandler();

  /**
   * Creates an empty SideBar.
   */
  public SideBar()
  {
    this( new JPanel() );
  }

  /**
   * @param content the panel to show in the side bar
   */
  public SideBar( JPanel content )
  {
    this. content = content;
    // the scroll pane reports no preferred height of its own
    scrollPane = new JScrollPane( this.content, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER )
    {
      @Override
      public Dimension getPreferredSize()
      {
        Dimension preferredSize = super.getPreferredSize();
        // With a preferred height of zero, the centre of the BorderLayout takes only the space
        // left between the buttons. The content is then clipped and scrolled, and the scroll pane
        // does not grow to the content's full height.
        preferredSize.height = 0;
        return preferredSize;
      }
    };
    // Must run after content and scrollPane are assigned, because its listeners and layout use
    // both.
    setupGUI();
  }

  /**
   * Set the new content
   *
   * @param content {@link JPanel} with components
   */
  public void setContent( JPanel content )
  {
    // Detached first so that wheel events over the old panel no longer scroll this bar.
    this.content.removeMouseWheelListener( wheelHandler );
    this.content = content;
    this.content.addMouseWheelListener( wheelHandler );

    scrollPane.setViewportView( content );
  }

  /**
   * Creates the whole GUI.
   */
  protected void setupGUI()
  {
    setLayout( new BorderLayout() );
    scrollUpButton = InetLookAndFeel.createScrollButton( new AbstractAction( null, LibBase.getInstance()
                                                                                          .getIcon( "navi_up.gif" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        // Each click moves the view up 25 pixels. The scroll bar's model keeps the value within
        // its range, so clicks at the top have no effect.
        scrollPane.getVerticalScrollBar()
                  .setValue( scrollPane.getVerticalScrollBar().getValue() - 25 );
      }
    } );
    scrollDownButton = InetLookAndFeel.createScrollButton( new AbstractAction( null, LibBase.getInstance()
                                                                                            .getIcon( "navi_down.gif" ) )
    {
      public void actionPerformed( ActionEvent e )
      {
        // Each click moves the view down 25 pixels, limited at the bottom by the scroll bar's
        // range.
        scrollPane.getVerticalScrollBar()
                  .setValue( scrollPane.getVerticalScrollBar().getValue() + 25 );
      }
    } );
    // Wheel events are taken from the content panel, which fills the viewport.
    content.addMouseWheelListener( wheelHandler );

    setBorder( LaF.getBorder( 8 ) );

    // Besides the 25-pixel click steps, hovering over a button repeats 5-pixel steps through a
    // timer.
    scrollDownButton.addMouseListener( new ScrollRepeater( 5 ) );
    scrollUpButton.addMouseListener( new ScrollRepeater( -5 ) );

    addComponentListener( new ComponentAdapter()
    {
      public void componentResized( ComponentEvent e )
      {
        // Button visibility is recomputed on every resize of the bar.
        checkSize();
      }
    } );

    content.setBorder( null );
    scrollPane.setBorder( null );

    if( getClientProperty( KEY_NAVI_UP_DOWN_OFF ) == null )
    {
      add( scrollUpButton, BorderLayout.NORTH );
      add( scrollDownButton, BorderLayout.SOUTH );
    }

    add( scrollPane, BorderLayout.CENTER );
  }

  /**
   * Controls the display of the navigation buttons, when for changed component sizes.
   */
  protected void checkSize()
  {
    double height = getSize().getHeight();
    // Validating first lays out the content, so its preferred size reflects its current children.
    // For example, a bar 400 high with content preferring 520 shows both buttons, and at 600 high
    // it hides them.
    content.validate();
    boolean fits = height >= content.getPreferredSize().getHeight();

    scrollUpButton.setVisible( !fits );
    scrollDownButton.setVisible( !fits );
  }

  private final class MouseWheelHandler implements MouseWheelListener
  {
    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseWheelMoved( MouseWheelEvent evt )
    {
      // Only unit scrolls are handled; block-scroll wheel events leave the view unchanged.
      if( evt.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL )
      {
        // getUnitsToScroll is the wheel rotation times the platform's scroll amount, so a value of
        // -3 moves the view up three block increments.
        int wheelAmount = evt.getUnitsToScroll()
                              * scrollPane.getVerticalScrollBar().getBlockIncrement();
        scrollPane.getVerticalScrollBar().setValue( scrollPane.getVerticalScrollBar().getValue()
                                                    + wheelAmount );
      }
    }
  }

  /**
   * The Class ScrollRepeater.
   */
  private final class ScrollRepeater extends MouseAdapter implements ActionListener
  {
    /**
     * All scrolling is controlled by a timer.
     */
    private Timer repeatTimer = null;

    /**
     * Positive for down-scrolling buttons, negative for up-scrolling buttons.
     */
    private int step;

    /**
     * Instantiates a new scroll repeater.
     *
     * @param step positive for down-scrolling buttons, negative for up-scrolling buttons
     */
    public ScrollRepeater( int step )
    {
      this.step = step;
    }

    /**
     * {@inheritDoc}
     */
    public void mouseEntered( MouseEvent e )
    {
      // Scrolling starts as soon as the pointer enters the button, with no press needed. The null
      // check stops a second timer from starting if enter events repeat.
      if( repeatTimer == null )
      {
        // repeat the event every 100 milliseconds
        repeatTimer = new Timer( 100, this );
        repeatTimer.start();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void mouseExited( MouseEvent e )
    {
      // kill the timer when the mouse leaves the button
      if( repeatTimer != null )
      {
        repeatTimer.stop();
        // Clearing the field lets the next mouseEntered start a fresh timer.
        repeatTimer = null;
      }
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
      // Each tick moves the view by step, so hovering for one second on the down button scrolls
      // about 50 pixels.
      scrollPane.getVerticalScrollBar().setValue( scrollPane.getVerticalScrollBar().getValue()
                                                  + step );
    }
  }

}
