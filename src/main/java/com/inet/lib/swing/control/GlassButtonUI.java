/*
 * Paints buttons with gradient backgrounds taken from InetLookAndFeel colour keys, chosen by
 * button state. createUI hands the same instance to every button. update fills the base gradient
 * for opaque, content-filled buttons outside toolbars and makes toolbar buttons non-opaque. paint
 * then lays out icon and text with SwingUtilities.layoutCompoundLabel, layers the state gradients,
 * and draws the icon and the text.
 */
package com.inet.lib.swing.control;

import com.inet.lib.swing.InetLookAndFeel;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;



public class GlassButtonUI extends BasicButtonUI {

    /**
     * The component is not used; the instance holds no per-button state, so one instance can serve
     * every button.
     */
    public GlassButtonUI( JComponent b ) {
    }
    
    private static GlassButtonUI sharedInstance = null;

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
    }

    /**
     * Created on the first call; later calls return it whatever component they pass.
     */
    public static ComponentUI createUI( JComponent b ) {
        if( sharedInstance == null )
            sharedInstance = new GlassButtonUI( b );
        return sharedInstance;
    }

    public void update(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        if( c.isOpaque() ) {
            // A toolbar button is switched to non-opaque on its first update and gets no fill, so
            // later updates skip this block entirely.
            if( isInToolBar( b ) ) {
                c.setOpaque( false );
            }else if( b.isContentAreaFilled() )
                InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_COLOR, 0, 0, c.getWidth(), c.getHeight() );
        }
        paint(g,c);
    }
    
    private boolean isInToolBar( AbstractButton b ) {
        Container c = b.getParent();
        if( c == null )
            return false;
        // Checks the parent and the grandparent, so a button in a panel inside a JToolBar also
        // counts.
        return c instanceof JToolBar || c.getParent() instanceof JToolBar;
    }

    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();

        Rectangle viewRect = new Rectangle();
        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();

        FontMetrics fm = g.getFontMetrics();

        Insets i = c.getInsets();

        // The view area is the button minus its insets, e.g. width 100 with left and right insets
        // of 4 gives x 4 and width 92.
        viewRect.x = i.left;
        viewRect.y = i.top;
        viewRect.width = b.getWidth() - (i.right + viewRect.x);
        viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

        textRect.height = textRect.width = 0;
        textRect.y = textRect.x = 0;

        iconRect.height = iconRect.width = 0;
        iconRect.y = iconRect.x = 0;

        g.setFont(c.getFont());
        // Fills iconRect and textRect and returns the text, clipped if it does not fit; the gap is
        // 0 when there is no text.
        String text = SwingUtilities.layoutCompoundLabel(
            c, fm, b.getText(), b.getIcon(),
            b.getVerticalAlignment(), b.getHorizontalAlignment(),
            b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
            viewRect, iconRect, textRect,
            b.getText() == null ? 0 : b.getIconTextGap());
        // Clearing the shift keeps the text in place when the button is pressed.
        clearTextShiftOffset();

        // Layers are drawn in this order, each over the ones before, so a focused, hovered and
        // pressed button gets the pressed colour last.
        if (b.isEnabled()) {
            if(b.isFocusPainted() && b.hasFocus()) {
                InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_FOCUSED_COLOR, 
                    0, 0, c.getWidth(), c.getHeight() );
            }

            if( model.isRollover() ) {
                InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_ROLLOVER_COLOR, 
                    0, 0, c.getWidth(), c.getHeight() );
            }
            if( (model.isArmed() && model.isPressed()) || model.isSelected() ) {
                InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_PRESSED_COLOR, 
                    0, 0, c.getWidth(), c.getHeight() );
            }
        } else {
            InetLookAndFeel.paintGradient( g, InetLookAndFeel.ILNF_BUTTON_DISABLED_COLOR, 
                0, 0, c.getWidth(), c.getHeight() );
        }

        if(b.getIcon() != null) {
            paintIcon(g,c,iconRect);
        }

        if (text != null && !text.equals("")){
            // HTML text renders through the View stored by BasicHTML; plain text goes through
            // paintText.
            View v = (View) c.getClientProperty(BasicHTML.propertyKey);
            if (v != null) {
                v.paint(g, textRect);
            } else {
                paintText(g, b, textRect, text);
            }
        }
    }
}
