package com.inet.plugin.image;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Generates the product logo
 *
 */
public class ProductLogoGenerator
{
    /**
     * Setting for configuring a custom logo
     */
    private static final ConfigValue<String> logoUrlSetting = new ConfigValue<>( ConfigKey.IMPRINT_LOGO_URL );

    /**
     * Setting for enabling creation of logos with title
     */
    private static final ConfigValue<Boolean> logoWithTextSetting = new ConfigValue<>( ConfigKey.IMPRINT_LOGO_WITH_TEXT );

    /**
     * Map for caching previously generated logos with text for the same height
     */
    private static HashMap<Integer, byte[]> textLogoCache = new HashMap<>();

    /**
     * Map for caching previously generated vendor logos for the same height
     */
    private static HashMap<Integer, byte[]> vendorLogoCache = new HashMap<>();

    /**
     * Map for caching previously generated logos without text for the same height
     */
    private static HashMap<Integer, byte[]> iconLogoCache = new HashMap<>();

    /**
     * The title, logo URL and icon-only flag the cached logos were made for. The caches are keyed
     * by height only, so a change here clears them.
     */
    private static String cachedTitle = null;

    private static String cachedLogoUrl = null;

    private static Boolean cachedIconOnly = null;

    /**
     * Creates the Image data for the logo
     * 
     * @param providedLogoURL the logo URL to use, null uses the configured one
     * @param title on the logo
     * @param targetHeight the height of the logo
     * @param icononly if true, the logo is returned without text
     * @param inverseTextColor if true, the color for the text is inverted
     * @param vendorLogo if true, the vendor logo with the application name is created
     * @param fallbackToGenerated produce a logo if no other can be found; without this only found images will be returned
     * @param cacheLogo if true the generated logos are saved so they not to generated again
     * @return the image or null if fallbackToGenerated is false and no logo was found
     */
    public static byte[] getLogo(String providedLogoURL, String title, int targetHeight, boolean icononly, boolean inverseTextColor, boolean vendorLogo, boolean fallbackToGenerated, boolean cacheLogo)
    {
        URL logoUrl = null;
        // A vendor logo ignores the provided URL and the setting, so the default logo of the
        // application is used.
        if( !vendorLogo )
        {
            String urlstring = providedLogoURL;
            // The text setting is applied only when the URL comes from the configuration. An
            // icononly of true from the caller is never turned off.
            if( urlstring == null )
            {
                urlstring = logoUrlSetting.get();
                if( !icononly )
                {
                    icononly = !logoWithTextSetting.get();
                }
            }
            // Set logo url
            if( !StringFunctions.isEmpty( urlstring ) )
            {
                URL url = IOFunctions.getURLFromString( urlstring );
                // http and https URLs are taken without checking whether they can be read. A local
                // file found below still replaces such a URL.
                if( "http".equals( url.getProtocol() ) || "https".equals( url.getProtocol() ) )
                {
                    logoUrl = url;
                }
                // Paths.get can fail for strings such as URLs. That failure only means the string
                // is not a local file.
                try
                {
                    Path logoPath = Paths.get( urlstring );
                    if( !logoPath.isAbsolute() )
                    {
                        // A relative path is resolved against the persistence folder first.
                        logoPath = Persistence.getInstance().getPersistenceFolder().resolve( urlstring );
                        if( logoPath.toFile().exists() )
                        {
                            logoUrl = logoPath.toUri().toURL();
                        }
                    }
                    else
                    {
                        if( logoPath.toFile().exists() )
                        {
                            logoUrl = logoPath.toUri().toURL();
                        }
                    }
                }
                catch( Exception ex )
                {
                    // ignore
                }
                try
                {
                    // Last try: the string as a local path, only if nothing was found before.
                    if( logoUrl == null && Paths.get( urlstring ).toFile().isFile() )
                    {
                        logoUrl = IOFunctions.getFileURL( urlstring );
                    }
                }
                catch( IOException ex )
                {
                    LogManager.getApplicationLogger().debug( ex );
                }
            }
            // Without a wanted logo (the url or the location) we don't need to create a generated logo if no one should be generated
            if( logoUrl == null && !fallbackToGenerated )
            {
                return null;
            }
        }
        // use url if set and found, if not found or not set the default logo of the application is used
        return generateProductLogo( logoUrl, title, targetHeight, icononly, inverseTextColor, vendorLogo, cacheLogo );
    }

