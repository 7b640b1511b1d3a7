package com.inet.plugin.image;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An user can provide an avatar (profile picture) with the key {@link #BINARYKEY_USERAVATAR}
 */
public class UserAvatar
{

    /**
     * The key to identify that user created an avatar image for him/her self
     */
    public static final BinaryDataKey BINARYKEY_USERAVATAR = new BinaryDataKey("useravatar", false);

    /**
     * Get an avatar for an user. This can be the user picture or a default image
     *
     * @param userGUID the {@link GUID} of the user
     * @return an image as a byte arrays
     */
    public static byte[] getAvatar( GUID userGUID )
    {
        // Default is a 300-pixel generated size, preferring the stored avatar.
        return getAvatar( userGUID, 300, false );
    }

    /**
     * Like {@link #getAvatar(GUID)} but circle
     *
     * @param userGUID for witch user
     * @return image as byte array
     */
    public static byte[] getCircleAvatar( GUID userGUID )
    {
        byte[] avatar = UserAvatar.getAvatar( userGUID );
        if( avatar != null )
        {
            try
            {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream( avatar ) );
                int w = image.getWidth();
                BufferedImage circleBuffer = new BufferedImage( w, image.getHeight(), BufferedImage.TYPE_INT_ARGB );
                // Clip and draw both use the width for height as well, so a square input is
                // assumed. The ARGB buffer leaves the corners transparent, which is why PNG is
                // written.
                Shape clip = new Ellipse2D.Float( 0, 0, w, w );
                Graphics2D g2 = (Graphics2D)circleBuffer.getGraphics();
                g2.setClip( clip );
                g2.drawImage( image, 0, 0, w, w, null );
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write( circleBuffer, "PNG", os );
                avatar = os.toByteArray();
            }
            catch( IOException e )
            {
                LogManager.getApplicationLogger().error( e );
            }
        }
        return avatar;
    }

    /**
     * Get an avatar for an user. This can be the user picture or a default image
     *
     * @param userGUID the {@link GUID} of the user
     * @param size     the size of the quadratic image
     * @param generate get the generated avatar, instead of a user created one
     * @return an image as a byte arrays
     */
    public static byte[] getAvatar( GUID userGUID, int size, boolean generate )
    {
        return getAvatar( userGUID, size, generate, UserManager.getInstance() );
    }

    /**
     * Get an avatar for an user. This can be the user picture or a default image
     *
     * @param userGUID    the {@link GUID} of the user
     * @param size        the size of the quadratic image
     * @param getGenerate get the generated avatar, instead of a user created one
     * @param userManager manager to get data from
     * @return an image as a byte arrays
     */
    public static byte[] getAvatar( GUID userGUID, int size, boolean getGenerate, UserManager userManager )
    {
        try
        {
            if( userGUID == null )
            {
                return IOFunctions.getFileBuffer( UserAvatar.class.getResource( "noimage.png" ) );
            }

            UserAccount userAccount = userManager.getUserAccount( userGUID );
            // Unknown users and guests get the placeholder, not generated initials.
            if( userAccount == null || userAccount.getAccountType() == UserAccountType.Guest )
            {
                return IOFunctions.getFileBuffer( UserAvatar.class.getResource( "noimage.png" ) );
            }

            // Order of choice: stored avatar unless getGenerate, then the generated initials. If
            // an IOException occurs, noimage.png is used. If that cannot be read either, null is
            // returned.
            if( !getGenerate )
            {
                // get the users avatar is set and return it, if it exist
                try( InputStream in = userManager.getBinaryData( userGUID, BINARYKEY_USERAVATAR ) )
                {
                    if( in != null )
                    {
                        return IOFunctions.readBytes( in );
                    }
                }
            }

            // create a new avatar
            BufferedImage avatarImage = createAvatarImage( userAccount.getDisplayName(), size );
            if( avatarImage != null )
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write( avatarImage, "PNG", out );
                return out.toByteArray();
            }
        }
        catch( IOException e )
        {
            LogManager.getApplicationLogger().error( e );
        }

        try
        {
            return IOFunctions.getFileBuffer( UserAvatar.class.getResource( "noimage.png" ) );
        }
        catch( IOException e )
        {
            LogManager.getApplicationLogger().error( e );
            return null;
        }
    }

    private static BufferedImage createAvatarImage( String displayName, int size )
    {
        // Both slash kinds count as separators, and only the text after the last one is used. For
        // example, "Group\First Last" becomes "First Last".
        String fullname = displayName.replace( '/', '\\' );
        int endPos = fullname.lastIndexOf( '\\' );
        if( endPos >= 0 )
        {
            fullname = fullname.substring( endPos + 1 );
        }
        return renderInitials( fullname, size );
    }

    /**
     * Get the initials of user name by taking the first letter of each name part and the upper case letters of his
     * name.
     */
    private static BufferedImage renderInitials( String fullname, int size )
    {
        // An opaque image whose background is filled completely, so no alpha is needed.
        BufferedImage avatarImage = new BufferedImage( size, size, BufferedImage.TYPE_3BYTE_BGR );
        Graphics g = avatarImage.getGraphics();

        Font font = g.getFont();

        // find initials in full name by space as delimiters
        String[] names = fullname.split( " |-" );
        StringBuilder initialBuilder = new StringBuilder( names.length );
        for( String name : names )
        {
            if( name.isEmpty() )
            {
                continue;
            }
            for( int i = 0; i < name.length(); i++ )
            {
                char character = name.charAt( i );
                if( font.canDisplay( character ) ) // prevent emoji chars
                {
                    // Takes the first displayable character of each part, every ASCII capital, and
                    // the first displayable character overall even if it comes later in a part.
                    // For example, "deV ops-Team" gives "dVoT", which becomes "DVOT".
                    if( initialBuilder.length() == 0 || i == 0 || character >= 'A' && character <= 'Z' )
                    {
                        initialBuilder.append( character );
                    }
                }
            }
        }
        String initials = initialBuilder.toString().toUpperCase();
        // create and fill background image
        Color color = hashToColor( fullname );
        g.setColor( color );
        g.fillRect( 0, 0, avatarImage.getWidth(), avatarImage.getHeight() );
        if( !initials.isEmpty() )
        {
            ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

            // calculate font size, begin with max size of the image
            TextLayout layout = null;
            double stringWidth = size;
            double stringHeight = size;
            float fontSize = size;
            double fontSizeFactor = initials.length() == 1 ? 0.6 : 0.75;
            // The loop always runs at least once, because width and height start equal to size.
            // This guarantees layout is set. Width must stay under 60% of the image for one
            // initial and 75% for more; height must always stay under 60%.
            while( stringWidth >= avatarImage.getWidth( null ) * fontSizeFactor || stringHeight >= avatarImage.getHeight( null ) * 0.6 )
            {
                font = font.deriveFont( --fontSize );
                layout = new TextLayout( initials, font, ( (Graphics2D)g ).getFontRenderContext() );
                stringWidth = layout.getBounds().getWidth();
                stringHeight = layout.getBounds().getHeight();
            }
            g.setFont( font );

            // center text
            int xCentered = (int)( ( avatarImage.getWidth( null ) - stringWidth ) / 2.0 - ( layout == null ? 0 : layout.getBounds().getX() ) );
            // text is drawn from baseline
            int yCentered = (int)( ( avatarImage.getHeight( null ) + stringHeight ) / 2.0 );

            // draw initials in white
            g.setColor( Color.WHITE );
            g.drawString( initials, xCentered, yCentered );
        }
        return avatarImage;
    }

    private static Color hashToColor( String str )
    {
        Color color = null;

        final int minRGB = 60;
        final int maxRGB = 160;
        int range = maxRGB - minRGB;
        // The remainder lies in (-600, 600), so abs cannot overflow and rgbHash is always 0..599.
        // That covers all six cases below, so the color is never null. The same name always gets
        // the same color. For example, rgbHash 150 is case 1: red 110, green 60, blue 160.
        int rgbHash = Math.abs( str.hashCode() % ( 6 * range ) );

        switch( rgbHash / range )
        {
            case 0:
                // from red to red/blue
                color = new Color( maxRGB, minRGB, minRGB + rgbHash );
                break;
            case 1:
                // from red/blue to blue
                color = new Color( maxRGB - ( rgbHash - range ), minRGB, maxRGB );
                break;
            case 2:
                // from blue to green/blue
                color = new Color( minRGB, minRGB + ( rgbHash - 2 * range ), maxRGB );
                break;
            case 3:
                // from green/blue to green
                color = new Color( minRGB, maxRGB, maxRGB - ( rgbHash - 3 * range ) );
                break;
            case 4:
                // from green to red/green
                color = new Color( minRGB + ( rgbHash - 4 * range ), maxRGB, minRGB );
                break;
            case 5:
                // from red/green to red
                color = new Color( maxRGB, maxRGB - ( rgbHash - 5 * range ), minRGB );
                break;
        }

        return color;
    }

    /**
     * Generate and return image that may be cropped
     *
     * @param imageStream stream with image-data to be used
     * @param imageWidth  original width
     * @param imageHeight original height
     * @param imageLeft   cropping left position
     * @param imageTop    cropping top position
     * @return resulting image
     * @throws Exception if some error occurs
     */
    public static byte[] createScaledUserImage( InputStream imageStream, int imageWidth, int imageHeight, int imageLeft, int imageTop ) throws Exception
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        BufferedImage image = null;
        if( imageStream != null )
        {
            int orientation = -1; // default is "not available"

            try( ImageInputStream iis = ImageIO.createImageInputStream(imageStream) )
            {
                Iterator readers = ImageIO.getImageReaders(iis);
                // Only the first matching reader is tried.
                if( readers != null && readers.hasNext() )
                {
                    ImageReader reader = (ImageReader)readers.next();
                    if( reader != null )
                    {
                        reader.setInput(iis);
                        if( reader.getNumImages(true) > 0 )
                        {
                            image = reader.read(0);
                        }
                        try
                        {
                            IIOMetadata metadata = reader.getImageMetadata(0);
                            if (metadata.isStandardMetadataFormatSupported())
                            {
                                // This is the native JPEG metadata format. For other image formats
                                // this call throws, the catch below absorbs it, and the
                                // orientation stays -1.
                                Node tree = metadata.getAsTree("javax_imageio_jpeg_image_1.0");
                                NodeList nl = tree.getChildNodes();
                                for (int i = 0; i < nl.getLength(); i++)
                                {
                                    if ("markerSequence".equals(nl.item(i).getNodeName()))
                                    {
                                        NodeList markerList = nl.item(i).getChildNodes();
                                        for (int j = 0; j < markerList.getLength(); j++)
                                        {
                                            IIOMetadataNode markerNode = (IIOMetadataNode)markerList.item(j);
                                            byte[] data = (byte[])markerNode.getUserObject();
                                            if (data != null)
                                            {
                                                byte[] n2 = new byte[4];
                                                ByteBuffer.wrap( data ).get( n2 );
                                                // Only an APP segment whose data starts with "Exif"
                                                // is parsed. Other markers are skipped.
                                                if ("Exif".equals( new String( n2 ) ) )
                                                {
                                                    orientation = readExifOrientation( data );
                                                }
                                                // Stop at the first marker that yields an
                                                // orientation. Markers without the tag return -1 and
                                                // the scan goes on.
                                                if ( orientation != -1 )
                                                {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if ( orientation != -1 )
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            LogManager.getApplicationLogger().debug("Error reading user image meta data");
                            LogManager.getApplicationLogger().debug(t);
                        }
                    }
                }

                // An unreadable stream gives null, while a null stream gives an empty array below.
                if( image == null )
                {
                    return null;
                }
                int imageWidthSource = image.getWidth();
                int imageHeightSource = image.getHeight();

                if ( orientation != -1 )
                {
                    AffineTransform transform = new AffineTransform();
                    switch ( orientation )
                    {
                        case 2: // Flip X
                            transform.scale( -1.0, 1.0 );
                            transform.translate( -imageWidthSource, 0 );
                            break;
                        case 3: // PI rotation
                            transform.translate( imageWidthSource, imageHeightSource );
                            transform.rotate( Math.PI );
                            break;
                        case 4: // Flip Y
                            transform.scale( 1.0, -1.0 );
                            transform.translate( 0, -imageHeightSource );
                            break;
                        // The scale is applied to points first, then the rotation. Together they
                        // map (x,y) to (y,x), a transpose, so no translation is needed.
                        case 5: // - PI/2 and Flip X
                            transform.rotate( -Math.PI / 2 );
                            transform.scale( -1.0, 1.0 );
                            break;
                        // The rotation maps (x,y) to (-y,x), and translating by the height brings
                        // this back into [0,H]×[0,W].
                        case 6: // PI/2 and translate by height
                            transform.translate( imageHeightSource, 0 );
                            transform.rotate( Math.PI / 2 );
                            break;
                        // The net effect maps (x,y) to (H-y, W-x), which stays inside [0,H]×[0,W].
                        case 7: // 3*PI/2 and Flip X
                            transform.scale( -1.0, 1.0 );
                            transform.translate( -imageHeightSource, 0 );
                            transform.translate( 0, imageWidthSource );
                            transform.rotate( 3 * Math.PI / 2 );
                            break;
                        // Maps (x,y) to (y, W-x).
                        case 8: // 3*PI/2
                            transform.translate( 0, imageWidthSource );
                            transform.rotate( 3 * Math.PI / 2 );
                            break;
                        // Orientation 1 and unknown values keep the identity transform, but the
                        // image is still redrawn into a new buffer.
                        default:
                            break;
                    }

                    AffineTransformOp op = new AffineTransformOp( transform, AffineTransformOp.TYPE_BICUBIC );
                    // The op is used only to build a destination whose bounds follow the
                    // transform, so width and height swap for orientations 5 to 8. The drawing
                    // itself is done through Graphics with the same transform. Grayscale keeps its
                    // source color model; for anything else, null lets the op choose one.
                    BufferedImage destinationImage = op.createCompatibleDestImage( image, ( image.getType() == BufferedImage.TYPE_BYTE_GRAY ) ? image.getColorModel() : null );
                    Graphics2D g = (Graphics2D)destinationImage.getGraphics();
                    g.setTransform( transform );
                    g.drawImage(image, 0, 0, null );
                    g.dispose();
                    image = destinationImage;
                    // Read the size again, because the rotated image can have width and height
                    // swapped.
                    imageWidthSource = image.getWidth();
                    imageHeightSource = image.getHeight();
                }

                // The ratios convert on-screen crop coordinates into source pixels. For example, a
                // source 1200 wide shown at 600 gives a ratio of 2, so imageLeft -50 starts the
                // crop at source x 100 and spans 600 source pixels. imageWidth and imageHeight
                // must be non-zero.
                double widthRatio = (double)imageWidthSource / (double)imageWidth;
                double heightRatio = (double)imageHeightSource / (double)imageHeight;

                // Only the width ratio picks the branch. Below 1 the source is smaller than
                // displayed, so it is upscaled straight into the 300×300 result.
                if (widthRatio < 1)
                {
                    BufferedImage buffImage = new BufferedImage( 300, 300, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = (Graphics2D)buffImage.getGraphics();
                    g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                    g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
                    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
                    g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );

                    g2d.drawImage(
                            image,
                            0,
                            0,
                            300,
                            300,
                            (int)Math.round((double)(-imageLeft) * widthRatio),
                            (int)Math.round((double)(-imageTop) * heightRatio),
                            (int)Math.round((double)(-imageLeft) * widthRatio) + (int)Math.round((double)(300) * widthRatio),
                            (int)Math.round((double)(-imageTop) * heightRatio) + (int)Math.round((double)(300) * heightRatio),
                            null);
                    g2d.dispose();
                    image = buffImage;
                }
                else
                {
                    int resultWidth = (int)Math.round((double)(300) * widthRatio);
                    int resultHeight = (int)Math.round((double)(300) * heightRatio);
                    int imageLeft2 = (int)Math.round((double)(-imageLeft) * widthRatio);
                    int imageTop2 = (int)Math.round((double)(-imageTop) * heightRatio);

                    // the intermediate buffer never needs more pixels than the source image provides
                    int bufferWidth = Math.min( resultWidth, Math.max( imageWidthSource, 300 ) );
                    int bufferHeight = Math.min( resultHeight, Math.max( imageHeightSource, 300 ) );

                    BufferedImage buffImage1 = new BufferedImage( bufferWidth, bufferHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics g1 = buffImage1.getGraphics();
                    g1.drawImage(
                            image,
                            0,
                            0,
                            bufferWidth,
                            bufferHeight,
                            imageLeft2,
                            imageTop2,
                            imageLeft2 + resultWidth,
                            imageTop2 + resultHeight,
                            null);
                    g1.dispose();
                    Image scaledInstance = buffImage1.getScaledInstance( 300, 300, Image.SCALE_SMOOTH );
                    BufferedImage buffImage2 = new BufferedImage( 300, 300, BufferedImage.TYPE_INT_ARGB);
                    Graphics g2 = buffImage2.getGraphics();
                    g2.drawImage(scaledInstance,0,0, null);
                    g2.dispose();
                    image = buffImage2;
                }
                ImageIO.write( image, "PNG", result );
            }
        }
        // Empty when imageStream was null.
        return result.toByteArray();
    }

    /**
     * Reads the image orientation from the data of a EXIF marker
     *
     * @param data The data of the EXIF marker
     * @return orientation  1: Horizontal (normal) <br>
     *                      2: Mirror horizontal. <br>
     *                      3: Rotate 180. <br>
     *                      4: Mirror vertical. <br>
     *                      5: Mirror horizontal and rotate 270 CW. <br>
     *                      6: Rotate 90 CW. <br>
     *                      7: Mirror horizontal and rotate 90 CW. <br>
     *                      8: Rotate 270 CW. <br>
     *         -1 if not defined
     */
    private static int readExifOrientation( byte[] data )
    {
        if( data == null || data.length == 0 )
        {
            return -1;
        }

        ByteBuffer buffer = ByteBuffer.wrap( data );

        // Standard Header
        int magicNumber = buffer.getInt();
        // Any header mismatch throws. The caller catches Throwable, logs at debug level and leaves
        // the orientation at -1, so the image is used unrotated.
        if( magicNumber != 0x45786966 ) // "Exif"
        {
            throw new IllegalArgumentException( "Invalid EXIF Header!" );
        }

        // Exif Header
        short zeroed = buffer.getShort();
        if( zeroed != 0x00 )
        {
            throw new IllegalArgumentException( "Invalid EXIF Header!" );
        }

        // TIFF Header
        ByteBuffer tiffData = buffer.slice();
        // The slice makes position 0 the start of the TIFF header, because every offset inside
        // TIFF data, including the IFD offset read below, is counted from there. Both byte order
        // marks read the same in either order, so the buffer's default big-endian order cannot
        // misread them.
        switch( tiffData.getShort() )
        {
            case 0x4949: // II
                tiffData.order( ByteOrder.LITTLE_ENDIAN );
                break;
            case 0x4d4d: // MM
                tiffData.order( ByteOrder.BIG_ENDIAN );
                break;
            default:
                throw new IllegalArgumentException( "Invalid byte order!" );
        }
        if( tiffData.getShort() != 0x2A )
        {
            throw new IllegalArgumentException( "Invalid TIFF Header!" );
        }

        // The IFD offset is relative to the TIFF header, so it is used as an absolute position in
        // the slice.
        tiffData.position( tiffData.getInt() );

        // IFD
        int tags = tiffData.getShort() & 0xFFFF;
        for( int i = 0; i < tags; i++ )
        {
            // Each IFD entry is 12 bytes: tag (2), type (2), count (4), value (4). The tag is read
            // as a signed short, which still matches 0x112 because that value is positive.
            int tag = tiffData.getShort();
            if( tag == 0x112 ) // Orientation
            {
                // skip type and count
                tiffData.position(tiffData.position() + 6);
                // Orientation values 1 to 8 fit in one byte, so only the low 8 bits of the 16-bit
                // value are kept.
                return tiffData.getShort() & 0xFF; // the uint8_t value
            }
            else // skip the rest of the tag
            {
                // Skips type, count and value (10 bytes) to land on the next entry's tag.
                tiffData.position(tiffData.position() + 10);
            }
        }
        return -1;
    }
}
