/*
 * Registers a ProductLogoProvider before the test server starts, then asks ProductLogoGenerator
 * for logos with varying arguments, decodes the returned PNG bytes and checks sizes and pixel
 * colours. Logo images are scaled into the height minus 5 pixels of transparent padding on each
 * side, and any text is drawn to the right of the image. The variants test changes
 * IMPRINT_LOGO_URL and IMPRINT_LOGO_WITH_TEXT and sets them back before it checks the next case.
 * The cache test relies on returned arrays being reused for equal arguments.
 */
package com.inet.plugin.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.TestServer;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;

/**
 * The product logo of the application that the start registers, with the logo image of its description.
 */
public class ProductLogoGeneratorTest {

    /**
     * A fresh folder for each test, because the field is not static. It is used by variants for
     * its logo files.
     */
    @TempDir
    Path dir;

    /**
     * The provider draws only for the title "Provided" and gives null for any other title, so the
     * generator draws those itself. It is registered before the server starts.
     */
    @BeforeAll
    static void start() throws Exception {
        // a plugin that draws the logo for one title only
        ServerPluginManager.getInstance().register( ProductLogoProvider.class, ( title, height, icononly, inverse ) -> "Provided".equals( title ) ? image( 7, height, Color.BLUE ) : null );
        TestServer.start();
    }

    private static BufferedImage image( int width, int height, Color color ) {
        // TYPE_INT_RGB has no alpha, so every pixel reads back with alpha 0xFF.
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics g = image.getGraphics();
        g.setColor( color );
        g.fillRect( 0, 0, width, height );
        return image;
    }

    private static BufferedImage read( byte[] png ) throws IOException {
        // ImageIO.read returns null for bytes it cannot decode.
        return ImageIO.read( new ByteArrayInputStream( png ) );
    }

