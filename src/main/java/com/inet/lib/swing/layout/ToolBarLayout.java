/*
 * Arranges components left to right, sized by their minimum sizes, and wraps them into a new row
 * when the parent's inner width runs out. The layout keeps its own list of components and a
 * parallel list of Rectangles. minimumLayoutSize works out each visible component's row-relative
 * position into those Rectangles and caches the resulting size per parent width. layoutContainer
 * does not compute x or y itself: it reuses the stored Rectangles, shifts them by the parent
 * insets and centers each component vertically in its row, so a size query must run before layout
 * for positions to be current. Adding, removing or invalidating clears the cache, and minimum,
 * preferred and maximum size are the same value.
 */
package com.inet.lib.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * <code>ToolBarLayout</code> is similar to a <code>FlowLayout</code>.
 */
public class ToolBarLayout implements LayoutManager2 {
    /**
     * Components in insertion order; index i here matches index i in bounds, so both lists must
     * always change together.
     */
    private ArrayList components = new ArrayList();
    private ArrayList bounds = new ArrayList();
    /**
     * Parent width for which cachedSize is valid; -1 forces recomputation on the next size query.
     */
    private int cachedWidth = -1;
    private Dimension cachedSize;

    public ToolBarLayout() {
    }

    /**
     * Adds the specified component with the specified name to the layout.
     * 
     * @param name
     *            the name of the component (ignored)
     * @param comp
     *            the component
     */
    public void addLayoutComponent( String name, Component comp ) {
        synchronized( comp.getTreeLock() ) {
            components.add( comp );
            // Stores a Rectangle for the component, which minimumLayoutSize later overwrites with
            // its row-relative position.
            bounds.add( comp.getBounds() );
            cachedWidth = -1;
        }
    }

    /**
     * Removes the specified component from the layout.
     * 
     * @param comp
     *            the component
     */
    public void removeLayoutComponent( Component comp ) {
        synchronized( comp.getTreeLock() ) {
            // The index is looked up before removal so that the matching Rectangle is dropped from
            // bounds; comp must have been added, since an index of -1 makes bounds.remove fail.
            int index = components.indexOf( comp );
            bounds.remove( index );
            components.remove( comp );
            cachedWidth = -1;
        }
    }

    /**
     * Returns the minimum size required by the parent <Code>Container</Code>.
     * 
     * @param parent
     *            the parent container on which to operate
     * @return the minimum size dimension needed to layout the components
     */
    public Dimension minimumLayoutSize( Container parent ) {
        synchronized( parent.getTreeLock() ) {
            int width = parent.getWidth();
            // On a cache hit the stored Rectangles keep the values computed for this width, and a
            // copy is returned so callers cannot alter cachedSize.
            if( cachedWidth == width ) {
                return new Dimension( cachedSize );
            }
            Insets insets = parent.getInsets();
            int maxWidth = width - ( insets.left + insets.right );

            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for( int i = 0; i < components.size(); i++ ) {
                Component component = (Component)components.get( i );
                if( component.isVisible() ) {
                    Rectangle bounds = (Rectangle)this.bounds.get( i );

                    int width2 = component.getMinimumSize().width;
                    int height2 = component.getMinimumSize().height;

                    // A separator whose minimum width is 1 is widened to 2 and takes the height of
                    // the row so far.
                    if( component instanceof JToolBar.Separator && width2 == 1 ) {
                        //make the separation of buttons.
                        width2 = 2;
                        height2 = rowHeight;
                    }

                    // Wraps when the component would pass the inner width: with maxWidth 100 and
                    // three components 40 wide and 20 high, the first two get x 0 and 40, the
                    // third starts a new row at y 20, and the height becomes 40 plus insets.
                    if( x + width2 > maxWidth ) {
                        y += rowHeight;
                        bounds.x = 0;
                        bounds.y = y;
                        rowHeight = height2;
                        x = width2;
                    } else {
                        bounds.x = x;
                        bounds.y = y;
                        x += width2;
                        if( height2 > rowHeight ) {
                            rowHeight = height2;
                        }
                    }
                    bounds.width = width2;
                    bounds.height = height2;
                }
            }
            int height = y + rowHeight;
            // The reported width is just the parent's current width, so only the height reflects
            // the wrapping.
            width = maxWidth + insets.left + insets.right;
            cachedWidth = width;
            height += insets.top + insets.bottom;
            cachedSize = new Dimension( width, height );
            return new Dimension( cachedSize );
        }
    }

