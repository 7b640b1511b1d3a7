package com.inet.lib.search;

import com.inet.lib.swing.InetLookAndFeel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Glass pane that marks the area of a found component with a frame.
 */
public class HighlighPane extends JComponent {

    /** The component whose area is marked. */
    private JComponent area;

    /** The viewport that limits the visible part of the area, or null. */
    private JViewport clip;

    /**
     * Creates a new transparent pane.
     */
    public HighlighPane() {
        // Not opaque, so the components under this glass pane stay visible wherever no frame is
        // painted.
        setOpaque( false );
    }

    /**
     * Sets the viewport that the component lies in; only the part of the area visible in it is marked.
     * 
     * @param view the viewport, or null
     */
    public void setClipComponent( JViewport view ) {
        this.clip = view;
        repaint();
    }

    /**
     * Sets the component whose area is marked. Its bounds are taken from {@code getBounds()} relative to
     * {@code getParent()}, so that a stand-in component can name an area within its parent, like a cell of a table.
     * 
     * @param component the component
     */
    public void setHightlightArea( JComponent component ) {
        this.area = component;
        repaint();
    }

    /**
     * Returns the marked area in the coordinates of this pane.
     * 
     * @return the area, or null if no component is set
     */
    Rectangle getHighlightBounds() {
        if( area == null || area.getParent() == null ) {
            return null;
        }
        Rectangle rect = SwingUtilities.convertRectangle( area.getParent(), area.getBounds(), this );
        if( clip != null && clip.getParent() != null ) {
            // Cut to the viewport so that a part scrolled out of view is not marked; if they do
            // not overlap, the result is empty and nothing is painted.
            rect = rect.intersection( SwingUtilities.convertRectangle( clip.getParent(), clip.getBounds(), this ) );
        }
        return rect;
    }

    /**
     * Paints the frame around the area.
     * 
     * @param g the graphics
     */
    @Override
    protected void paintComponent( Graphics g ) {
        Rectangle rect = getHighlightBounds();
        if( rect == null || rect.isEmpty() ) {
            return;
        }
        // A copy keeps the color and stroke changes out of the graphics passed in; it is disposed
        // at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        Color color = InetLookAndFeel.ILNF_BUTTON_PRESSED_COLOR;
        // Alpha 60 of 255 gives a light fill that leaves the content readable.
        g2.setColor( new Color( color.getRed(), color.getGreen(), color.getBlue(), 60 ) );
        g2.fill( rect );
        g2.setColor( color );
        g2.setStroke( new BasicStroke( 2 ) );
        // Inset by one pixel so the 2 pixel stroke, centred on the outline, stays inside the area;
        // a 100x20 area gets a 98x18 frame at offset 1.
        g2.drawRect( rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2 );
        g2.dispose();
    }
}
