package com.inet.lib.util;

import com.inet.lib.core.LibBase;
import com.inet.lib.core.OS;
import com.inet.lib.log.LogMessage;
import com.inet.lib.swing.InetLookAndFeel;
import com.inet.lib.swing.api.InputConstraint;
import com.inet.lib.swing.layout.NonStretchingGridLayout;
import com.inet.lib.swing.widgets.DoubleInputField;
import com.inet.lib.swing.widgets.IntegerInputField;
import com.inet.lib.swing.widgets.ValidatingInputField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;

/**
 * Different util functions for swing stuff
 */
public class SwingFunctions {

    /**
     * These are shared scratch arrays for the fixed-arity mutex overloads. They are reused on
     * every call, so those overloads must not run concurrently.
     */
    private final static AbstractButton[] twoButtons = new AbstractButton[2];

    private final static AbstractButton[] threeButtons = new AbstractButton[3];

    private final static AbstractButton[] fourButtons = new AbstractButton[4];

    /**
     * These arrays are shared by createHorizontalEquallyGroup and createVerticalEquallyGroup, so
     * calls must not overlap.
     */
    private final static JComponent[] twoComponents = new JComponent[2];

    private final static JComponent[] threeComponents = new JComponent[3];

    /**
     * This is the pool of the temporary attribute sets; see newTemporarySet and freeTemporarySet.
     */
    private final static Vector freeTemporarySets = new Vector();

    private final static Vector activeTemporarySets = new Vector();

    /**
     * These are the operators of RelationConstraint.
     */
    private final static int ICOP_LOWER = 0;

    private final static int ICOP_LOWEREQUAL = 1;

    private final static int ICOP_EQUAL = 2;

    private final static int ICOP_GREATER = 3;

    private final static int ICOP_GREATEREQUAL = 4;

    /**
     * Position for top border
     */
    public final static int BORDER_TOP = 0;

    /**
     * Position for bottom border
     */
    public final static int BORDER_BOTTOM = 1;

    /**
     * Position for left border
     */
    public final static int BORDER_LEFT = 2;

    /**
     * Position for right border
     */
    public final static int BORDER_RIGHT = 3;

    /**
     * Border style for windows 3D border with normal shaded back sides
     */
    public final static int BS_WINDOWS = 0;

    /**
     * Border style for windows less 3D border with focus shaded back sides
     */
    public final static int BS_LINUX = 1;

    /**
     * Border style for windows less 3D border (gray)
     */
    public final static int BS_MACOS = 2;

    private SwingFunctions() {
    }

    /**
     * Calculates the total span of a Container
     *
     * @param parent Container to calculate
     * @return Rectangle for the total span
     */
    public final static Rectangle calculateSpan( Container parent ) {
        int minx = parent.getWidth();
        int miny = parent.getHeight();
        int maxx = 0;
        int maxy = 0;
        for( int i = 0; i < parent.getComponentCount(); i++ ) {
            // With no components the result is (width, height, -width, -height). One component at
            // (5, 5, 10, 10) in a 100x100 parent gives (5, 5, 10, 10).
            Rectangle span = parent.getComponent( i ).getBounds();
            minx = Math.min( minx, span.x );
            miny = Math.min( miny, span.y );
            maxx = Math.max( maxx, span.x + span.width );
            maxy = Math.max( maxy, span.y + span.height );
        }
        return new Rectangle( minx, miny, maxx - minx, maxy - miny );
    }

    /**
     * Sort the given buttons according to their order.
     *
     * @param buttons the buttons to sort (in order)
     */
    public static final void sortButtons( JButton... buttons ) {
        // Arrays.sort on objects is stable, so buttons that compare equal keep their given order.
        // The array is sorted in place.
        Arrays.sort( buttons, new ButtonOrderComparator() );
    }

    /**
     * Create a new Border for rollover JButtons
     *
     * @return Border for rollover JButtons
     */
    public final static Border createRolloverBorder() {
        UIDefaults def = UIManager.getLookAndFeelDefaults();
        // The colors are read from the look and feel active at call time and do not follow a later
        // change.
        return new CompoundBorder( new BasicBorders.RolloverButtonBorder( def.getColor( "controlShadow" ), def.getColor( "controlDkShadow" ), def.getColor( "controlHighlight" ),
                def.getColor( "controlLtHighlight" ) ), new EmptyBorder( 1, 1, 1, 1 ) );
    }

    /**
     * Create an empty Border who forces a row/column size off 10 pixel.
     *
     * @return Border for the SwingConstants
     */
    public final static Border createEmptyBorder() {
        // This is 10 pixels on every side.
        return BorderFactory.createEmptyBorder( 10, 10, 10, 10 );
    }

    /**
     * Create a thin border for one side in the ILNF borders
     *
     * @param side line side BORDER_TOP=top, BORDER_BOTTOM=bottom, BORDER_LEFT=left, BORDER_RIGHT=right
     * @return thin border for the given side
     */
    public final static Border createSideBorder( int side ) {
        return createSideBorder( side, null );
    }

