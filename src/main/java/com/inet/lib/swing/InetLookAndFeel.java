package com.inet.lib.swing;

import com.inet.lib.core.LibBase;
import com.inet.lib.util.SwingFunctions;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * All properties for the look and feel are defined here.
 *  
 **/
public final class InetLookAndFeel {
    public final static int ILNF_MARGIN = 10;

    public final static int ILNF_GAP = 10;

    public final static int ILNF_GAPDEPENDENT = 20;

    public final static Color ILNF_GRADIENTCOLOR = new Color(155, 175, 220);

    /**
     * The default background of a frame, or light gray in a headless environment.
     */
    public static Color ILNF_DEFAULTBACKGROUND = null;
    static {
        if (!GraphicsEnvironment.isHeadless()) {
            final Frame frame = new Frame();
            // The peer is created first so that getBackground reports the platform's frame
            // background rather than an unset value.
            frame.addNotify();
            ILNF_DEFAULTBACKGROUND = frame.getBackground();
            // The temporary frame is disposed on the event dispatch thread. When the class is
            // loaded on another thread, the disposal is queued there instead.
            if (!EventQueue.isDispatchThread()) {
                SwingUtilities.invokeLater( new Runnable(){
                    @Override
                    public void run() {
                        frame.dispose();
                    }
                });
            } else
                frame.dispose();
        } else {
            // Without a display no frame peer can exist, so a fixed color is used.
            ILNF_DEFAULTBACKGROUND = Color.LIGHT_GRAY;
        }
    }

    public final static Color ILNF_BUTTON_DISABLED_COLOR = new Color(10+175, 10+175, 10+175);

    public final static Color ILNF_BUTTON_COLOR = new Color(155, 175, 220);

    public final static Color ILNF_BUTTON_ROLLOVER_COLOR = new Color(247, 211, 146);

    public final static Color ILNF_BUTTON_FOCUSED_COLOR = new Color(117, 140, 193);

    public final static Color ILNF_BUTTON_PRESSED_COLOR = new Color(230, 183, 94);

    /**
     * Paints the title gradient with the title image at the right side.
     * 
     * @param g the graphics to paint on
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     */
    public static void paintTitleGradient(Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D)g;
        paintGradient(g, ILNF_GRADIENTCOLOR, x, y, width, height);
        // This is a white overlay fading to transparent toward the right. It starts 20% of the
        // width before x, so the left edge is not fully white.
        g2.setPaint(new GradientPaint((int)(x - 0.2 * width), y, Color.WHITE, (int)(x + 1.1 * width), y, new Color(255, 255, 255, 0)));
        g2.fillRect(x, y, width, height);

        ImageIcon icon = LibBase.getInstance().getIcon("title_image.png");
        // The image is right-aligned: for x=0, width=300 and a 100 px wide icon it is drawn at
        // x=200.
        g2.drawImage(icon.getImage(), ((x + width) - icon.getIconWidth()), y, null);
    }

    /**
     * Paints a vertical gradient between white and the given color.
     * 
     * @param g the graphics to paint on
     * @param color the gradient color
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     */
    public static void paintGradient(Graphics g, Color color, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D)g;
        // The gradient end points lie outside the area, so neither pure white nor the full color
        // appears. With height 100 it runs from -10 to 120.
        g2.setPaint(new GradientPaint(x, (int)(y - 0.1 * height), Color.WHITE, x, (int)(y + 1.2 * height), color));
        g2.fillRect(x, y, width, height);
        g2.setPaint(new GradientPaint(x, (int)(y + 0.65 * height), color, x, (int)(y + 1.3 * height), Color.WHITE));
        // The lower band covers the last 35% of the height. For y=0 and height=100 it fills 65 to
        // 100, while its gradient runs 65 to 130, so the band never reaches white inside the area.
        g2.fillRect(x, (int)(y + 0.65 * height), width, (int)(height - 0.65 * height));
    }
    
    public static void paintGradient(Graphics g, Color color1, Color color2, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D)g;
        // This uses the same layout as the white variant, with color2 taking the place of white.
        g2.setPaint(new GradientPaint(x, (int)(y - 0.1 * height), color2, x, (int)(y + 1.2 * height), color1));
        g2.fillRect(x, y, width, height);
        g2.setPaint(new GradientPaint(x, (int)(y + 0.65 * height), color1, x, (int)(y + 1.3 * height), color2));
        g2.fillRect(x, (int)(y + 0.65 * height), width, (int)(height - 0.65 * height));
    }

    /**
     * Loads an image from the library's image resources. The name of the resource has to be given without the path
     * information.
     * 
     * @param name the file name of the image
     * @return the image, or null if the name is null or empty
     */
    public static Image getImage(String name) {
        if (name == null || name.length() == 0)
            return null;
        Image image = null;
        URL url;
        url = LibBase.getInstance().getResource("/com/inet/lib/images/"+name);

        image = Toolkit.getDefaultToolkit().getImage(url);
        return image;
    }
    
    public static JButton createRolloverButton(Action action) {
        JButton button = new JButton(action);
        button.setRolloverEnabled(true);
        button.setBorder(SwingFunctions.createRolloverBorder());
        button.setFocusPainted(false);
        return button;
    }
    
    public static JButton createScrollButton(final Action action) {
        JButton button = createRolloverButton(action); 
        button.addMouseListener(new MouseAdapter() {
            boolean pressed = false;
            Timer scrollTimer = null;
            
            @Override
            public void mousePressed(MouseEvent e) {
                // A second press while the button is held is ignored, so only one timer runs. The
                // action then repeats every 100 ms until the mouse is released.
                if(pressed) return;
                pressed = true;
                scrollTimer = new Timer(100, action);
                scrollTimer.start();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if(scrollTimer!=null) scrollTimer.stop();
                pressed = false;
            }
        });
        return button;
    }
    
}
