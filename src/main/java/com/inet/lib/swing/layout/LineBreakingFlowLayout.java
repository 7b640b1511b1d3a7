package com.inet.lib.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout subclass that fully supports wrapping of components.
 */
public class LineBreakingFlowLayout extends FlowLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>LineBreakingFlowLayout</code> with a centered
     * alignment and a default 5-unit horizontal and vertical gap.
     */
    public LineBreakingFlowLayout() {
        super();
    }

    /**
     * Constructs a new <code>FlowLayout</code> with the specified
     * alignment and a default 5-unit horizontal and vertical gap.
     * The value of the alignment argument must be one of
     * <code>FlowLayout.LEFT</code>, <code>FlowLayout.RIGHT</code>,
     * or <code>FlowLayout.CENTER</code>.
     * @param align the alignment value
     */
    public LineBreakingFlowLayout( int align ) {
        super( align );
    }

    /**
     * Creates a new flow layout manager with the indicated alignment
     * and the indicated horizontal and vertical gaps.
     * <p>
     * The value of the alignment argument must be one of
     * <code>FlowLayout.LEFT</code>, <code>FlowLayout.RIGHT</code>,
     * or <code>FlowLayout.CENTER</code>.
     * @param align the alignment value.
     * @param hgap  the horizontal gap between components.
     * @param vgap  the vertical gap between components.
     */
    public LineBreakingFlowLayout( int align, int hgap, int vgap ) {
        super( align, hgap, vgap );
    }

    /**
     * The width of the narrowest visible component and the height of the tallest, without insets
     * or gaps. With no visible components the size is 0x0.
     */
    @Override
    public Dimension minimumLayoutSize( Container target ) {
        // The tree lock keeps the list of children from changing while they are measured.
        synchronized( target.getTreeLock() ) {
            int width = Integer.MAX_VALUE;
            int height = Integer.MIN_VALUE;
            boolean onlyInvisible = true;
            int nmembers = target.getComponentCount();
            for( int i = 0; i < nmembers; i++ ) {
                Component m = target.getComponent( i );
                if( m.isVisible() ) {
                    onlyInvisible = false;
                    Dimension d = m.getPreferredSize();
                    width = Math.min( width, d.width );
                    height = Math.max( height, d.height );
                }
            }
            if( onlyInvisible ) {
                return new Dimension( 0, 0 );
            }

            Dimension s = new Dimension( width, height );
            return s;
        }
    }

    /**
     * Runs the FlowLayout wrapping at the current width and returns the height that all rows need,
     * so the parent can make the container taller.
     */
    @Override
    public Dimension preferredLayoutSize( Container target ) {
        synchronized( target.getTreeLock() ) {
            int hgap = getHgap();
            int vgap = getVgap();
            int w = target.getWidth();

            // Let this behave like a regular FlowLayout (single row)
            // if the container hasn't been assigned any size yet
            if( w == 0 ) {
                // Integer.MAX_VALUE minus the insets and gaps stays positive, so no row ever
                // wraps.
                w = Integer.MAX_VALUE;
            }

            Insets insets = target.getInsets();
            if( insets == null ) {
                insets = new Insets( 0, 0, 0, 0 );
            }
            int reqdWidth = 0;
            int maxwidth = w - (insets.left + insets.right + hgap * 2);
            int n = target.getComponentCount();
            int x = 0;
            int y = insets.top + vgap;
            int rowh = 0;

            for( int i = 0; i < n; i++ ) {
                Component c = target.getComponent( i );

                if( c.isVisible() ) {
                    Dimension d = c.getPreferredSize();

                    // The first component of a row is always placed, even if it is wider than
                    // maxwidth, so a row is never left empty. The fit check does not count the
                    // hgap added before the component.
                    if( (x == 0) || ((x + d.width) <= maxwidth) ) {
                        if( x > 0 ) {
                            x += hgap;
                        }

                        x += d.width;
                        rowh = Math.max( rowh, d.height );
                    } else {
                        // Wraps: the component starts a new row, and y moves down by the last
                        // row's height plus vgap.
                        x = d.width;
                        y += vgap + rowh;
                        rowh = d.height;
                    }

                    reqdWidth = Math.max( reqdWidth, x );
                }
            }

            // Example: width 200, no insets, gaps of 5, and three 80x20 components. maxwidth is
            // 190. Row one holds 80+5+80=165, and the third component wraps with y=30. The result
            // is 175x55.
            y += rowh + (insets.bottom + vgap);

            Dimension dim = new Dimension( reqdWidth + insets.left + insets.right + hgap * 2, y );
            return dim;
        }
    }
}
