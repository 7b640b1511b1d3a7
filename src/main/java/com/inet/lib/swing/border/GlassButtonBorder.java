package com.inet.lib.swing.border;

import com.inet.lib.swing.InetLookAndFeel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.border.AbstractBorder;

/**
 * Border of the glass buttons: a thin line that shows only while the mouse is over the button or the button is
 * pressed or selected, around an empty margin.
 */
public class GlassButtonBorder extends AbstractBorder {

    private final Insets margin;

    /**
     * Creates the border.
     * @param margin the empty space between the line and the content of the button
     */
    public GlassButtonBorder( Insets margin ) {
        this.margin = margin;
    }

    /**
     * Paints the line if the button is under the mouse, pressed or selected.
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        // Components other than buttons get no line but still take the insets.
        if( c instanceof AbstractButton ) {
            ButtonModel model = ((AbstractButton)c).getModel();
            if( model.isRollover() || model.isPressed() || model.isSelected() ) {
                g.setColor( InetLookAndFeel.ILNF_BUTTON_FOCUSED_COLOR );
                // One pixel less in each direction keeps the line inside the component, because
                // drawRect covers width + 1 pixels.
                g.drawRect( x, y, width - 1, height - 1 );
            }
        }
    }

    /**
     * Returns the margin plus one pixel for the line.
     */
    @Override
    public Insets getBorderInsets( Component c, Insets insets ) {
        // The given Insets is filled and returned, as AbstractBorder expects. The margin is read
        // on each call, so changes to the Insets passed to the constructor show on the next
        // layout.
        insets.set( margin.top + 1, margin.left + 1, margin.bottom + 1, margin.right + 1 );
        return insets;
    }

    /**
     * Returns the margin plus one pixel for the line.
     */
    @Override
    public Insets getBorderInsets( Component c ) {
        return getBorderInsets( c, new Insets( 0, 0, 0, 0 ) );
    }
}
