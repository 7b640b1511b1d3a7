package com.inet.lib.swing.gradient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

/**
 * A panel whose background is a gradient between two colors.
 */
public class ColorGradientPanel extends JPanel {

    private final Color startColor;

    private final Color endColor;

    private final LimitedBorderGradientPosition position;

    /**
     * Creates the panel.
     * @param startColor the color at the start of the gradient
     * @param endColor the color at the end of the gradient
     * @param position where the gradient lies in the panel
     */
    public ColorGradientPanel( Color startColor, Color endColor, LimitedBorderGradientPosition position ) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.position = position;
    }

    /**
     * Paints the gradient as background.
     * @param g the graphics
     */
    @Override
    protected void paintComponent( Graphics g ) {
        // Paints on a copy of the graphics, so the gradient paint does not carry over into the
        // painting of borders and children. The copy is disposed even if the position throws.
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            Point2D start = position.getStart( getWidth(), getHeight() );
            Point2D end = position.getEnd( getWidth(), getHeight() );
            // The two-point GradientPaint is acyclic. Past the end point the end color fills the
            // rest, and this is what lets the position limit the length of the gradient.
            g2.setPaint( new GradientPaint( start, startColor, end, endColor ) );
            g2.fillRect( 0, 0, getWidth(), getHeight() );
        } finally {
            g2.dispose();
        }
    }
}