    /**
     * Create a thin border for one side in the ILNF borders
     *
     * @param side line side BORDER_TOP=top, BORDER_BOTTOM=bottom, BORDER_LEFT=left, BORDER_RIGHT=right
     * @param ins  Insets around the border
     * @return thin border for the given side
     */
    public static Border createSideBorder( int side, Insets ins ) {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        switch( side ) {
            case BORDER_TOP:
                top++;
                break;
            case BORDER_BOTTOM:
                bottom++;
                break;
            case BORDER_LEFT:
                left++;
                break;
            case BORDER_RIGHT:
                right++;
                break;
        }

        Color first = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.darker();
        Color second = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.brighter();
        CompoundBorder res = null;
        // Top and left put the darker line outside and the brighter one inside; bottom and right
        // do the reverse. Only the given side is one pixel thick, and an unknown side gives no
        // line.
        if( side == BORDER_TOP || side == BORDER_LEFT ) {
            res = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( top, left, bottom, right, first ),
                                                      BorderFactory.createMatteBorder( top, left, bottom, right, second ) );
        } else {
            res = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( top, left, bottom, right, second ),
                                                      BorderFactory.createMatteBorder( top, left, bottom, right, first ) );
        }
        if( ins != null ) {
            // The insets are added inside the line.
            res = BorderFactory.createCompoundBorder( res, BorderFactory.createEmptyBorder( ins.top, ins.left, ins.bottom, ins.right ) );
        }
        return res;
    }

    /**
     * Creates a BorderLayout with 10 pixel horizontal and vertical distance
     *
     * @return BorderLayout with 10 pixel distance
     */
    public final static BorderLayout createBorderLayout() {
        return new BorderLayout( 10, 10 );
    }

    /**
     * Creates a GridLayout with 10 pixel horizontal and vertical distance
     *
     * @return GridLayout with 10 pixel distance
     */
    public final static GridLayout createGridLayout( int rows, int cols ) {
        return new GridLayout( rows, cols, 10, 10 );
    }

    /**
     * Create a mutual depence between two AbstractButtons. So only one of
     * them can be selected and unselected.
     * This should only be used with Buttons that supports the SELECTED_ICON
     * and SELECTED_TEXT
     *
     * @param first  First Button
     * @param second Second Button
     */
    public final static void mutex( AbstractButton first, AbstractButton second ) {
        twoButtons[0] = first;
        twoButtons[1] = second;
        mutex( twoButtons );
        // Clearing the scratch array keeps it from holding the buttons after the call.
        twoButtons[0] = null;
        twoButtons[1] = null;
    }

    /**
     * Create a mutual depence between three AbstractButtons. So only one of
     * them can be selected and unselected.
     * This should only be used with Buttons that supports the SELECTED_ICON
     * and SELECTED_TEXT
     *
     * @param first  First Button
     * @param second Second Button
     * @param third  Third Button
     */
    public final static void mutex( AbstractButton first, AbstractButton second, AbstractButton third ) {
        threeButtons[0] = first;
        threeButtons[1] = second;
        threeButtons[2] = third;
        mutex( threeButtons );
        threeButtons[0] = null;
        threeButtons[1] = null;
        threeButtons[2] = null;
    }

    /**
     * Create a mutual depence between four AbstractButtons. So only one of
     * them can be selected and unselected.
     * This should only be used with Buttons that supports the SELECTED_ICON
     * and SELECTED_TEXT
     *
     * @param first  First Button
     * @param second Second Button
     * @param third  Third Button
     * @param fourth Fourth Button
     */
    public final static void mutex( AbstractButton first, AbstractButton second, AbstractButton third, AbstractButton fourth ) {
        fourButtons[0] = first;
        fourButtons[1] = second;
        fourButtons[2] = third;
        fourButtons[3] = fourth;
        mutex( fourButtons );
        fourButtons[0] = null;
        fourButtons[1] = null;
        fourButtons[2] = null;
        fourButtons[3] = null;
    }

    /**
     * Create a mutual depence between Buttons of the SwingArray. So only one of
     * them can be selected and unselected.
     * This should only be used with Buttons that supports the SELECTED_ICON
     * and SELECTED_TEXT
     * Note: This should only be used for JToggleButtons, JRadioButtons and
     * JRadioButtonMenuItem
     *
     * @param buttons AbstractButton Array
     */
    public final static void mutex( AbstractButton[] buttons ) {
        ButtonGroup group = new ButtonGroup();
        for( int i = 0; i < buttons.length; i++ ) {
            // ButtonGroup.add registers the group with each button's model, so the group stays in
            // effect although it is not stored here. Only one button of the group can be selected
            // at a time.
            group.add( buttons[i] );
        }
    }

    /**
     * Sets a fixed size for a JComponent, so the ComponentsSize methods does
     * not calculate an other size.
     *
     * @param comp       Component to set
     * @param width int Width of the Component
     * @param height int Height of the Component
     */
    public final static void setFixedSize( JComponent comp, int width, int height ) {
        // All three sizes are set so that layouts honouring minimum and maximum sizes cannot
        // resize the component.
        comp.setMaximumSize( new Dimension( width, height ) );
        comp.setMinimumSize( new Dimension( width, height ) );
        comp.setPreferredSize( new Dimension( width, height ) );
    }

    /**
     * Sets a minimum size for a JComponent, so the ComponentsSize methods does
     * calculate a bigger size.
     *
     * @param comp       Component to set
     * @param width int Width of the Component
     * @param height int Height of the Component
     */
    public final static void setMinimumSize( JComponent comp, int width, int height ) {
        // The maximum size is left unchanged.
        comp.setMinimumSize( new Dimension( width, height ) );
        comp.setPreferredSize( new Dimension( width, height ) );
    }

    /**
     * Aligns the first <code>rows</code> * <code>cols</code>
     * components of <code>parent</code> in
     * a grid. Each component is as big as the maximum
     * preferred width and height of the components.
     * The parent is made just big enough to fit them all.
     *
     * @param parent The parent container
     * @param rows   Number of rows
     * @param cols   Number of columns
     * @param xPad   Number of pixels of horizontal padding
     * @param yPad   Number of pixels of vertical padding
     */
    public final static void makeCompactGrid( Container parent, int rows, int cols, int xPad, int yPad ) {
        makeCompactGrid( parent, rows, cols, xPad, yPad, false );
    }

    /**
     * Aligns the first <code>rows</code> * <code>cols</code>
     * components of <code>parent</code> in
     * a grid. Each component is as big as the maximum
     * preferred width and height of the components.
     * The parent is made just big enough to fit them all.
     * Uses a <code>rows</code>x10<code>cols</code>X10 padding
     *
     * @param parent The parent container
     * @param rows   Number of rows
     * @param cols   Number of columns
     */
    public final static void makeCompactGrid( Container parent, int rows, int cols ) {
        makeCompactGrid( parent, rows, cols, 10, 10, false );
    }

    /**
     * Aligns the first <code>rows</code> * <code>cols</code>
     * components of <code>parent</code> in
     * a grid. Each component is as big as the maximum
     * preferred width and height of the components.
     * The parent is made just big enough to fit them all.
     *
     * @param parent The parent container
     * @param rows   Number of rows
     * @param cols   Number of columns
     * @param scale  boolean True if the sizes of the components should be limited to their minimum sizes
     */
    public final static void makeCompactGrid( Container parent, int rows, int cols, boolean scale ) {
        makeCompactGrid( parent, rows, cols, 10, 10, scale );
    }

    /**
     * Aligns the first <code>rows</code> * <code>cols</code>
     * components of <code>parent</code> in
     * a grid. Each component is as big as the maximum
     * preferred width and height of the components.
     * The parent is made just big enough to fit them all.
     *
     * @param parent The parent container
     * @param rows   Number of rows
     * @param cols   Number of columns
     * @param xPad   Number of pixels of horizontal padding
     * @param yPad   Number of pixels of vertical padding
     * @param scale  boolean True if the sizes of the components should be limited to their minimum sizes
     */
    public final static void makeCompactGrid( Container parent, int rows, int cols, int xPad, int yPad, boolean scale ) {
        // Create incrementers
        Spring xPadSpring = Spring.constant( xPad );
        Spring yPadSpring = Spring.constant( yPad );

        // Get the SpringLayout
        SpringLayout springLayout;
        try {
            // getCellConstraints casts the layout to SpringLayout again, so it must be installed
            // before the loops below. Any other layout is replaced.
            springLayout = (SpringLayout)parent.getLayout();
            if( springLayout == null ) {
                springLayout = new SpringLayout();
                parent.setLayout( springLayout );
            }
        } catch( ClassCastException exc ) {
            // replace any other layout with a SpringLayout
            springLayout = new SpringLayout();
            parent.setLayout( springLayout );
        }

        // Normalize all components
        if( scale ) {
            for( int i = 0; i < parent.getComponentCount(); i++ ) {
                // Every child is cast to JComponent, including children beyond rows * cols.
                fixSizes( (JComponent)parent.getComponent( i ) );
            }
        }

        Spring xCurPadSpring = Spring.constant( 0 );
        // Every cell of a column gets the same x and width, the widest preferred width in that
        // column. The parent needs at least rows * cols components; components behind that index
        // are not placed.
        for( int col = 0; col < cols; col++ ) {
            Spring width = Spring.constant( 0 );
            for( int row = 0; row < rows; row++ ) {
                width = Spring.max( width, getCellConstraints( row, col, parent, cols ).getWidth() );
            }
            for( int row = 0; row < rows; row++ ) {
                SpringLayout.Constraints cons = getCellConstraints( row, col, parent, cols );
                cons.setX( xCurPadSpring );
                cons.setWidth( width );
            }
            // This is the x of the next column. Widths 50 and 70 with pad 10 give x 0 and 60, and
            // after the loop xCurPadSpring is 140.
            xCurPadSpring = Spring.sum( xCurPadSpring, Spring.sum( width, xPadSpring ) );
        }

        Spring yCurPadSpring = Spring.constant( 0 );
        for( int row = 0; row < rows; row++ ) {
            Spring height = Spring.constant( 0 );
            for( int col = 0; col < cols; col++ ) {
                height = Spring.max( height, getCellConstraints( row, col, parent, cols ).getHeight() );
            }
            for( int col = 0; col < cols; col++ ) {
                SpringLayout.Constraints cons = getCellConstraints( row, col, parent, cols );
                cons.setY( yCurPadSpring );
                cons.setHeight( height );
            }
            yCurPadSpring = Spring.sum( yCurPadSpring, Spring.sum( height, yPadSpring ) );
        }

        Spring height = Spring.sum( yCurPadSpring, Spring.minus( yPadSpring ) );
        // One trailing pad is removed: 140 - 10 = 130 = 50 + 10 + 70.
        Spring width = Spring.sum( xCurPadSpring, Spring.minus( xPadSpring ) );
        // Tying the parent's EAST and SOUTH edges to the grid makes the grid size the parent's
        // preferred size.
        SpringLayout.Constraints pCons = springLayout.getConstraints( parent );
        pCons.setConstraint( SpringLayout.SOUTH, height );
        pCons.setConstraint( SpringLayout.EAST, width );
    }

    // Normalize all components
    private static boolean[] fixSizes( JComponent comp ) {
        // Index 0 tells whether the width was fixed, index 1 the height. Types not listed below
        // return both false and keep their sizes.
        boolean[] stretch = new boolean[]{false, false};
        if( comp instanceof JLabel ) {
            fixBothSizes( comp );
            stretch[0] = true;
            stretch[1] = true;
        } else if( comp instanceof JTextField ) {
            fixHeight( comp );
            stretch[1] = true;
        } else if( comp instanceof JButton ) {
            fixBothSizes( comp );
            stretch[0] = true;
            stretch[1] = true;
        } else if( comp instanceof JComboBox ) {
            fixHeight( comp );
            stretch[1] = true;
        } else if( comp instanceof JPanel ) {
            stretch[0] = true;
            stretch[1] = true;
            // A panel is fixed only in the directions in which all its children were fixed. A
            // panel without children gets both sizes fixed.
            for( int i = 0; i < comp.getComponentCount(); i++ ) {
                boolean childStrech[] = fixSizes( (JComponent)comp.getComponent( i ) );
                stretch[0] = stretch[0] && childStrech[0];
                stretch[1] = stretch[1] && childStrech[1];
            }
            if( stretch[0] && stretch[1] ) {
                fixBothSizes( comp );
            } else if( stretch[1] ) {
                fixHeight( comp );
            } else if( stretch[0] ) {
                fixWidth( comp );
            }
        }
        return stretch;
    }

    private static void fixHeight( JComponent comp ) {
        Dimension min = comp.getMinimumSize();
        Dimension pref = comp.getPreferredSize();
        Dimension max = comp.getMaximumSize();
        // Preferred and maximum height are pinned to the current minimum height, and the minimum
        // itself is not changed. After the set calls the component no longer computes these sizes
        // itself.
        pref.height = min.height;
        max.height = min.height;
        comp.setPreferredSize( pref );
        comp.setMaximumSize( max );
    }

    private static void fixWidth( JComponent comp ) {
        Dimension min = comp.getMinimumSize();
        Dimension pref = comp.getPreferredSize();
        Dimension max = comp.getMaximumSize();
        pref.width = min.width;
        max.width = min.width;
        comp.setPreferredSize( pref );
        comp.setMaximumSize( max );
    }

    private static void fixBothSizes( JComponent comp ) {
        Dimension min = comp.getMinimumSize();
        Dimension pref = comp.getPreferredSize();
        Dimension max = comp.getMaximumSize();
        pref.width = min.width;
        pref.height = min.height;
        max.width = min.width;
        max.height = min.height;
        comp.setPreferredSize( pref );
        comp.setMaximumSize( max );
    }

    // Returns the SpringLayout constraints for the cell at the given row and column
    private static SpringLayout.Constraints getCellConstraints( int row, int col, Container parent, int cols ) {
        // Components are taken row by row: row 1, column 2 with 3 columns is component 5.
        int index = row * cols + col;
        Component c = parent.getComponent( index );
        SpringLayout layout = (SpringLayout)parent.getLayout();
        return layout.getConstraints( c );
    }

    /**
     * Sets the Height of a JComponent
     *
     * @param comp       Component to set
     * @param height int Height of the Component
     */
    public final static void setMaximumHeight( JComponent comp, int height ) {
        Dimension pref = comp.getPreferredSize();
        Dimension max = comp.getMaximumSize();
        pref.height = height;
        // Only the height is changed; the minimum size may stay larger than the new height.
        max.height = height;
        comp.setPreferredSize( pref );
        comp.setMaximumSize( max );
    }

    /**
     * Centers a window in the middle of the screen
     *
     * @param window Window to center
     */
    public final static void centerWindow( Window window ) {
        Dimension window_size = window.getSize();
        Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
        // This uses the default screen size, and a window bigger than the screen gets negative
        // coordinates. A 1920x1080 screen and an 800x600 window give (560, 240). The window size
        // must be set before, for example by pack.
        window.setBounds( ( ( screen_size.width - window_size.width ) / 2 ),
                          ( ( screen_size.height - window_size.height ) / 2 ), window_size.width, window_size.height );
    }

    /**
     * Centers a window in the middle of an other window. If <code>owner</code> is
     * <code>null</code> it is the same like <code>centerWindow(Window)</code>.
     *
     * @param window Window to center
     */
    public final static void centerWindow( Window window, Window owner ) {
        if( owner == null ) {
            centerWindow( window );
            return;
        }
        Dimension window_size = window.getSize();
        Dimension owner_size = owner.getSize();
        // A window bigger than its owner gets a negative offset and sticks out over the owner's
        // edges.
        int offw = ( owner_size.width - window_size.width );
        int offh = ( owner_size.height - window_size.height );
        Point owner_loc = owner.getLocation();
        window.setBounds( owner_loc.x + ( offw / 2 ), owner_loc.y + ( offh / 2 ), window_size.width, window_size.height );
    }

    /**
     * Calculate the distance of tow colors.
     *
     * @param one Color one
     * @param two Color two
     * @return the distance of tow colors
     */
    public static final int distance( Color one, Color two ) {
        int rd = one.getRed() - two.getRed();
        int bd = one.getBlue() - two.getBlue();
        int gd = one.getGreen() - two.getGreen();
        int ad = one.getAlpha() - two.getAlpha();
        // This is the Euclidean distance over red, green, blue and alpha, truncated to int, so the
        // range is 0 to 510. Opaque black and white give sqrt(3 * 255 * 255) = 441.
        return (int)Math.sqrt( rd * rd + bd * bd + gd * gd + ad * ad );
    }

    /**
     * Encode the give attribute set to a byte array.
     *
     * @param set the attribute set
     * @return the encoded attribute set
     * @throws IOException if an error occur
     */
    public static final byte[] encodeAttributeSet( AttributeSet set ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream( out );
        // writeAttributeSet takes care of the registered static attribute keys, such as those of
        // StyleConstants, so the set can be read back with readAttributeSet.
        StyleContext.writeAttributeSet( oout, set );
        // ObjectOutputStream buffers its data; without flush the byte array could miss the tail.
        oout.flush();
        return out.toByteArray();
    }

    /**
     * Decode the give attribute set from a byte array.
     *
     * @param data as byte array
     * @return the decoded attribute set
     * @throws IOException if an error occur
     */
    public static final AttributeSet decodeAttributeSet( byte[] data ) throws IOException {
        return decodeAttributeSet( data, null );
    }

    /**
     * Decode the give attribute set from a byte array.
     *
     * @param data as byte array
     * @param dest optional destination attribute set. If null then a new one will be created.
     * @return the decoded attribute set
     * @throws IOException if an error occur
     */
    public static final AttributeSet decodeAttributeSet( byte[] data, MutableAttributeSet dest ) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream( data );
        ObjectInputStream oin = new ObjectInputStream( in );
        if( dest == null ) {
            dest = new SimpleAttributeSet();
        }
        try {
            // The read attributes are added to dest. Attributes already in dest stay unless they
            // are overwritten.
            StyleContext.readAttributeSet( oin, dest );
            return dest;
        } catch( ClassNotFoundException ex ) {
            // Only the message of the ClassNotFoundException is carried over.
            throw new IOException( ex.getMessage() );
        }
    }

    /*
     * ATTENTION! This implementation is not thread save and will
     *            reduce the garbage collector's work for less total
     *            memory usage.
     */

    /**
     * This function returns a temporary <code>SimpleAttributeSet</code> for
     * use till the set was freed by
     * A temporary AttributeSet was reset to the default values before
     * it was freed, so there are no values in the Set. This function
     * only exist for a quick creation of simple attribute sets.<br>
     *
     * <code>MutableAttributeSet tmpSet = SwingFunctions.newTemporarySet();<br>
     * tmpSet.setAttribute(StyleConstants.Foreground, Color.black);<br>
     * title.setCharacterAttributes( tmpSet, true );<br>
     * SwingFunctions.freeTemporarySet(tmpSet);</code>
     * <p/>
     * This function are not thread save.
     *
     * @return SimpleAttributeSet for use
     */
    public final static SimpleAttributeSet newTemporarySet() {
        SimpleAttributeSet res = null;
        if( freeTemporarySets.isEmpty() ) {
            res = new SimpleAttributeSet();
        } else {
            // Freed sets are reused in the order they were freed. A set that is never freed never
            // returns to the pool.
            res = (SimpleAttributeSet)freeTemporarySets.remove( 0 );
        }
        activeTemporarySets.add( res );
        return res;
    }

    /**
     * This function frees a temporary <code>SimpleAttributeSet</code> and set
     * it free for reuse.<br>
     * Note!!! This set will be reset, so it must not be used again in any situation,
     * till is was calls "newTemporarySet()" again.
     *
     * @param set SimpleAttributeSet to free
     * @see #newTemporarySet
     */
    public final static void freeTemporarySet( SimpleAttributeSet set ) {
        // The set is emptied before it joins the pool, so the next newTemporarySet caller gets an
        // empty set. Freeing the same set twice puts it into the pool twice and hands one instance
        // to two callers.
        set.removeAttributes( set.getAttributeNames() );
        activeTemporarySets.remove( set );
        freeTemporarySets.add( set );
    }

    /**
     * Creates a InputField that ensure that the value greater as the min and less as the max
     * value
     *
     * @param min        Smallest supported value
     * @param max        Biggest supported value
     * @param currentmin Current value
     * @param currentmax Current value
     * @return IntegerInputField with constraint
     */
    public final static IntegerInputField[] createMinMaxInput( int min, int max, int currentmin, int currentmax ) {
        return createMinMaxInput( min, max, currentmin, currentmax, false );
    }

    /**
     * Creates a InputField that ensure that the value greater as the min and less as the max
     * value
     *
     * @param min         Smallest supported value
     * @param max         Biggest supported value
     * @param currentmin  Current value
     * @param currentmax  Current value
     * @param equalAllows boolean true then it is allows the min/max could be equal
     * @return IntegerInputField with constraint
     */
    public final static IntegerInputField[] createMinMaxInput( int min, int max, int currentmin, int currentmax, boolean equalAllows ) {
        IntegerInputField[] res = new IntegerInputField[]{new IntegerInputField( currentmin, true, min, max ),
                new IntegerInputField( currentmax, true, min, max )};
        // Each field checks itself against the other: the first must stay below the second, or
        // equal to it with equalAllows. Both are also limited to min to max.
        res[0].setConstraint( new RelationConstraint( res[1], equalAllows ? ICOP_LOWEREQUAL : ICOP_LOWER ) );
        res[1].setConstraint( new RelationConstraint( res[0], equalAllows ? ICOP_GREATEREQUAL : ICOP_GREATER ) );
        return res;
    }

    /**
     * Creates a InputField that ensure that the value greater as the min and less as the max
     * value
     *
     * @param min        Smallest supported value
     * @param max        Biggest supported value
     * @param currentmin Current value
     * @param currentmax Current value
     * @return DoubleInputField with constraint
     */
    public final static DoubleInputField[] createMinMaxInput( double min, double max, double currentmin, double currentmax ) {
        return createMinMaxInput( min, max, currentmin, currentmax, false );
    }

    /**
     * Creates a InputField that ensure that the value greater as the min and less as the max
     * value
     *
     * @param min         Smallest supported value
     * @param max         Biggest supported value
     * @param currentmin  Current value
     * @param currentmax  Current value
     * @param equalAllows boolean true then it is allows the min/max could be equal
     * @return DoubleInputField with constraint
     */
    public final static DoubleInputField[] createMinMaxInput( double min, double max, double currentmin, double currentmax, boolean equalAllows ) {
        DoubleInputField[] res = new DoubleInputField[]{new DoubleInputField( currentmin, true, min, max ),
                new DoubleInputField( currentmax, true, min, max )};
        res[0].setConstraint( new RelationConstraint( res[1], equalAllows ? ICOP_LOWEREQUAL : ICOP_LOWER ) );
        res[1].setConstraint( new RelationConstraint( res[0], equalAllows ? ICOP_GREATEREQUAL : ICOP_GREATER ) );
        return res;
    }

    /**
     * This function creates from a array of component a grid that not stretching the components. All component
     * could be have the same width but they all have the same height.
     * Note: This function use a the space between elements (horizontal and vertical)
     *
     * @param components JComponent array with all components
     * @return JComponent with created structure
     */
    public final static JComponent createNonStretchableGrid( JComponent[] components ) {
        return createNonStretchableGrid( components, null );
    }

    /**
     * This function creates from a array of component a grid that not stretching the components. All component
     * could be have the same width but they all have the same height.
     * Note: This function use a the space between elements (horizontal and vertical)
     *
     * @param components JComponent array with all components
     * @param alignX     defines the alignment of the components, if null component will be align linear
     * @return JComponent with created structure
     */
    public final static JComponent createNonStretchableGrid( JComponent[] components, float[] alignX ) {
        if( alignX == null ) {
            // The default is two columns, left aligned then right aligned.
            alignX = new float[]{Component.LEFT_ALIGNMENT, Component.RIGHT_ALIGNMENT};
        }
        // Rows are components / columns, truncated: 5 components in 2 columns give 2 rows.
        JPanel result = new JPanel( new NonStretchingGridLayout( components.length / alignX.length, alignX.length, 10, 10 ) );
        for( int i = 0; i < components.length; i++ ) {
            // Component i takes the alignment of its column, i % columns.
            components[i].setAlignmentX( alignX[i % alignX.length] );
            result.add( components[i] );
        }
        return result;
    }

    /**
     * calculate the offset of a given component relate to the given parent component
     *
     * @param comp     Component to check
     * @param ancestor Componebt to check for the offset
     * @return Point with the Offset
     */
    public static final Point calculateOffset( Component comp, Component ancestor ) {
        Point offset = new Point( comp.getLocation() );
        // This adds up the locations of all parents below ancestor. A component at (5, 5) in a
        // panel at (10, 20) inside ancestor gives (15, 25). If ancestor is not among the parents,
        // the sum runs up to the top-level component and includes its location.
        while( comp.getParent() != null && comp.getParent() != ancestor ) {
            comp = comp.getParent();
            Point parentLoc = comp.getLocation();
            offset.x += parentLoc.x;
            offset.y += parentLoc.y;
        }
        return offset;
    }

    /**
     * Creates a contrasting Color in relation to the given one
     *
     * @param fore Foreground color
     * @param back Background color
     * @return the new Color
     */
    public static final Color createContrastedColor( Color fore, Color back ) {
        // Each channel is XORed, so it stays within 0 to 255. Red on white, (255, 0, 0) and (255,
        // 255, 255), gives (0, 255, 255); equal colors give black.
        int r = fore.getRed() ^ back.getRed();
        int g = fore.getGreen() ^ back.getGreen();
        int b = fore.getBlue() ^ back.getBlue();
        return new Color( r, g, b );
    }

    /**
     * This method creates from two given Components a JPanel with an equally GridLayout of one row and two columns with both components.
     *
     * @param cmp1 Component for the first column
     * @param cmp2 Component for the second column
     * @return the created JComponent
     */
    public final static JComponent createHorizontalEquallyGroup( JComponent cmp1, JComponent cmp2 ) {
        twoComponents[0] = cmp1;
        twoComponents[1] = cmp2;
        return createHorizontalEquallyGroup( twoComponents );
    }

    /**
     * This method creates from three given Components a JPanel with an equally GridLayout of one row and three columns with all components.
     *
     * @param cmp1 Component for the first column
     * @param cmp2 Component for the second column
     * @param cmp3 Component for the third column
     * @return the created JComponent
     */
    public final static JComponent createHorizontalEquallyGroup( JComponent cmp1, JComponent cmp2, JComponent cmp3 ) {
        threeComponents[0] = cmp1;
        threeComponents[1] = cmp2;
        threeComponents[2] = cmp3;
        return createHorizontalEquallyGroup( threeComponents );
    }

    /**
     * This method creates from an array of Components a JPanel with an equally GridLayout of one row and for each component a column.
     *
     * @param components Components to put into panel
     * @return the created JComponent
     */
    public final static JComponent createHorizontalEquallyGroup( JComponent[] components ) {
        // GridLayout gives every cell the same size, with 10 pixel gaps.
        JPanel ret = new JPanel( createGridLayout( 1, components.length ) );
        for( int i = 0; i < components.length; i++ ) {
            ret.add( components[i] );
        }
        return ret;
    }

    /**
     * This method creates from two given Components a JPanel with an equally GridLayout of two row and one column with both components.
     *
     * @param cmp1 Component for the first column
     * @param cmp2 Component for the second column
     * @return the created JComponent
     */
    public final static JComponent createVerticalEquallyGroup( JComponent cmp1, JComponent cmp2 ) {
        twoComponents[0] = cmp1;
        twoComponents[1] = cmp2;
        return createVerticalEquallyGroup( twoComponents );
    }

    /**
     * This method creates from three given Components a JPanel with an equally GridLayout of three rows and one column with all components.
     *
     * @param cmp1 Component for the first column
     * @param cmp2 Component for the second column
     * @param cmp3 Component for the third column
     * @return the created JComponent
     */
    public final static JComponent createVerticalEquallyGroup( JComponent cmp1, JComponent cmp2, JComponent cmp3 ) {
        threeComponents[0] = cmp1;
        threeComponents[1] = cmp2;
        threeComponents[2] = cmp3;
        return createVerticalEquallyGroup( threeComponents );
    }

    /**
     * This method creates from an array of Components a JPanel with an equally GridLayout of one column and for each component a row.
     *
     * @param components Components to put into panel
     * @return the created JComponent
     */
    public final static JComponent createVerticalEquallyGroup( JComponent[] components ) {
        JPanel ret = new JPanel( createGridLayout( components.length, 1 ) );
        for( int i = 0; i < components.length; i++ ) {
            ret.add( components[i] );
        }
        return ret;
    }

    /**
     * This method creates a JButton as an icon button. This button is marked to be used as it.
     *
     * @param icon   the icon
     * @param hframe the additional x size
     * @param vframe the additional y size
     * @return the JButton
     */
    public static final JButton createIconButton( Icon icon, int hframe, int vframe ) {
        JButton result = new JButton( icon );

        // Minimum and preferred size are the icon plus the frame on both sides: a 16x16 icon with
        // frames 4 and 2 gives 24x20. The maximum size is left as is.
        setMinimumSize( result, icon.getIconWidth() + 2 * hframe, icon.getIconHeight() + 2 * vframe );
        return result;
    }

    /**
     * This comparator compares JButtons by their names and sorts the known ok, cancel, apply and help buttons in their defined order.
     */
    private static class ButtonOrderComparator implements Comparator {

        private int okPriority;

        private int cancelPriority;

        private int applyPriority;

        private int helpPriority;

        /**
         * Creates a new button comparator and use the <code>UIManager.getBoolean( "OptionPane.isYesLast" )</code>
         * or the MacOS default to determine the order of buttons.
         */
        public ButtonOrderComparator() {
            // On macOS the yes-last order is always used, whatever UIManager says. The order is
            // fixed when the comparator is built; sortButtons builds a new one per call, so a
            // changed look and feel is honoured.
            boolean yesLast = OS.isMac() || UIManager.getBoolean( "OptionPane.isYesLast" );
            if( yesLast ) {
                // With yesLast the order is help, apply, cancel, ok; otherwise it is ok, cancel,
                // apply, help.
                okPriority = 4;
                cancelPriority = 3;
                applyPriority = 2;
                helpPriority = 1;
            } else {
                okPriority = 1;
                cancelPriority = 2;
                applyPriority = 3;
                helpPriority = 4;
            }
        }

        /**
         * Compare two JButtons.
         *
         * @param o1 JButton 1
         * @param o2 JButton 2
         * @return order
         */
        public int compareButtons( JButton o1, JButton o2 ) {
            String id1 = o1.getName();
            String id2 = o2.getName();

            int index1 = priorityOf( id1 );
            int index2 = priorityOf( id2 );
            // A button whose name is none of the four compares equal to every other button. Only
            // the relative order of the known buttons is defined by this comparator.
            if( index1 == -1 || index2 == -1 ) {
                return 0;
            }
            // Priorities are 1 to 4, so the difference cannot overflow. A lower priority sorts
            // first.
            return index1 - index2;
        }

        private int priorityOf( String id ) {
            if( "inet.lib.ok".equals( id ) ) {
                return okPriority;
            }
            if( "inet.lib.cancel".equals( id ) ) {
                return cancelPriority;
            }
            if( "inet.lib.apply".equals( id ) ) {
                return applyPriority;
            }
            if( "inet.lib.help".equals( id ) ) {
                return helpPriority;
            }
            return -1;
        }

        @Override
        public int compare( Object o1, Object o2 ) {
            return compareButtons( (JButton)o1, (JButton)o2 );
        }
    }

    private static class RelationConstraint implements InputConstraint {

        private ValidatingInputField other;

        private int conditionOp;

        public RelationConstraint( ValidatingInputField other, int conditionOp ) {
            this.other = other;
            this.conditionOp = conditionOp;
        }

        private double numericValue( ValidatingInputField cmp ) {
            // Any field that is not an IntegerInputField is cast to DoubleInputField.
            if( cmp instanceof IntegerInputField ) {
                return ( (IntegerInputField)cmp ).getValue();
            } else {
                return ( (DoubleInputField)cmp ).getValue();
            }
        }

        @Override
        public LogMessage confirmInput( ValidatingInputField cmp ) {
            // cmp is the field being checked and other its partner. The first field of a min/max
            // pair checks "lower" and the second "greater".
            double value1 = numericValue( cmp );
            double value2 = numericValue( other );

            String error = null;

            // A NaN on either side is reported as an invalid format instead of being compared.
            if( !Double.isNaN( value1 ) && !Double.isNaN( value2 ) ) {
                switch( conditionOp ) {
                    case ICOP_LOWER:
                        if( value1 < value2 ) {
                            return null;
                        }
                        error = "inet.lib.notlower";
                        break;
                    case ICOP_LOWEREQUAL:
                        if( value1 <= value2 ) {
                            return null;
                        }
                        error = "inet.lib.notlowerequal";
                        break;
                    case ICOP_EQUAL:
                        if( value1 == value2 ) {
                            return null;
                        }
                        error = "inet.lib.notequal";
                        break;
                    case ICOP_GREATER:
                        if( value1 > value2 ) {
                            return null;
                        }
                        error = "inet.lib.notgreater";
                        break;
                    case ICOP_GREATEREQUAL:
                        if( value1 >= value2 ) {
                            return null;
                        }
                        error = "inet.lib.notgreaterequal";
                        break;
                    default:
                }
            } else {
                error = "inet.lib.invalidformat";
            }
            // Both values are passed to the message as parameters.
            return new LogMessage( 2, LibBase.getInstance().msg( error, new Double( value1 ), new Double( value2 ) ) );
        }
    }
}
