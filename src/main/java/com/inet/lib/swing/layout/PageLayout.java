package com.inet.lib.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * <code>PageLayout</code> is similar to a <code>FlowLayout</code>.
 * The major difference is that this LayoutManager simulates pagewrap
 */
public class PageLayout implements LayoutManager {

    /*
     * layout parameters
     */
    private int horizontalGap;
    private int verticalGap;

    /**
     * Bottom of the last laid-out row plus the vertical gap. Only layoutContainer writes it and
     * getPreferredSize reads it, so it stays 0 until the first layout.
     */
    private int totalHeight;

    /**
     * When true, later rows reuse the padding computed from the first row. When false, each row
     * spreads its own free space.
     */
    private boolean equalHorizontalGap = true;

    /**
     * Constructs a new <code>PageLayout</code>.
     *
     * @param hgap
     *            the horizontal gap
     * @param vgap
     *            the vertical gap
     */
    public PageLayout( int hgap, int vgap ) {
        this( hgap, vgap, true );
    }

    /**
     * Constructs a new <code>PageLayout</code>.
     *
     * @param hgap
     *            the horizontal gap
     * @param vgap
     *            the vertical gap
     * @param equalHGap
     *            <code>true</code> when the components must has the same
     *            horizontal gap.
     */
    public PageLayout( int hgap, int vgap, boolean equalHGap ) {
        horizontalGap = hgap;
        verticalGap = vgap;
        equalHorizontalGap = equalHGap;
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
        // NOOP
    }

    /**
     * Removes the specified component from the layout.
     *
     * @param comp
     *            the component
     */
    public void removeLayoutComponent( Component comp ) {
        // NOOP
    }

    /**
     * Returns the minimum size required by the parent <Code>Container</Code>.
     *
     * @param parent
     *            the parent container on which to operate
     * @return the minimum size dimension needed to layout the components
     */
    public Dimension minimumLayoutSize( Container parent ) {
        // Minimum equals preferred, so the minimum is the width of all visible components in one
        // unwrapped row.
        return preferredLayoutSize( parent );
    }

    /**
     * Returns the size necessary to display the visible components in the
     * parent <Code>Container</Code>.
     *
     * @param target
     *            the parent <Code>Container</Code> to be measured
     * @return the size necessary to display the components
     */
    public Dimension preferredLayoutSize( Container target ) {
        Dimension dim;

        // Holding the AWT tree lock keeps the component list stable while it is measured.
        synchronized( target.getTreeLock() ) {
            dim = new Dimension( 0, 0 );
            int componentCount = target.getComponentCount();
            boolean first = true;
            for( int i = 0; i < componentCount; i++ ) {
                Component component = target.getComponent( i );
                if( component.isVisible() ) {
                    Dimension size = component.getPreferredSize();
                    dim.height = Math.max( dim.height, size.height );
                    if( first ) {
                        first = false;
                    } else {
                        dim.width += horizontalGap;
                    }
                    dim.width += size.width;
                }
            }
            Insets inset = target.getInsets();
            // Preferred size assumes one unwrapped row with a horizontal-gap margin on both sides.
            // Example: widths 40 and 60, hgap 5, no insets: 40 + 5 + 60 + 2 * 5 = 115.
            dim.width += inset.left + inset.right + 2 * horizontalGap;
            dim.height += inset.top + inset.bottom + 2 * verticalGap;
        }
        return dim;
    }

