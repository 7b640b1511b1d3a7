package com.inet.lib.swing;

import com.inet.lib.core.LibBase;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Sets the icon of an application window from an image file. Besides the formats of {@link ImageIO}, Windows icon
 * files (.ico) with several sizes are read; each size becomes one icon image of the window.
 */
public class WindowIcon {

    /**
     * No instances.
     */
    private WindowIcon() {
    }

    /**
     * Sets the icon images of the window and, where supported, the icon of the application in the task bar or dock.
     * Errors on reading are logged.
     *
     * @param window the window
     * @param url the image file, .ico or a format of ImageIO; nothing happens if null
     */
    public static void setApplicationIcon( Window window, URL url ) {
        if( url == null ) {
            return;
        }
        try {
            List<Image> images = readImages( url );
            if( images.isEmpty() ) {
                LibBase.getInstance().getLogHandler().warn( "No icon image in " + url );
                return;
            }
            window.setIconImages( images );
            // The task bar or dock shows a single image, so the widest one is chosen.
            if( Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported( Taskbar.Feature.ICON_IMAGE ) ) {
                Image largest = images.get( 0 );
                for( Image image : images ) {
                    if( image.getWidth( null ) > largest.getWidth( null ) ) {
                        largest = image;
                    }
                }
                Taskbar.getTaskbar().setIconImage( largest );
            }
        } catch( IOException | RuntimeException e ) {
            LibBase.getInstance().getLogHandler().warn( "Icon " + url + " not readable: " + e );
        }
    }

    /**
     * Reads all images of an image file.
     *
     * @param url the file
     * @return the images
     * @throws IOException if reading fails
     */
    static List<Image> readImages( URL url ) throws IOException {
        byte[] data;
        try( InputStream in = url.openStream() ) {
            data = in.readAllBytes();
        }
        List<Image> images = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
        // An icon file starts with the reserved value 0 and the type 1, followed by the image
        // count at offset 4.
        if( data.length >= 6 && buf.getShort( 0 ) == 0 && buf.getShort( 2 ) == 1 ) {
            // Windows icon: directory of 16 byte entries, each with size and offset of a PNG or a bitmap
            int count = buf.getShort( 4 ) & 0xFFFF;
            for( int i = 0; i < count; i++ ) {
                // The 6 byte header comes first. For example, the entry i = 2 starts at 38, with
                // the size at 46 and the offset at 54.
                int entry = 6 + 16 * i;
                int size = buf.getInt( entry + 8 );
                int offset = buf.getInt( entry + 12 );
                BufferedImage image = readIconImage( data, offset, size );
                if( image != null ) {
                    images.add( image );
                }
            }
        } else {
            BufferedImage image = ImageIO.read( new ByteArrayInputStream( data ) );
            if( image != null ) {
                images.add( image );
            }
        }
        return images;
    }

    /**
     * Reads one image of an icon file. A bitmap is stored without file header and with twice its height (image and
     * transparency mask); it gets a file header and its own height to be read as BMP.
     *
     * @param data the icon file
     * @param offset the start of the image
     * @param size the length of the image
     * @return the image, or null if not readable
     * @throws IOException if reading fails
     */
    private static BufferedImage readIconImage( byte[] data, int offset, int size ) throws IOException {
        // A PNG image starts with the byte 0x89 followed by 'P'. Otherwise the entry holds a
        // bitmap info header.
        if( data[offset] == (byte)0x89 && data[offset + 1] == 'P' ) {
            return ImageIO.read( new ByteArrayInputStream( data, offset, size ) );
        }
        ByteBuffer dib = ByteBuffer.wrap( data, offset, size ).slice().order( ByteOrder.LITTLE_ENDIAN );
        // These are fields of the bitmap info header: header size at 0, bits per pixel at 14,
        // colors used at 32.
        int headerSize = dib.getInt( 0 );
        int bitCount = dib.getShort( 14 );
        int colorsUsed = dib.getInt( 32 );
        // Four bytes per palette color. When colors used is 0, images with 8 bits or fewer have
        // the full palette (8 bits give 256 * 4 = 1024 bytes), and deeper images have none.
        int paletteSize = 4 * (colorsUsed != 0 ? colorsUsed : bitCount <= 8 ? 1 << bitCount : 0);
        ByteBuffer bmp = ByteBuffer.allocate( 14 + size ).order( ByteOrder.LITTLE_ENDIAN );
        // 14 byte BMP file header: "BM", the file length, 4 reserved bytes, and the offset of the
        // pixels behind header and palette.
        bmp.put( (byte)'B' ).put( (byte)'M' ).putInt( 14 + size ).putInt( 0 ).putInt( 14 + headerSize + paletteSize );
        bmp.put( data, offset, size );
        // The height at offset 8 of the info header, now at 22, counts image and mask; for example
        // 64 becomes 32.
        bmp.putInt( 14 + 8, dib.getInt( 8 ) / 2 );
        return ImageIO.read( new ByteArrayInputStream( bmp.array() ) );
    }
}
