/*
 * Renders a source image into a new ARGB canvas of a configured size, optionally followed by a
 * vertically flipped copy that fades into a background color, with optional borders and a caption
 * over the faded strip. All settings live in mutable fields set through the setters, and
 * createReflection reads them at call time, so setters take effect only for later calls.
 * createReflection sizes the canvas and image through computeTargetSize, fitSize and
 * computeVerticalOffset. It then draws the image and its mirror, the borders and the gradient
 * overlay, and finally the label through drawCenteredText or drawGlowText, where drawGlowText
 * builds its halo with filterGlow.
 */
package com.inet.lib.swing.image;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Creates image reflections and supports several additional features
 * (e.g. scale down images, center images, background color).
 * <p>
 * A reflection is generated with createReflection().
 * </p>
 * <p>
 * Single parts (image, reflection, labeling, border of image and reflection)
 * can be controlled separately.
 * </p>
 */
@SuppressWarnings( "javadoc" )
public class ImageReflection {

    /**
     * Chooses where the scaled image sits vertically in the target box: center splits the free
     * height evenly, baseline puts the image at the bottom so it touches the reflection, and
     * autoscale stretches the image to the full target size with no offset.
     */
    public static enum CENTER_MODE {
        center, baseline, autoscale
    }

    /**
     * Height of the reflection strip in pixels, or a percentage of the target height including
     * margins when reflectionPercent is set.
     */
    private int reflectionSize = 30;
    /**
     * Target box size in pixels, or a percentage of the source image size when targetPercent is
     * set.
     */
    private int targetWidth = 96;
    private int targetHeight = 96;
    private boolean targetPercent = false;
    private boolean reflectionPercent = false;
    private Color reflectionBgColor = Color.WHITE;
    /**
     * Color of the halo drawn behind a label; while null, labels are drawn without a halo.
     */
    private Color labelBgColor = null;
    private int labelBlurRadius = 0;
    private CENTER_MODE centerMode = CENTER_MODE.baseline;
    private int borderSize = 0;
    private Color borderColor = Color.GRAY;
    private boolean reflectBorder = true;
    /**
     * Alpha of the background color at the top of the reflection gradient; lower values leave more
     * of the mirror visible. setStartAlpha keeps it in 0..255.
     */
    private int startAlpha = 170;
    /**
     * Extra space around the target box; the top margin also shifts the image down.
     */
    private Insets margin = new Insets( 0, 0, 0, 0 );

    public void setReflectionSize( int reflectSize, boolean percent ) {
        reflectionSize = reflectSize;
        reflectionPercent = percent;
    }

    public void setTargetSize( int width, int height, boolean percent ) {
        targetWidth = width;
        targetHeight = height;
        targetPercent = percent;
    }

    public void setReflectionBGColor( Color bgColor ) {
        reflectionBgColor = bgColor;
    }

    public void setCenterMode( CENTER_MODE mode ) {
        centerMode = mode;
    }

    public void setBorder( int size, Color color ) {
        borderSize = size;
        borderColor = color;
    }

    public void setReflectBorder( boolean reflectBorder ) {
        this.reflectBorder = reflectBorder;
    }

    public void setLabelBg( Color labelBg, int radius ) {
        this.labelBgColor = labelBg;
        this.labelBlurRadius = radius;
    }

    private Dimension computeTargetSize( Dimension dimension ) {
        // Example: with targetPercent set to 50/50 and a 300x200 source, the result is 150x100;
        // integer division truncates.
        int w = targetPercent ? dimension.width * targetWidth / 100 : targetWidth;
        int h = targetPercent ? dimension.height * targetHeight / 100 : targetHeight;
        return new Dimension( w, h );
    }

    /**
     * Keeps the aspect ratio only for absolute sizes outside autoscale mode, by fitting the longer
     * side to the target. Percent or autoscale sizes are returned unchanged and may distort the
     * image.
     */
    private Dimension fitSize( Dimension dimension, Dimension targetSize ) {
        // fit target size of one side for correct proportions on the other side.
        if( !targetPercent && centerMode != CENTER_MODE.autoscale ) {
            if( dimension.width == dimension.height ) {
                return new Dimension( targetSize );
            } else if( dimension.width < dimension.height ) {
                // Portrait case, e.g. 100x200 into 96x96: scale is 200/96 ≈ 2.083, width is
                // round(48.0) = 48, giving 48x96.
                double scale = (double)dimension.height / targetSize.height;
                int w = (int)Math.round( dimension.width / scale );
                return new Dimension( w, targetSize.height );
            } else {
                double scale = (double)dimension.width / targetSize.width;
                int h = (int)Math.round( dimension.height / scale );
                return new Dimension( targetSize.width, h );
            }
        } else {
            return new Dimension( targetSize );
        }
    }