    /**
     * Lays out the container.
     * 
     * @param target
     *            The container to be laid out
     */
    public void layoutContainer( Container target ) {
        synchronized( target.getTreeLock() ) {
            int wholeWidth = target.getWidth();
            Insets insets = target.getInsets();
            int rowWidth = wholeWidth - ( insets.left + insets.right );

            // Row height per component; -1 marks a component whose row has not been closed yet.
            int[] heights = new int[components.size()];
            for( int i = 0; i < heights.length; i++ ) {
                heights[i] = -1;
            }

            int totalHeight = -1;
            int currentWidth = 0;
            for( int i = 0; i < components.size(); i++ ) {
                Component component = (Component)components.get( i );
                int width = component.getMinimumSize().width;
                int height = component.getMinimumSize().height;
                if( totalHeight == -1 ) {
                    totalHeight = height;
                } else if( height > totalHeight ) {
                    totalHeight = height;
                }
                // When the row is full, the loop walks back from i - 1 and stops at the first slot
                // already set, so only the row just ended receives the running totalHeight.
                if( currentWidth + width > rowWidth ) {
                    //fill all to here.
                    for( int x = i - 1; x >= 0; x-- ) {
                        if( heights[x] != -1 ) {
                            break;
                        }
                        heights[x] = totalHeight;
                    }

                    //new row
                    currentWidth = width;
                    totalHeight = height;
                } else {
                    currentWidth += width;
                }
            }

            //fill rest
            for( int x = components.size() - 1; x >= 0; x-- ) {
                // The last row is never closed inside the main loop, so its components are filled
                // here the same way.
                if( heights[x] != -1 ) {
                    break;
                }
                heights[x] = totalHeight;
            }

            //layout
            for( int i = 0; i < components.size(); i++ ) {
                Component component = (Component)components.get( i );
                // A copy is used so the stored row-relative Rectangle is not shifted by the insets
                // again on the next layout.
                Rectangle bounds = new Rectangle( (Rectangle)this.bounds.get( i ) );
                ( (JComponent)component ).getInsets();
                bounds.x += insets.left;
                bounds.y += insets.top;
                // Centers the component in its row: a row height of 30 and a component 20 high
                // give an offset of 5.
                int yDiffrence = ( ( heights[i] - bounds.height ) / 2 );
                bounds.y += yDiffrence;
                component.setBounds( bounds );
            }
        }
    }

    /**
     * @see java.awt.LayoutManager2#getLayoutAlignmentX(java.awt.Container)
     */
    public float getLayoutAlignmentX( Container target ) {
        return 0;
    }

    /**
     * @see java.awt.LayoutManager2#getLayoutAlignmentY(java.awt.Container)
     */
    public float getLayoutAlignmentY( Container target ) {
        return 0.5f;
    }

    /**
     * @see java.awt.LayoutManager2#invalidateLayout(java.awt.Container)
     */
    public void invalidateLayout( Container target ) {
        // Clearing the width makes the next minimumLayoutSize recompute the stored Rectangles.
        cachedWidth = -1;
    }

    /**
     * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
     */
    public Dimension maximumLayoutSize( Container target ) {
        return minimumLayoutSize( target );
    }

    /**
     * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
     */
    public void addLayoutComponent( Component comp, Object constraints ) {
        // Same bookkeeping as the name-based variant; the constraints are ignored.
        synchronized( comp.getTreeLock() ) {
            components.add( comp );
            bounds.add( comp.getBounds() );
            cachedWidth = -1;
        }
    }

    /**
     * @see java.awt.LayoutManager2#preferredLayoutSize(java.awt.Container)
     */
    public Dimension preferredLayoutSize( Container target ) {
        return minimumLayoutSize( target );
    }

}