    /**
     * Creates a product logo in the form of a PNG with full alpha channel. If data was created earlier for the same
     * height, the previous result will be returned from cache.
     * 
     * @param logoURL the URL to the logo image
     * @param title the title displayed on the generated logo
     * @param targetHeight the height of the logo
     * @param icononly true to create the product logo without the text
     * @param inverseTextColor true to invert the text color to match the light theme
     * @param vendorLogo if true, the vendor logo with the application name is created
     * @param cacheLogo if true, a cached image is used, otherwise a new image is created
     * @return the image data.
     */
    @SuppressWarnings({ "unchecked", "unused" } )
    public static byte[] generateProductLogo( URL logoURL, String title, int targetHeight, boolean icononly, boolean inverseTextColor, boolean vendorLogo, boolean cacheLogo )
    {
        try
        {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            ApplicationDescription appDesc = pluginManager.getSingleInstance( ApplicationDescription.class );
            RemoteGuiInformation rgi = appDesc.getRemoteGuiInformation();
            if( logoURL == null )
            {
                logoURL = rgi.getLogoURL();
            }
            if( title == null )
            {
                title = rgi.getTitle();
            }

            if( StringFunctions.isEmpty( title ) )
            {
                title = appDesc.getApplicationName();
            }
            HashMap<Integer, byte[]> cache = textLogoCache;
            // Changing the title clears only the text cache. Changing the URL or the icon flag
            // clears both text and icon caches. The vendor cache is never cleared.
            if( cacheLogo )
            {
                if( cachedTitle == null || !cachedTitle.equals( title ) )
                {
                    textLogoCache.clear();
                    cachedTitle = title;
                }
                if( cachedLogoUrl == null || !cachedLogoUrl.equals( logoURL.toString() ) )
                {
                    textLogoCache.clear();
                    iconLogoCache.clear();
                    cachedLogoUrl = logoURL.toString();
                }
                if( cachedIconOnly == null || cachedIconOnly.booleanValue() != icononly )
                {
                    textLogoCache.clear();
                    iconLogoCache.clear();
                    cachedIconOnly = Boolean.valueOf( icononly );
                }
            }
            // Set after the cache check, so the check above compares the original title.
            if( vendorLogo )
            {
                title = appDesc.getApplicationName();
                cache = vendorLogoCache;
            }

            // The logo takes three quarters of the height. Height 40 gives 30, with a padding of
            // (40 - 30) / 2 = 5 above and below.
            int logoTargetHeight = targetHeight * 3 / 4;

            BufferedImage image = null;
            ProductLogoProvider provider = pluginManager.getOptionalInstance( ProductLogoProvider.class );
            if( provider != null )
            {
                image = provider.provideLogo( title, logoTargetHeight, icononly, inverseTextColor );
            }
            // An image from a provider is drawn as it is, without text, even when icononly is
            // false.
            if( icononly || image != null )
            {
                // Images from a provider are never cached.
                boolean useIconCache = cacheLogo && image == null;
                byte[] bytes = useIconCache ? iconLogoCache.get( Integer.valueOf( targetHeight ) ) : null;
                if( bytes == null )
                {
                    Image logoImage;
                    int logoWidth;
                    if( image != null )
                    {
                        logoImage = image;
                        logoWidth = image.getWidth();
                    }
                    else
                    {
                        image = ImageIO.read( logoURL );
                        if( image == null )
                        {
                            throw new FileNotFoundException( logoURL.toString() );
                        }
                        double logoRatio = image.getWidth() / (double)image.getHeight();
                        // Keeps the aspect ratio: a 200x100 image at logo height 30 is 60 wide.
                        logoWidth = (int)Math.round( logoRatio * logoTargetHeight );
                        // create scaled logo
                        logoImage = image.getScaledInstance( logoWidth, logoTargetHeight, Image.SCALE_SMOOTH );
                    }

                    int paddingY = (targetHeight - logoTargetHeight) / 2;
                    // Padding on both sides: 60 + 2 * 5 = 70.
                    int width = (int)Math.ceil( logoWidth + paddingY * 2 );
                    image = createImage( width, targetHeight );
                    Graphics2D imageGraphics = (Graphics2D)image.getGraphics();
                    applyRenderingHints( imageGraphics );
                    // draw scaled logo
                    imageGraphics.drawImage( logoImage, paddingY, paddingY, logoWidth, logoTargetHeight, /* observer= */null );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write( image, "PNG", baos );
                    bytes = baos.toByteArray();
                    if( useIconCache )
                    {
                        iconLogoCache.put( Integer.valueOf( targetHeight ), bytes );
                    }
                    else
                    {
                        return bytes;
                    }
                }
                return bytes;
            }
            else
            {
                // The sign of the key marks the text color, so normal and inverted logos of the
                // same height are cached separately.
                Integer integer = Integer.valueOf( targetHeight * (inverseTextColor ? -1 : 1) );
                byte[] bytes = cacheLogo ? cache.get( integer ) : null;
                if( bytes == null )
                {
                    // Temporary canvas, used only to measure the text. At height 40 it is 280
                    // wide. The text must stay below (280 - 40) * 0.95 = 228 wide and 32 high.
                    image = createImage( targetHeight * 7, targetHeight );
                    Graphics2D imageGraphics = (Graphics2D)image.getGraphics();
                    applyRenderingHints( imageGraphics );
                    Font font = imageGraphics.getFont().deriveFont( Font.ITALIC | Font.BOLD );
                    TextLayout textlayout = new TextLayout( title, font, imageGraphics.getFontRenderContext() );
                    Rectangle2D bounds = textlayout.getBounds();
                    // Starting at the full canvas size makes the loop run at least once, so the
                    // measured bounds are always set.
                    double textwidth = image.getWidth( null );
                    double textheight = image.getHeight( null );
                    // Starts at the logo height and shrinks by one point per step until the text
                    // fits.
                    float fontsize = Math.min( image.getHeight(), logoTargetHeight );
                    while( textwidth >= (image.getWidth( null ) - targetHeight) * 0.95 || textheight >= image.getHeight( null ) * 0.80 )
                    {
                        fontsize = fontsize - 1;
                        font = font.deriveFont( fontsize );
                        textlayout = new TextLayout( title, font, imageGraphics.getFontRenderContext() );
                        Rectangle2D bounds2 = textlayout.getBounds();
                        // The box covers ascent, descent and twice the leading. The union with the
                        // glyph bounds makes the height cover every drawn pixel.
                        bounds = new Rectangle2D.Float( (float)0, -textlayout.getAscent() - textlayout.getLeading() * 2,  textlayout.getAdvance(), textlayout.getAscent() + textlayout.getDescent() + textlayout.getLeading() * 2);
                        bounds = bounds.createUnion( bounds2 );
                        textwidth = bounds.getWidth();
                        textheight = bounds.getHeight();
                    }

                    BufferedImage logoImage = ImageIO.read( logoURL );
                    if( logoImage == null )
                    {
                        throw new FileNotFoundException( logoURL.toString() );
                    }
                    double logoRatio = logoImage.getWidth() / (double)logoImage.getHeight();
                    int logoWidth = (int)Math.round( logoRatio * logoTargetHeight );
                    // create scaled logo
                    Image scaledLogo = logoImage.getScaledInstance( logoWidth, logoTargetHeight, Image.SCALE_SMOOTH );
                    int paddingY = (targetHeight - logoTargetHeight) / 2;
                    // Final width is the text plus 5%, the logo and two paddings. Text 190, logo
                    // 60 and padding 5 give 200 + 60 + 10 = 270.
                    image = createImage( (int)Math.ceil( textwidth / 0.95 + logoWidth + paddingY * 2 ), targetHeight );
                    imageGraphics = (Graphics2D)image.getGraphics();
                    applyRenderingHints( imageGraphics );
                    // draw scaled logo
                    imageGraphics.drawImage( scaledLogo, paddingY, paddingY, logoWidth, logoTargetHeight, /* observer= */null );
                    imageGraphics.setFont( font );
                    // The baseline centers the measured text box vertically.
                    int y = (int)(image.getHeight( null ) / 2 + textheight / 2 - textlayout.getDescent() - textlayout.getLeading() * 2);
                    // inverseTextColor selects black text for light backgrounds. Otherwise the
                    // text is white.
                    imageGraphics.setColor( inverseTextColor ? Color.BLACK : Color.WHITE );
                    // The text starts after the logo and one padding on each side of it.
                    imageGraphics.drawString( title, logoWidth + paddingY * 2, y );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write( image, "PNG", baos );
                    bytes = baos.toByteArray();
                    if( cacheLogo )
                    {
                        cache.put( integer, bytes );
                    }
                    else
                    {
                        return bytes;
                    }
                }
                return bytes;
            }
        }
        catch( IOException ex )
        {
            // Any IO failure, including a logo that cannot be read as an image, is logged, and no
            // logo is returned.
            LogManager.getApplicationLogger().error( ex );
            return null;
        }
    }

    /**
     * Creates a new logo image with ARGB support
     * 
     * @param w width of image
     * @param h height of image
     * @return the new image
     */
    private static BufferedImage createImage( int w, int h )
    {
        return new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
    }

    private static void applyRenderingHints( Graphics2D imageGraphics )
    {
        imageGraphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        imageGraphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        imageGraphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        imageGraphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
    }

}