    /**
     * Returns the gap above the image inside the target box. For example, a target height of 96
     * and an image height of 48 give 24 in center mode and 48 in baseline mode.
     */
    private int computeVerticalOffset( Dimension frameSize, Dimension contentSize ) {
        int diff = frameSize.height - contentSize.height;
        switch( centerMode ) {
            case center:
                return diff / 2;
            case baseline:
                return diff;
            case autoscale:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Shrinks the rectangle in place by half the stroke width on each side, because a wide
     * BasicStroke is centered on its path; this keeps the stroke within the original bounds. Sizes
     * of zero or less draw nothing.
     */
    private void drawBorder( Rectangle imBounds, Graphics2D g ) {
        if( borderSize > 0 ) {
            imBounds.x += borderSize / 2;
            imBounds.y += borderSize / 2;
            imBounds.height -= borderSize;
            imBounds.width -= borderSize;
            g.setColor( borderColor );
            g.setStroke( new BasicStroke( borderSize ) );
            g.drawRect( imBounds.x, imBounds.y, imBounds.width, imBounds.height );
        }
    }

    public void setStartAlpha( int val ) {
        // Clamps to a valid alpha byte, e.g. 300 becomes 255 and -5 becomes 0.
        this.startAlpha = val < 0 ? 0 : val > 255 ? 255 : val;
    }

    public void setMargin( Insets margin ) {
        this.margin = margin;
    }

    /**
     * Weighted luma of the RGB bytes multiplied by the alpha byte, so transparent pixels weigh
     * zero; results range from 0 to about 255*255.
     */
    private float brightness( int pRGB ) {
        return (0.30f * ((pRGB >> 16) & 0xFF) + 0.59f * ((pRGB >> 8) & 0xFF) + 0.11f * (pRGB & 0xFF))
            * ((pRGB >> 24) & 0xFF);
    }

    /**
     * Multiplies only the alpha byte by val and keeps the RGB bits; for example, alpha 200 with
     * 0.5 gives 100.
     */
    private int scaleAlpha( int pRGB, float val ) {
        return ((int)(((pRGB >> 24) & 0xFF) * val) << 24) + (pRGB & 0x00FFFFFF);
    }

    /**
     * For each pixel in r, finds the neighbor within a disc of blurRadius whose brightness,
     * weakened linearly with distance, is largest. It writes that neighbor's color with alpha
     * scaled by 1 - distance/blurRadius. Pixels outside r, or without any lit neighbor, stay
     * transparent in the new image, which has the source's size and type.
     */
    public BufferedImage filterGlow( BufferedImage source, int blurRadius, Rectangle r ) {
        BufferedImage newImage = new BufferedImage( source.getWidth(), source.getHeight(), source.getType() );
        for( int x = r.x; x < r.width + r.x; x++ ) {
            for( int y = r.y; y < r.height + r.y; y++ ) {
                int blurPixelRGB = 0;
                float blurPixelLuminance = 0f;
                float blurPixelDistance = Float.MAX_VALUE;
                for( int ix = -blurRadius; ix <= blurRadius; ix++ ) {
                    for( int iy = -blurRadius; iy <= blurRadius; iy++ ) {
                        int pixelRGB = getPixelOrZero( source, x + ix, y + iy );
                        float pixelDistance = (float)Math.sqrt( ix * ix + iy * iy );
                        float pixelLuminance = brightness( pixelRGB ) * (1f - pixelDistance / blurRadius);
                        if( pixelLuminance > blurPixelLuminance && pixelDistance <= blurRadius ) {
                            blurPixelRGB = pixelRGB;
                            blurPixelLuminance = pixelLuminance;
                            blurPixelDistance = pixelDistance;
                        }
                    }
                }
                // Zero means every neighbor was transparent or black, so the pixel is left unset.
                if( blurPixelLuminance > 0f ) {
                    float nAlpha = 1f - blurPixelDistance / blurRadius;
                    newImage.setRGB( x, y, scaleAlpha( blurPixelRGB, nAlpha ) );
                }
            }
        }

        return newImage;
    }

    /**
     * Pixels outside the image count as transparent black, which lets the blur window reach past
     * the edges.
     */
    private int getPixelOrZero( BufferedImage img, int x, int y ) {
        if( x < 0 || y < 0 || x >= img.getWidth() || y >= img.getHeight() ) {
            return 0;
        }
        return img.getRGB( x, y );
    }

    private void drawCenteredText( String label, Font labelFont, Color labelColor, Graphics2D g, int width,
            int baselineY ) {

        FontMetrics fm = g.getFontMetrics( labelFont );
        String labelOutput = label;
        // Drops one character at a time and appends an ellipsis until the text fits; the first
        // test uses the full label, so a label that already fits is drawn unchanged.
        for( int i = label.length(); fm.stringWidth( labelOutput ) > width; labelOutput = label.substring( 0, i ) + "..." ) {
            i--;
        }

        Rectangle2D boundingBox = fm.getStringBounds( labelOutput, g );

        // then draw it
        g.setFont( labelFont );
        g.setColor( labelColor );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        // Centers the text horizontally within width; the y value puts the text's top at baselineY
        // minus half its height, so its vertical center lands on baselineY.
        g.drawString( labelOutput, (int)((width - boundingBox.getWidth()) / 2),
            baselineY - (int)(boundingBox.getHeight() / 2) + fm.getAscent() );
    }

    /**
     * Draws the label in labelBgColor on a transparent image the size of the current clip, and
     * blurs that image with filterGlow into a halo. It then draws the label again in labelColor on
     * top and composites the result at the clip origin. The caller must set a clip first, as
     * createReflection does for the reflection strip.
     */
    private void drawGlowText( String label, Font labelFont, Color labelColor, Graphics2D g, Rectangle imBounds ) {

        Rectangle bounds = g.getClip().getBounds();
        BufferedImage textImage = new BufferedImage( bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D tig = (Graphics2D)textImage.getGraphics();

        FontMetrics fm = g.getFontMetrics( labelFont );
        String labelOutput = label;
        // truncate text
        for( int i = label.length(); fm.stringWidth( labelOutput ) > bounds.width; labelOutput = label.substring( 0, i ) + "..." ) {
            i--;
        }
        Rectangle2D boundingBox = fm.getStringBounds( labelOutput, g );

        // draw basic text on textImage
        tig.setFont( labelFont );
        tig.setColor( labelBgColor );
        // The halo pass is drawn without antialiasing, so its glyph pixels carry the full alpha of
        // labelBgColor before blurring.
        tig.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
        tig.drawString( labelOutput, (int)((bounds.width - boundingBox.getWidth()) / 2),
            (int)(boundingBox.getHeight() / 2) + fm.getAscent() );

        // get blurred textImage
        Rectangle textRect;
        // When the halo matches the reflection background, the blur runs only across a band of the
        // image's width centered in the clip; otherwise the whole clip is filtered.
        if( labelBgColor.equals( reflectionBgColor ) ) {
            textRect = new Rectangle( (bounds.width - imBounds.width) / 2, 0, imBounds.width, bounds.height );
        } else {
            // no known blur edge - take the whole image for border alpha calculation
            textRect = bounds;
        }
        // filterGlow returns a new image, so a fresh Graphics is taken for the second pass.
        textImage = filterGlow( textImage, labelBlurRadius, textRect );

        // draw text on blurred textImage
        tig = (Graphics2D)textImage.getGraphics();
        tig.setFont( labelFont );
        tig.setColor( labelColor );
        tig.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        tig.drawString( labelOutput, (int)((bounds.width - boundingBox.getWidth()) / 2),
            (int)(boundingBox.getHeight() / 2) + fm.getAscent() );

        // draw blurred textImage on reflection
        g.drawImage( textImage, bounds.x, bounds.y, new Color( 0, 0, 0, 0 ),  null );
    }

    public Image createReflection( Image img ) {
        return createReflection( img, null, null, null );
    }

    /**
     * The canvas is the target width plus the side margins, and the target height plus the
     * vertical margins plus the reflection height. Example with the defaults and a 200x100 source:
     * target 96x96, image 96x48, y1 = 48, y2 = 96, reflection 30, canvas 96x126. labelFont and
     * labelColor are used only when label is not null.
     */
    public Image createReflection( Image img, String label, Color labelColor, Font labelFont ) {

        // determine target size and image position
        Dimension currentSize = new Dimension( img.getWidth( null ), img.getHeight( null ) );
        Dimension targetSize = computeTargetSize( currentSize );
        Dimension targetImageSize = fitSize( currentSize, targetSize );
        // The offset is taken before the margins are added, so vertical placement happens within
        // the bare target box; the top margin then shifts it.
        int y1 = computeVerticalOffset( targetSize, targetImageSize ) + margin.top;
        targetSize.height += margin.top + margin.bottom;
        targetSize.width += margin.left + margin.right;
        int x = (targetSize.width - targetImageSize.width) / 2;
        int y2 = y1 + targetImageSize.height;
        // A percentage reflection is based on the height that already includes the margins.
        int reflectionSize2 = reflectionPercent ? (this.reflectionSize * targetSize.height) / 100 : reflectionSize;
        int h = targetSize.height + reflectionSize2;

        BufferedImage bufImg = new BufferedImage( targetSize.width, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = (Graphics2D)bufImg.getGraphics();
        g.setColor( reflectionBgColor );
        g.fillRect( 0, 0, targetSize.width, h );

        // draw image
        g.drawImage( img, x, y1, targetImageSize.width, targetImageSize.height, reflectionBgColor, null );
        if( reflectionSize2 > 0 ) {

            // draw reflection
            Shape clip = g.getClip();
            // Without a reflected border, the clip trims borderSize pixels from both sides of the
            // mirror and limits it to the strip; the previous clip is restored afterwards.
            if( !reflectBorder ) {
                // don't reflect border
                g.setClip( new Rectangle( x + borderSize, y2, targetImageSize.width - borderSize * 2, reflectionSize2 ) );
            }
            // Bottom of a full-height mirror placed directly below the image, i.e. y2 plus the
            // image height.
            int yOffset = y1 + targetImageSize.height * 2;
            // Swapping the source y coordinates, from currentSize.height to 0, flips the image
            // vertically while scaling it to the target size.
            g.drawImage( img, x, y2, x + targetImageSize.width, yOffset, 0, currentSize.height, currentSize.width, 0,
                reflectionBgColor, null );
            g.setClip( clip );
        }

        // draw border of original image
        drawBorder( new Rectangle( x, y1, targetImageSize.width, targetImageSize.height ), g );
        if( reflectionSize2 > 0 ) {

            if( reflectBorder ) {
                // draw border of reflection
                drawBorder( new Rectangle( x, y2 - 1, targetImageSize.width, targetImageSize.height ), g );
            }

            // init gradient for background
            Color brighter = new Color( reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor
                    .getBlue(),
                startAlpha );
            Color brighter0 = new Color( reflectionBgColor.getRed(), reflectionBgColor.getGreen(), reflectionBgColor
                    .getBlue(),
                255 );
            // Fades from startAlpha at the top of the strip to an opaque background at its bottom;
            // for example, the default 170 lets about a third of the mirror show at y2.
            GradientPaint paint = new GradientPaint( 0, y2, brighter, 0, y2 + reflectionSize2, brighter0 );
            g.setPaint( paint );

            // draw gradient over reflection
            g.fillRect( 0, y2, targetSize.width, h );

            if( label != null ) {
                // Keeps label drawing inside the reflection strip; drawGlowText also takes its
                // text image size from this clip.
                g.setClip( new Rectangle( 0, y2, (int)targetSize.getWidth(), reflectionSize2 ) );
                // Uses the glow only with a halo color, a positive blur radius and a gradient that
                // is not fully opaque at its top.
                if( labelBgColor != null && labelBlurRadius > 0 && startAlpha != 255 ) {
                    drawGlowText( label, labelFont, labelColor, g, new Rectangle( x, y1, targetImageSize.width,
                        targetImageSize.height ) );
                } else {
                    // Puts the label's vertical center in the middle of the reflection strip.
                    drawCenteredText( label, labelFont, labelColor, g, (int)targetSize.getWidth(), y2
                            + reflectionSize2 / 2 );
                }
            }
        }

        g.dispose();
        return bufImg;
    }

    /**
     * Demo: loads an icon from a URL and builds a reflection with large margins and an overlong
     * label, which gets truncated. It then shows the result in a frame.
     */
    public static void main( String[] args ) throws MalformedURLException {

        ImageIcon imageIcon = new ImageIcon( new URL( "http://trac.example/CC/chrome/site/logo.gif" ) );

        ImageReflection r = new ImageReflection();
        r.setReflectionSize( 40, false );
        r.setTargetSize( 200, 200, false );
        r.setCenterMode( CENTER_MODE.baseline );
        r.setReflectionBGColor( Color.WHITE );
        r.setBorder( 0, Color.GRAY );
        r.setStartAlpha( 70 );
        r.setReflectBorder( false );
        r.setMargin( new Insets( 200, 100, 200, 100 ) );
        r.setLabelBg( Color.WHITE, 5 );

        JFrame frame = new JFrame();
        JLabel label = new JLabel( new ImageIcon( r.createReflection( imageIcon.getImage(),
            "TestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabel",
            Color.BLACK, new Font( Font.SANS_SERIF, Font.PLAIN, 11 ) ) ) );
        frame.setBackground( Color.GRAY );
        label.setBackground( Color.GRAY );
        label.setOpaque( false );
        frame.setLayout( new BorderLayout() );
        frame.add( label, BorderLayout.CENTER );
        frame.pack();
        frame.setVisible( true );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    }
}
