package com.inet.cache.image;

import java.awt.image.BufferedImage;

/**
 * Base for images that are a {@link BufferedImage} for their users but delegate all calls to another image. Its own
 * raster has only a single pixel, because the data is held by the image that the calls are delegated to.
 */
public abstract class DummyIntermediateImage extends BufferedImage {

    /**
     * Creates the image with a single pixel as its own raster.
     */
    protected DummyIntermediateImage() {
        // Deserialization of SerializableImage calls this no-arg constructor, because neither this
        // class nor BufferedImage is Serializable. It must stay accessible to subclasses.
        super(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
}
