/*
 * Searches an area of fixed size for a spot where a rectangle, padded by a spacing on each side,
 * overlaps none of the given occupied frames. find pads the request, then findFreeRectangle starts
 * from the whole area. For each frame, it replaces every free rectangle the frame touches with up
 * to four pieces (left, right, top, bottom), keeping only pieces large enough. The first remaining
 * piece, offset by the spacing, is the result; null means no spot was found.
 */
package com.inet.lib.swing.layout;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a free rectangle in 2D environment.
 */
public class NonOverlappingPositioner {

    private Dimension size;
    private int spacing;

    public NonOverlappingPositioner( int width, int height ) {
        this( width, height, 5 );
    }

    public NonOverlappingPositioner( int width, int height, int diff ) {
        size = new Dimension( width, height );
        spacing = diff;
    }

    public void setSize( int width, int height ) {
        size.width = width;
        size.height = height;
    }

    /**
     * Adds 2*spacing to each side of the caller's Dimension object. The padded size must be
     * strictly smaller than the area; for example, area 100x100, spacing 5 and required 90x10
     * become 100x20 and return null.
     */
    public Point find( Rectangle[] frames, Dimension required ) {
        required.width += 2 * spacing;
        required.height += 2 * spacing;
        if( required.width >= size.width || required.height >= size.height ) {
            return null;
        }
        if( frames.length == 0 ) {
            // With no frames, the top-left corner offset by the spacing is free.
            return new Point( spacing, spacing );
        } else {
            Rectangle free = findFreeRectangle( frames, required );
            if( free != null ) {
                return new Point( free.x + spacing, free.y + spacing );
            } else {
                return null;
            }
        }
    }

    /**
     * Free pieces may overlap one another, and each spans its parent's full extent along one axis.
     * The loop stops early once no piece fits.
     */
    private Rectangle findFreeRectangle( Rectangle[] frames, Dimension required ) {
        List list = new ArrayList();
        list.add( new Rectangle( 0, 0, size.width, size.height ) );
        for( int i = 0; i < frames.length && !list.isEmpty(); i++ ) {
            splitFreeSpace( list, frames[i], required );
        }
        if( list.isEmpty() ) {
            return null;
        }
        return (Rectangle)list.get( 0 );
    }

    /**
     * Iterates from the end, removing each entry and appending survivors or new pieces at the end,
     * so entries added during this pass are not revisited.
     */
    private void splitFreeSpace( List list, Rectangle frame, Dimension required ) {
        for( int i = list.size() - 1; i >= 0; i-- ) {
            Rectangle rect = (Rectangle)list.remove( i );
            if( !rect.intersects( frame ) ) {
                list.add( rect );
                continue;
            }
            Rectangle isect = rect.intersection( frame );
            // Example: rect 0,0 100x100 and frame 30,40 20x10 give left 0,0 30x100, right 50,0
            // 50x100, top 0,0 100x40 and bottom 0,50 100x50.
            Rectangle r_left = new Rectangle( rect.x, rect.y, isect.x - rect.x, rect.height );
            Rectangle r_right = new Rectangle( isect.x + isect.width, rect.y, rect.x + rect.width - isect.x
                    - isect.width, rect.height );
            Rectangle r_top = new Rectangle( rect.x, rect.y, rect.width, isect.y - rect.y );
            Rectangle r_bottom = new Rectangle( rect.x, isect.y + isect.height, rect.width, rect.y + rect.height
                    - isect.y - isect.height );
            if( fits( r_left, required ) ) {
                list.add( r_left );
            }
            if( fits( r_right, required ) ) {
                list.add( r_right );
            }
            if( fits( r_top, required ) ) {
                list.add( r_top );
            }
            if( fits( r_bottom, required ) ) {
                list.add( r_bottom );
            }
        }
    }

    /**
     * Inclusive, so a piece exactly the padded size is kept.
     */
    private boolean fits( Rectangle rect, Dimension required ) {
        return rect.width >= required.width && rect.height >= required.height;
    }

}
