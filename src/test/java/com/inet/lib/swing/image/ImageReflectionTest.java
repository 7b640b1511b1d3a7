package com.inet.lib.swing.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The image reflection program opens a window with the reflected image and its label.
 */
class ImageReflectionTest {

    @Test
    void mainShowsReflection() throws Exception {
        assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display" );
        ImageReflection.main( new String[0] );
        SwingUtilities.invokeAndWait( () -> {
            JFrame frame = (JFrame)Arrays.stream( Frame.getFrames() ).filter( f -> f.isVisible() && f instanceof JFrame ).findFirst().get();
            try {
                Icon icon = ((JLabel)frame.getContentPane().getComponent( 0 )).getIcon();
                // 200 x 200 target with margins of 100 left and right, 200 top and bottom, and a reflection of 40
                assertEquals( 400, icon.getIconWidth() );
                assertEquals( 640, icon.getIconHeight() );
            } finally {
                frame.dispose();
            }
        } );
    }

    /** A square image is scaled to the target size and placed inside the margins, as an 80 x 160 image is. */
    @Test
    void squareImageKeepsSizeAndPlace() {
        BufferedImage square = new BufferedImage( 120, 120, BufferedImage.TYPE_INT_RGB );
        Graphics g = square.getGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 120, 120 );
        g.dispose();
        ImageReflection r = new ImageReflection();
        r.setReflectionSize( 40, false );
        r.setTargetSize( 200, 200, false );
        r.setCenterMode( ImageReflection.CENTER_MODE.baseline );
        r.setReflectionBGColor( Color.WHITE );
        r.setBorder( 0, Color.GRAY );
        r.setMargin( new Insets( 200, 100, 200, 100 ) );
        BufferedImage result = (BufferedImage)r.createReflection( square );
        assertEquals( 400, result.getWidth() );
        assertEquals( 640, result.getHeight() );
        // the image fills 200 x 200 from (100, 200), the margins stay white
        assertEquals( Color.RED.getRGB(), result.getRGB( 105, 205 ) );
        assertEquals( Color.RED.getRGB(), result.getRGB( 294, 394 ) );
        assertEquals( Color.WHITE.getRGB(), result.getRGB( 95, 300 ) );
        assertEquals( Color.WHITE.getRGB(), result.getRGB( 305, 300 ) );
        assertEquals( Color.WHITE.getRGB(), result.getRGB( 200, 195 ) );
    }
}
