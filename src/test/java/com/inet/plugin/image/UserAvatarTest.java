/*
 * Starts the test server once, creates user accounts through the UserManager, and checks
 * UserAvatar in three ways. It scales uploaded images into a 300x300 frame, returns a stored
 * picture unchanged or cut to a circle, and otherwise draws an avatar whose colour depends on the
 * name. halves builds a test image that is red on the left and blue on the right, and red tells
 * the two colours apart at a pixel. Pictures are stored under BINARYKEY_USERAVATAR, which
 * getAvatar reads.
 */
package com.inet.plugin.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A user's picture, stored with the user manager of the server, and the avatar drawn from the name otherwise.
 */
public class UserAvatarTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static GUID user( UserAccountType type, String first, String last ) {
        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_FIRSTNAME, first );
        data.put( UsersAndGroups.FIELD_LASTNAME, last );
        // Each call creates a new account, even for equal names. generatedAvatars relies on this
        // to compare two different users with the same name.
        return UserManager.getInstance().createUserAccount( type, data ).getID();
    }

    /** An image with the left half red and the right half blue. */
    private static BufferedImage halves( int width, int height ) {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics g = image.getGraphics();
        g.setColor( Color.RED );
        g.fillRect( 0, 0, width / 2, height );
        g.setColor( Color.BLUE );
        // The fill runs past the image width and is clipped, so the right half is blue. For odd
        // widths the left half gets the smaller share.
        g.fillRect( width / 2, 0, width, height );
        return image;
    }

    private static byte[] write( BufferedImage image, String format ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, format, out );
        return out.toByteArray();
    }

    private static BufferedImage read( byte[] data ) throws IOException {
        return ImageIO.read( new ByteArrayInputStream( data ) );
    }

    private static boolean red( BufferedImage image, int x, int y ) {
        Color c = new Color( image.getRGB( x, y ) );
        // Loose thresholds, because JPEG compression and scaling blur the colours.
        return c.getRed() > 200 && c.getBlue() < 60;
    }

    @Test
    void storeAndGetPicture() throws Exception {
        GUID anna = user( UserAccountType.Standard, "Anna", "Berg" );
        // a 600x400 upload shown 450x300 and moved 150 pixels to the left in the 300x300 frame
        byte[] picture = UserAvatar.createScaledUserImage( new ByteArrayInputStream( write( halves( 600, 400 ), "PNG" ) ), 450, 300, -150, 0 );
        BufferedImage scaled = read( picture );
        assertEquals( "300x300", scaled.getWidth() + "x" + scaled.getHeight() );
        // Worked example: 600x400 shown at 450x300 puts red on columns 0 to 224. Moved by -150,
        // the frame shows columns 150 to 449, so frame columns 0 to 74 are red, a quarter of 300.
        assertTrue( red( scaled, 30, 150 ) && !red( scaled, 200, 150 ), "a quarter of the frame is red" );

        // Once a picture is stored, getAvatar returns exactly these bytes.
        UserManager.getInstance().storeBinaryData( anna, UserAvatar.BINARYKEY_USERAVATAR, new ByteArrayInputStream( picture ) );
        assertArrayEquals( picture, UserAvatar.getAvatar( anna ) );
        BufferedImage circle = read( UserAvatar.getCircleAvatar( anna ) );
        // The corner lies outside the circle and is fully transparent.
        assertEquals( 0, circle.getRGB( 2, 2 ) >>> 24 ); // outside of the circle
        // Inside the circle, the pixels equal those of the stored picture.
        assertEquals( scaled.getRGB( 30, 150 ), circle.getRGB( 30, 150 ) );
    }

    @Test
    void generatedAvatars() throws Exception {
        GUID anna = user( UserAccountType.Standard, "Anna", "Berg" );
        // With no picture stored, an avatar is drawn from the name.
        BufferedImage avatar = read( UserAvatar.getAvatar( anna ) );
        assertEquals( "300x300", avatar.getWidth() + "x" + avatar.getHeight() );
        int background = avatar.getRGB( 0, 0 );
        assertFalse( background == 0xFFFFFFFF );
        int white = 0;
        // Scans the middle row, where the initials are drawn.
        for( int x = 0; x < 300; x++ ) {
            white += avatar.getRGB( x, 150 ) == 0xFFFFFFFF ? 1 : 0;
        }
        assertTrue( white > 20, "white initials in the middle" );
        // The size argument sets the width of the generated avatar.
        assertEquals( 64, read( UserAvatar.getAvatar( anna, 64, false ) ).getWidth() );
        // the same name gives the same color, another name another one
        assertEquals( background, read( UserAvatar.getAvatar( user( UserAccountType.Standard, "Anna", "Berg" ) ) ).getRGB( 0, 0 ) );
        // Another name must give another background colour.
        assertFalse( background == read( UserAvatar.getAvatar( user( UserAccountType.Standard, "Otto", "Lang" ) ) ).getRGB( 0, 0 ) );

        // asked for the generated one although a picture is stored
        UserManager.getInstance().storeBinaryData( anna, UserAvatar.BINARYKEY_USERAVATAR, new ByteArrayInputStream( write( halves( 300, 300 ), "PNG" ) ) );
        // The last argument true forces the drawn avatar, so the corner shows the name colour, not
        // the stored red.
        assertEquals( background, read( UserAvatar.getAvatar( anna, 300, true ) ).getRGB( 0, 0 ) );

        // no user, an unknown user or a guest: the neutral image
        byte[] noimage = UserAvatar.class.getResourceAsStream( "noimage.png" ).readAllBytes();
        // A null user, a GUID with no account and a guest all get the same bytes as the
        // noimage.png resource.
        assertArrayEquals( noimage, UserAvatar.getAvatar( null ) );
        assertArrayEquals( noimage, UserAvatar.getAvatar( GUID.generateNew() ) );
        assertArrayEquals( noimage, UserAvatar.getAvatar( user( UserAccountType.Guest, "Gast", "Zugang" ) ) );
    }

    @Test
    void uploads() throws Exception {
        // a photo taken turned: EXIF orientation 6 turns it 90 degrees clockwise, the red half comes on top
        byte[] jpeg = write( halves( 200, 200 ), "JPEG" );
        // The puts fill all 36 allocated bytes, so array() yields the segment with no spare bytes.
        ByteBuffer exif = ByteBuffer.allocate( 36 ).putShort( (short)0xFFE1 ).putShort( (short)34 ).put( "Exif\0\0MM".getBytes() ).putShort( (short)42 ).putInt( 8 )
                        .putShort( (short)1 ).putShort( (short)0x112 ).putShort( (short)3 ).putInt( 1 ).putShort( (short)6 ).putShort( (short)0 ).putInt( 0 );
        // A JPEG starts with a 2-byte start marker and then the marker of its first segment. Bytes
        // 4 and 5 hold that segment's big-endian length, which counts the two length bytes
        // themselves, so the segment ends at 4 + length; a length of 16 ends it at 20.
        int app0End = 4 + ((jpeg[4] & 0xFF) << 8 | jpeg[5] & 0xFF);
        ByteArrayOutputStream turned = new ByteArrayOutputStream();
        // The new segment is spliced in right after the first segment, and the rest of the JPEG
        // follows unchanged.
        turned.write( jpeg, 0, app0End );
        turned.write( exif.array() );
        turned.write( jpeg, app0End, jpeg.length - app0End );
        // smaller than shown: scaled up to the frame
        BufferedImage upload = read( UserAvatar.createScaledUserImage( new ByteArrayInputStream( turned.toByteArray() ), 300, 300, 0, 0 ) );
        // 200 pixels scaled up to 300. After a clockwise turn, the left red half lies on top, so
        // (250,50) is red and (50,250) is not.
        assertTrue( red( upload, 250, 50 ) && !red( upload, 50, 250 ), "red on top" );
        // The same image without the inserted segment keeps red on the left.
        upload = read( UserAvatar.createScaledUserImage( new ByteArrayInputStream( jpeg ), 300, 300, 0, 0 ) );
        assertTrue( red( upload, 50, 250 ) && !red( upload, 250, 50 ), "red on the left" );

        // no image data
        assertNull( UserAvatar.createScaledUserImage( new ByteArrayInputStream( "no image".getBytes() ), 300, 300, 0, 0 ) );
        // A null stream gives an empty array, while undecodable data gives null.
        assertEquals( 0, UserAvatar.createScaledUserImage( null, 300, 300, 0, 0 ).length );
    }
}
