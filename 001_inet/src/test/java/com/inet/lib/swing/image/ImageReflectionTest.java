package com.inet.lib.swing.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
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
}
