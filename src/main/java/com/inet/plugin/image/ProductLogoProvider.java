package com.inet.plugin.image;

import com.inet.annotations.InternalApi;

import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * Extension point to draw the product logo instead of scaling the logo image of the application. At most one
 * provider may be registered.
 */
@InternalApi
public interface ProductLogoProvider
{
    /**
     * Draw the logo.
     *
     * @param title the title to show on the logo
     * @param height the height of the logo in pixels
     * @param icononly true if the logo is wanted without the text
     * @param inverseTextColor true if the text color should be inverted to match a light theme
     * @return the logo or null to use the logo image of the application
     */
    @Nullable
    public BufferedImage provideLogo( String title, int height, boolean icononly, boolean inverseTextColor );
}
