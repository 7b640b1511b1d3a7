package com.inet.plugin;

import com.inet.annotations.PublicApi;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How the application presents itself in the web interface: product title, title, logo and icons.
 */
@PublicApi
public class RemoteGuiInformation
{
    private final String productTitle;

    private final String title;

    private final URL logoURL;

    private final URL faviconURL;

    private final URL icnsURL;

    /**
     * Create the information.
     *
     * @param productTitle the name of the product, for example in front of the names of the user account types
     * @param title the title on the generated logo, null or empty for the application name
     * @param logoURL the logo image of the application
     * @param faviconURL the favicon (.ico) of the web interface, may be null
     * @param icnsURL the icon in the Apple icns format, may be null
     */
    public RemoteGuiInformation( @Nonnull String productTitle, @Nullable String title, @Nonnull URL logoURL, @Nullable URL faviconURL,
                                 @Nullable URL icnsURL )
    {
        this.productTitle = productTitle;
        // The title is stored as given; null and empty both mean the application name, so readers
        // must check for both.
        this.title = title;
        this.logoURL = logoURL;
        // Both icon URLs may be null and are not replaced with the logo.
        this.faviconURL = faviconURL;
        this.icnsURL = icnsURL;
    }

    /**
     * Get the name of the product.
     *
     * @return the product title
     */
    @Nonnull
    public String getProductTitle()
    {
        return productTitle;
    }

    /**
     * Get the title shown on the generated logo.
     *
     * @return the title, null or empty if the application name is used
     */
    @Nullable
    public String getTitle()
    {
        return title;
    }

    /**
     * Get the logo image of the application.
     *
     * @return the URL of the logo
     */
    @Nonnull
    public URL getLogoURL()
    {
        return logoURL;
    }

    /**
     * Get the icon of the web interface.
     *
     * @param icns true for the icon in the Apple icns format, false for the favicon
     * @return the URL of the icon or null if there is none
     */
    @Nullable
    public URL getFaviconURL( boolean icns )
    {
        // One getter serves both icons: the flag only picks the field, and either field may be
        // null, so the result must be checked for both values.
        return icns ? icnsURL : faviconURL;
    }
}