    /** Counts the opaque pixels of the given color right of x. */
    private static int count( BufferedImage image, int x0, int rgb ) {
        int count = 0;
        // Scans every row of each column from x0 to the right edge.
        for( int x = x0; x < image.getWidth(); x++ ) {
            for( int y = 0; y < image.getHeight(); y++ ) {
                // Only exact ARGB matches count, so anti-aliased edge pixels of the text are left
                // out.
                count += image.getRGB( x, y ) == rgb ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void applicationLogo() throws Exception {
        // Height 40 in gives an image 40 pixels high.
        BufferedImage logo = read( ProductLogoGenerator.getLogo( null, null, 40, false, false, false, true, false ) );
        BufferedImage app = ImageIO.read( com.inet.http.WebServer.class.getResource( "logo.png" ) );
        assertEquals( 40, logo.getHeight() );
        // More than 80 pixels wide, because the name is drawn after the 40-pixel-wide image part.
        assertTrue( logo.getWidth() > 80, "the name follows the image: " + logo.getWidth() );
        // Alpha 0 at (1,1), inside the 5-pixel padding.
        assertEquals( 0, logo.getRGB( 1, 1 ) >>> 24 ); // transparent padding
        assertEquals( app.getRGB( 2, 2 ), logo.getRGB( 5 + 2, 5 + 2 ) ); // the blue frame of the 48 pixel image scaled to 30 pixels
        // Worked example: the 48-pixel image is scaled into 40 - 2*5 = 30 pixels, so source pixel
        // 24 maps to 24*30/48 = 15, plus 5 padding gives 20.
        assertEquals( app.getRGB( 24, 24 ), logo.getRGB( 5 + 15, 5 + 15 ) );
        // Counts only at x ≥ 40, right of the image, where the name is drawn.
        assertTrue( count( logo, 40, 0xFFFFFFFF ) > 20, "white text" );
        BufferedImage inverse = read( ProductLogoGenerator.getLogo( null, null, 40, false, true, false, true, false ) );
        // The inverse flag turns the text black and leaves no white pixel.
        assertTrue( count( inverse, 40, 0xFF000000 ) > 20 && count( inverse, 40, 0xFFFFFFFF ) == 0, "black text" );
    }

    @Test
    void variants() throws Exception {
        // The icon-only flag gives a square without text.
        BufferedImage icon = read( ProductLogoGenerator.getLogo( null, null, 40, true, false, false, true, false ) );
        assertEquals( "40x40", icon.getWidth() + "x" + icon.getHeight() );

        // a logo file of its own, by absolute path or relative to the data folder
        Path red = dir.resolve( "red.png" );
        ImageIO.write( image( 10, 20, Color.RED ), "PNG", red.toFile() );
        // Worked example: the 10x20 file is scaled to height 30, giving 15x30. With 5 pixels on
        // each side that makes 25x40, and (12,20) lies in the red columns 5 to 19.
        icon = read( ProductLogoGenerator.getLogo( red.toString(), null, 40, true, false, false, false, false ) );
        assertEquals( "25x40 ffff0000", icon.getWidth() + "x" + icon.getHeight() + " " + Integer.toHexString( icon.getRGB( 12, 20 ) ) );
        // Copied into the persistence folder so that the relative name "custom.png" resolves
        // there.
        Files.copy( red, Persistence.getInstance().getPersistenceFolder().resolve( "custom.png" ) );
        assertEquals( 0xFFFF0000, read( ProductLogoGenerator.getLogo( "custom.png", "Title", 40, false, false, false, false, false ) ).getRGB( 12, 20 ) );

        // the configured logo, without text as configured
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.IMPRINT_LOGO_URL, "custom.png" );
        // With text switched off, the configured logo comes back like the icon of the file: 25x40
        // and red.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.IMPRINT_LOGO_WITH_TEXT, "false" );
        icon = read( ProductLogoGenerator.getLogo( null, null, 40, false, false, false, false, false ) );
        assertEquals( "25x40 ffff0000", icon.getWidth() + "x" + icon.getHeight() + " " + Integer.toHexString( icon.getRGB( 12, 20 ) ) );
        // Sets both keys back so that the cache test runs with no configured logo.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.IMPRINT_LOGO_URL, "" );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.IMPRINT_LOGO_WITH_TEXT, "true" );
        // With no logo file, no configured logo and the seventh argument false, getLogo returns
        // null.
        assertNull( ProductLogoGenerator.getLogo( null, null, 40, false, false, false, false, false ) );

        // a missing file or one that is no image gives no logo
        assertNull( ProductLogoGenerator.getLogo( dir.resolve( "missing.png" ).toString(), null, 40, true, false, false, false, false ) );
        // A .png name with text content. ImageIO cannot decode it, so no logo results.
        Path text = Files.writeString( dir.resolve( "text.png" ), "no image" );
        assertNull( ProductLogoGenerator.getLogo( text.toString(), null, 40, true, false, false, false, false ) );

        // the registered provider draws the logo for its title
        assertEquals( "17x40 ff0000ff", describe( read( ProductLogoGenerator.generateProductLogo( null, "Provided", 40, false, false, false, false ) ) ) );
    }

    /**
     * Worked example for the provider's 7-pixel-wide image: with 5 on each side the logo is 17
     * wide, and x = 8 lies in the blue columns 5 to 11.
     */
    private static String describe( BufferedImage image ) {
        return image.getWidth() + "x" + image.getHeight() + " " + Integer.toHexString( image.getRGB( 8, 20 ) );
    }

    @Test
    void cache() throws Exception {
        // Equal arguments return the very same array, so the bytes are cached by their arguments.
        byte[] first = ProductLogoGenerator.generateProductLogo( null, "Cached", 32, false, false, false, true );
        assertSame( first, ProductLogoGenerator.generateProductLogo( null, "Cached", 32, false, false, false, true ) );
        // Another title gives another array, wider because "Other title" is longer than "Cached".
        byte[] other = ProductLogoGenerator.generateProductLogo( null, "Other title", 32, false, false, false, true );
        assertNotSame( first, other );
        assertTrue( read( other ).getWidth() > read( first ).getWidth() );
        // the vendor logo always names the application
        BufferedImage vendor = read( ProductLogoGenerator.getLogo( null, "Other title", 32, false, false, true, false, false ) );
        // The vendor logo is exactly as wide as the one generated for the title "inetcore",
        // whatever title was passed.
        assertEquals( read( ProductLogoGenerator.generateProductLogo( null, "inetcore", 32, false, false, false, false ) ).getWidth(), vendor.getWidth() );
    }
}