    /**
     * Lays out the container.
     *
     * @param target
     *            The container to be laid out
     */
    public void layoutContainer( Container target ) {
        synchronized( target.getTreeLock() ) {
            Insets inset = target.getInsets();
            // Row space left after insets and both outer margins. It can be negative in a very
            // narrow container.
            int maxWidth = target.getWidth() - ( inset.left + inset.right + 2 * horizontalGap );
            int componentCount = target.getComponentCount();
            int rowHeight = 0;
            int rowWidth = 0;
            int pageY = inset.top + verticalGap;
            int rowAllign = 0;
            int start = 0;
            for( int i = 0; i < componentCount; i++ ) {
                Component component = target.getComponent( i );
                if( component.isVisible() ) {
                    Dimension size = component.getPreferredSize();
                    // remove the size modifiers.
                    component.setSize( size.width, size.height );

                    // The rowWidth != 0 check lets a component wider than maxWidth start a row by
                    // itself, so no empty row is ever emitted.
                    if( rowWidth != 0 && rowWidth + size.width + horizontalGap > maxWidth ) {
                        // Padding is computed only while closing the first row and is kept for
                        // every later row. i - 1 counts the gaps before index i.
                        if( start == 0 && i > 1 ) {
                            rowAllign = ( maxWidth - rowWidth ) / ( i - 1 );
                        }
                        // The finished row is laid out before pageY and rowHeight advance, because
                        // it needs their old values.
                        layoutRow( target, inset.left + horizontalGap, pageY, maxWidth - rowWidth, rowHeight, start, i, rowAllign );
                        rowWidth = size.width;
                        pageY += verticalGap + rowHeight;
                        rowHeight = size.height;
                        start = i;
                    } else {
                        if( rowWidth > 0 ) {
                            rowWidth += horizontalGap;
                        }
                        rowWidth += size.width;
                        rowHeight = Math.max( rowHeight, size.height );
                    }
                }
            }
            // The loop never closes the last row. Passing componentCount as end lets layoutRow
            // recognise it as the final row.
            layoutRow( target, inset.left + horizontalGap, pageY, maxWidth - rowWidth, rowHeight, start, componentCount, rowAllign );
            totalHeight = pageY + rowHeight + verticalGap;
        }
    }

    private void layoutRow( Container container, int x, int y, int freeSpace, int rowHeight, int start, int end, int rowAllign ) {
        synchronized( container.getTreeLock() ) {
            if( equalHorizontalGap ) {
                for( int i = start; i < end; i++ ) {
                    Component component = container.getComponent( i );
                    if( component.isVisible() ) {
                        int pad = i == start ? 0 : rowAllign;
                        // y + (rowHeight - height) aligns each component to the bottom of its row.
                        component.setLocation( x + pad, y + ( rowHeight - component.getHeight() ) );
                        x += component.getWidth() + horizontalGap + pad;
                    }
                }
            } else {
                // divide the freeSpace to pad all components
                int componentCount = container.getComponentCount();
                // The final row and a row with one component get no padding, so they stay
                // left-aligned.
                if( componentCount == end || ( end - start == 1 ) ) {
                    rowAllign = 0;
                } else {
                    rowAllign = freeSpace / ( end - start - 1 );
                    // Keep at least 1 pixel while space remains, so small leftovers still get
                    // handed out. Example: freeSpace 5 over 9 gaps gives 0, which is raised to 1.
                    if( freeSpace > 0 && rowAllign == 0 ) {
                        rowAllign = 1;
                    }
                }

                for( int i = start; i < end; i++ ) {
                    Component component = container.getComponent( i );
                    if( component.isVisible() ) {
                        int pad = i == start ? 0 : rowAllign;
                        // The last component of a padded row takes whatever free space is left.
                        if( rowAllign != 0 && i == end - 1 ) {
                            component.setLocation( x + freeSpace, y + ( rowHeight - component.getHeight() ) );
                        } else {
                            component.setLocation( x + pad, y + ( rowHeight - component.getHeight() ) );
                            freeSpace -= pad;
                            // Once the free space is used up, the remaining components get no
                            // padding.
                            if( freeSpace <= 0 ) {
                                rowAllign = 0;
                            }
                        }
                        x += component.getWidth() + horizontalGap + pad;
                    }
                }
            }
        }
    }

    /**
     * get the overall size of all layouted components.
     *
     * @param target
     *            the container which layouts.
     * @return the size of all layouted components.
     */
    public Dimension getPreferredSize( Container target ) {
        // Width is fixed at 100. Height comes from the last layoutContainer call, and target is
        // not used.
        return new Dimension( 100, totalHeight );
    }
}
