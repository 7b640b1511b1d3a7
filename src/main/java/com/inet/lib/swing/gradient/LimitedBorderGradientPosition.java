package com.inet.lib.swing.gradient;

import com.inet.lib.swing.LaF;

import java.awt.geom.Point2D;

/**
 * Places a color gradient from one border of a component towards another border, over at most a given length.
 * Beyond that length the end color fills the rest.
 */
public class LimitedBorderGradientPosition {

    private final int startBorder;

    private final int endBorder;

    private final int limit;

    /**
     * Creates the position.
     * @param startBorder the border where the gradient starts: {@link LaF#BORDER_TOP}, {@link LaF#BORDER_BOTTOM},
     *            {@link LaF#BORDER_LEFT} or {@link LaF#BORDER_RIGHT}
     * @param endBorder the border towards which the gradient runs, one of the same constants
     * @param limit the maximum length of the gradient in pixels
     */
    public LimitedBorderGradientPosition( int startBorder, int endBorder, int limit ) {
        this.startBorder = startBorder;
        this.endBorder = endBorder;
        this.limit = limit;
    }

    /**
     * Returns the start point of the gradient in a component of the given size.
     * @param width the width of the component
     * @param height the height of the component
     * @return the start point, the middle of the start border
     */
    public Point2D getStart( int width, int height ) {
        return borderPoint( startBorder, width, height );
    }

    /**
     * Returns the end point of the gradient in a component of the given size.
     * @param width the width of the component
     * @param height the height of the component
     * @return the end point, the middle of the end border or the point at the limited length on the way to it
     */
    public Point2D getEnd( int width, int height ) {
        // Example: a 400x100 component, running left to right with limit 100. The start is (0,50)
        // and the border point is (400,50), so the distance is 400. f is 0.25 and the end becomes
        // (100,50).
        Point2D start = getStart( width, height );
        Point2D end = borderPoint( endBorder, width, height );
        double distance = start.distance( end );
        // Also covers a start and end at the same point (distance 0), which would otherwise divide
        // by zero.
        if( distance <= limit ) {
            return end;
        }
        double f = limit / distance;
        return new Point2D.Double( start.getX() + (end.getX() - start.getX()) * f, start.getY() + (end.getY() - start.getY()) * f );
    }

    /**
     * Returns the middle of a border.
     * @param border the border constant
     * @param width the width of the component
     * @param height the height of the component
     * @return the point
     */
    private static Point2D borderPoint( int border, int width, int height ) {
        // An unknown constant throws IllegalArgumentException. The constructor does not check its
        // arguments, so a bad value only fails at the first getStart or getEnd.
        switch( border ) {
            case LaF.BORDER_TOP:
                return new Point2D.Double( width / 2.0, 0 );
            case LaF.BORDER_BOTTOM:
                return new Point2D.Double( width / 2.0, height );
            case LaF.BORDER_LEFT:
                return new Point2D.Double( 0, height / 2.0 );
            case LaF.BORDER_RIGHT:
                return new Point2D.Double( width, height / 2.0 );
            default:
                throw new IllegalArgumentException( "Unknown border: " + border );
        }
    }
}
