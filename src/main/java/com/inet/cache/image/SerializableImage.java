/*
 * Wraps an AWT Image so it can be Java-serialized and cached, holding a decoded image, encoded
 * bytes (rawData), or both, and producing either one lazily from the other. Most inherited image
 * methods delegate to getBufferedImage, which decodes rawData or redraws a non-BufferedImage into
 * TYPE_INT_ARGB and keeps the result in image. When no rawData exists, writeObject stores the
 * pixels through RasterSerializer and ColorModelSerializer, zipped above a pixel-count limit;
 * otherwise it stores the encoded bytes, and readObject restores whichever form the leading flag
 * names. getRawData encodes to PNG for four-band images and JPEG otherwise, and getSizeInMemory
 * gives the cache a byte estimate.
 */
package com.inet.cache.image;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.TileObserver;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Serializable version of an image.
 */
@InternalApi
public class SerializableImage extends DummyIntermediateImage implements InetSerializable<SerializableImage, ImageSerializer>, MemorySize, Serializable {

    /**
     * Pixel-count threshold for zipping the raster: 1000x1000 gives exactly 1,000,000, which is
     * not above the limit and stays uncompressed, while 1001x1000 is compressed.
     */
    private static final int UNCOMPRESSED_WRITE_LIMIT = 1_000_000;

    /**
     * One serializer instance, returned by getSerializer for every object of this class.
     */
    private static final ImageSerializer serializer = new ImageSerializer();

    /**
     * Transient because writeObject writes the pixels by hand; after deserialization it is set
     * only when the pixel form was stored.
     */
    private transient Image image;

    /**
     * Encoded image bytes; when non-null, writeObject stores them instead of the pixels, even if
     * image is also set.
     */
    private transient byte[] rawData;

    /**
     * The only field default serialization writes, so defaultWriteObject and defaultReadObject
     * carry nothing but this key.
     */
    private PersistenceKey persistenceKey;

    /**
     * Constructor
     *
     * @param image The image to use, may be null if rawData has content. If not
     *            null this must not be a SerializableImage itself.
     * @param rawData The rawData to load the image from, only needed if image is null
     * @throws IllegalArgumentException if this constructor is misused.
     */
    public SerializableImage(Image image, byte[] rawData) throws IllegalArgumentException {
        // Accepts an image, a non-empty byte array, or both; the array reference is kept as is,
        // and wrapping another SerializableImage is refused.
        if (image instanceof SerializableImage) {
            throw new IllegalArgumentException("Do not cascadate SerializableImage");
        }
        if (image == null && (rawData == null || rawData.length == 0)) {
            throw new IllegalArgumentException("image or rawData must not be null.");
        }
        this.image = image;
        this.rawData = rawData;
    }

    @Override
    public String toString() {
        if (image != null) {
            // Uses the wrapped image's dimensions with a null observer, which for an image that is
            // still loading can be -1.
            return "Image(" + image.getWidth(null) + "x" + image.getHeight(null) + ")";
        } else {
            // With no image, getBufferedImage decodes rawData first, so printing the object can
            // trigger a full decode.
            return getBufferedImage().toString();
        }
    }

    /**
     * This override and those that follow forward to the BufferedImage from getBufferedImage, so
     * the first one called may decode rawData or replace image with an ARGB copy.
     */
    @Override
    public void addTileObserver(TileObserver to) {
        getBufferedImage().addTileObserver(to);
    }

    @Override
    public void coerceData(boolean isAlphaPremultiplied) {
        getBufferedImage().coerceData(isAlphaPremultiplied);
    }

    @Override
    public WritableRaster copyData(WritableRaster outRaster) {
        return getBufferedImage().copyData(outRaster);
    }

    @Override
    public Graphics2D createGraphics() {
        // Returns a Graphics2D on the held BufferedImage, whereas getGraphics below always throws.
        return getBufferedImage().createGraphics();
    }

    @Override
    public WritableRaster getAlphaRaster() {
        return getBufferedImage().getAlphaRaster();
    }

    @Override
    public ColorModel getColorModel() {
        return getBufferedImage().getColorModel();
    }

    @Override
    public Raster getData() {
        return getBufferedImage().getData();
    }

    @Override
    public Raster getData(Rectangle rect) {
        return getBufferedImage().getData(rect);
    }

    @Override
    public int getHeight() {
        return getBufferedImage().getHeight();
    }

    @Override
    public int getMinTileX() {
        return getBufferedImage().getMinTileX();
    }

    @Override
    public int getMinTileY() {
        return getBufferedImage().getMinTileY();
    }

    @Override
    public int getMinX() {
        return getBufferedImage().getMinX();
    }

    @Override
    public int getMinY() {
        return getBufferedImage().getMinY();
    }

    @Override
    public int getNumXTiles() {
        return getBufferedImage().getNumXTiles();
    }

    @Override
    public int getNumYTiles() {
        return getBufferedImage().getNumYTiles();
    }

    @Override
    public Object getProperty(String name) {
        return getBufferedImage().getProperty(name);
    }

    @Override
    public String[] getPropertyNames() {
        return getBufferedImage().getPropertyNames();
    }

    @Override
    public int[] getRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
        return getBufferedImage().getRGB(startX, startY, w, h, rgbArray, offset, scansize);
    }

    @Override
    public int getRGB(int x, int y) {
        return getBufferedImage().getRGB(x, y);
    }

    @Override
    public WritableRaster getRaster() {
        return getBufferedImage().getRaster();
    }

    @Override
    public SampleModel getSampleModel() {
        return getBufferedImage().getSampleModel();
    }

    @Override
    public Vector<RenderedImage> getSources() {
        return getBufferedImage().getSources();
    }

    @Override
    public BufferedImage getSubimage(int x, int y, int w, int h) {
        return getBufferedImage().getSubimage(x, y, w, h);
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        return getBufferedImage().getTile(tileX, tileY);
    }

    @Override
    public int getTileGridXOffset() {
        return getBufferedImage().getTileGridXOffset();
    }

    @Override
    public int getTileGridYOffset() {
        return getBufferedImage().getTileGridYOffset();
    }

    @Override
    public int getTileHeight() {
        return getBufferedImage().getTileHeight();
    }

    @Override
    public int getTileWidth() {
        return getBufferedImage().getTileWidth();
    }

    @Override
    public int getTransparency() {
        return getBufferedImage().getTransparency();
    }

    @Override
    public int getType() {
        return getBufferedImage().getType();
    }

    @Override
    public int getWidth() {
        return getBufferedImage().getWidth();
    }

    @Override
    public WritableRaster getWritableTile(int tileX, int tileY) {
        return getBufferedImage().getWritableTile(tileX, tileY);
    }

    @Override
    public Point[] getWritableTileIndices() {
        return getBufferedImage().getWritableTileIndices();
    }

    @Override
    public boolean hasTileWriters() {
        return getBufferedImage().hasTileWriters();
    }

    @Override
    public boolean isAlphaPremultiplied() {
        return getBufferedImage().isAlphaPremultiplied();
    }

    @Override
    public boolean isTileWritable(int tileX, int tileY) {
        return getBufferedImage().isTileWritable(tileX, tileY);
    }

    @Override
    public void releaseWritableTile(int tileX, int tileY) {
        getBufferedImage().releaseWritableTile(tileX, tileY);
    }

    @Override
    public void removeTileObserver(TileObserver to) {
        getBufferedImage().removeTileObserver(to);
    }

    @Override
    public void setData(Raster raster) {
        getBufferedImage().setData(raster);
    }

    @Override
    public void setRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
        getBufferedImage().setRGB(startX, startY, w, h, rgbArray, offset, scansize);
    }

    @Override
    public synchronized void setRGB(int x, int y, int rgb) {
        getBufferedImage().setRGB(x, y, rgb);
    }

    @Override
    public void flush() {
        getBufferedImage().flush();
    }

    @Override
    public float getAccelerationPriority() {
        return getBufferedImage().getAccelerationPriority();
    }

    @Override
    public ImageCapabilities getCapabilities(GraphicsConfiguration gc) {
        return getBufferedImage().getCapabilities(gc);
    }

    @Override
    public Image getScaledInstance(int width, int height, int hints) {
        return getBufferedImage().getScaledInstance(width, height, hints);
    }

    @Override
    public void setAccelerationPriority(float priority) {
        getBufferedImage().setAccelerationPriority(priority);
    }

    /**
     * Stream after the default fields: a flag for pixel form (true) or encoded bytes (false); in
     * pixel form a second flag for zipping, then the raster and the color model. readObject reads
     * the same sequence.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The pixel path is taken only when no encoded bytes exist.
        if (rawData == null) {
            Image img = image;
            // An image that is not a BufferedImage, or whose raster or color model the two
            // serializers cannot handle, is first redrawn into a standard type they accept.
            if (!(img instanceof BufferedImage) || !RasterSerializer.canWrite(((BufferedImage)img).getRaster())
                    || !ColorModelSerializer.canWrite(((BufferedImage)img).getColorModel())) {
                // A non-BufferedImage is assumed to have alpha and goes to TYPE_INT_ARGB; an
                // opaque BufferedImage goes to TYPE_3BYTE_BGR.
                boolean hasAlpha = true;
                if (img instanceof BufferedImage) {
                    hasAlpha = ((BufferedImage)img).getColorModel().hasAlpha();
                }
                // getWidth and getHeight here go through getBufferedImage, which for a
                // non-BufferedImage already replaces image with an ARGB copy, so getImage then
                // returns that copy.
                BufferedImage buffImage =
                        new BufferedImage(getWidth(), getHeight(), hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_3BYTE_BGR);
                Graphics graphics = buffImage.getGraphics();
                graphics.drawImage(getImage(), 0, 0, null);
                graphics.dispose();
                img = buffImage;
            }
            BufferedImage buffImage = (BufferedImage)img;
            out.writeBoolean(true);
            boolean useCompression = buffImage.getWidth() * buffImage.getHeight() > UNCOMPRESSED_WRITE_LIMIT;
            out.writeBoolean(useCompression); // should a zip be used to store the data
            if (useCompression) {
                // Both zip entries, raster and then colormodel, share the single
                // ObjectOutputStream created below.
                ZipOutputStream zipOut = new ZipOutputStream(out, StandardCharsets.UTF_8);
                zipOut.putNextEntry(new ZipEntry("raster"));
                // The object stream wraps again the stream over the zip-stream
                // That the class data is stored in the zip-stream too
                ObjectOutputStream objectOut = new ObjectOutputStream(zipOut);
                RasterSerializer.write(buffImage.getRaster(), objectOut);
                // Flushing before closeEntry pushes the object stream's buffered bytes into the
                // current entry instead of the next one.
                objectOut.flush();
                zipOut.closeEntry();

                zipOut.putNextEntry(new ZipEntry("colormodel"));
                ColorModelSerializer.write(buffImage.getColorModel(), objectOut);
                objectOut.flush();
                zipOut.closeEntry();
            } else {
                // Uncompressed, both serializers write straight onto the outer stream.
                RasterSerializer.write(buffImage.getRaster(), out);
                ColorModelSerializer.write(buffImage.getColorModel(), out);
            }
        } else {
            out.writeBoolean(false);
            // rawData is already non-null in this branch, so this call returns it unchanged.
            getRawData();
            // Length prefix, then the bytes; readObject sizes its array from this int.
            out.writeInt(rawData.length);
            out.write(rawData);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The first flag selects pixel form or encoded bytes, as written by writeObject.
        boolean rasterAndColorModel = in.readBoolean();
        if (rasterAndColorModel) {
            WritableRaster raster = null;
            ColorModel colorModel = null;
            if (in.readBoolean()) {
                // compressed
                ZipInputStream zipIn = new ZipInputStream(in);
                zipIn.getNextEntry();
                // The object stream wraps again the stream over the zip-stream
                // That the class data is stored in the zip-stream too
                in = new ObjectInputStream(zipIn);
                raster = RasterSerializer.read(in);
                // Moves the zip stream to the colormodel entry before the color model is read.
                zipIn.getNextEntry();
                colorModel = ColorModelSerializer.read(in);
            } else {
                // uncompressed
                raster = RasterSerializer.read(in);
                colorModel = ColorModelSerializer.read(in);
            }
            // The premultiplied flag comes from the restored color model; rawData stays null, so
            // serializing again takes the pixel path.
            image = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        } else {
            // A negative stored length raises NegativeArraySizeException; readFully throws
            // EOFException if fewer bytes follow.
            rawData = new byte[in.readInt()];
            in.readFully(rawData);
        }
    }

    /**
     * Return the raw data of the image. If the image has no raw data, the
     * returned data is in PNG format for images with four bands, otherwise in JPEG format.
     *
     * @return data the data array to construct the image.
     * @throws IllegalStateException if the image could not be written.
     */
    public byte[] getRawData() throws IllegalStateException {
        // Reached with rawData null only when the constructor or readObject has set image; the
        // encoded result is cached in rawData.
        if (rawData == null) {
            RenderedImage rendimage;
            // A RenderedImage is encoded directly; any other Image is first redrawn into
            // TYPE_INT_ARGB.
            if (image instanceof RenderedImage) {
                rendimage = (RenderedImage)image;
            } else {
                RenderedImage buffImage =
                        new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics graphics = ((BufferedImage)buffImage).getGraphics();
                graphics.drawImage(image, 0, 0, null);
                graphics.dispose();
                rendimage = buffImage;
            }
            FastByteArrayOutputStream out = new FastByteArrayOutputStream();
            boolean hasData = true;
            // The band count picks the format: four bands, as in ARGB, go to PNG, while one or
            // three bands go to JPEG at quality 0.9.
            int numBands = rendimage.getSampleModel().getNumBands();
            try {
                if (numBands == 4) {
                    //png supports alpha, most jpeg reader/writer dont
                    hasData = ImageIO.write(rendimage, "png", new MemoryCacheImageOutputStream(out));
                } else {
                    writeJpeg(rendimage, out);
                }
            } catch (IOException e) {
                hasData = false;
            }
            // ImageIO.write returns false when no writer accepts the image; the code then redraws
            // into INT_ARGB or INT_RGB and tries once more, throwing IllegalStateException if that
            // also fails.
            if (!hasData) {
                BufferedImage buffImage = new BufferedImage(rendimage.getWidth(), rendimage.getHeight(),
                                                            numBands == 4 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics graphics = buffImage.getGraphics();
                graphics.drawImage((Image)rendimage, 0, 0, null);
                graphics.dispose();
                hasData = true;
                try {
                    if (numBands == 4) {
                        hasData = ImageIO.write(buffImage, "png", new MemoryCacheImageOutputStream(out));
                    } else {
                        writeJpeg(buffImage, out);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                if (!hasData) {
                    throw new IllegalStateException("Unable to write image '" + rendimage + "', most likely an approriate writer SPI is missing.");
                }
            }
            // Cached, so later calls and writeObject reuse these bytes without encoding again.
            rawData = out.toByteArray();
        }
        return rawData;
    }

    /**
     * Write an RenderedImage as JPEG into a stream.
     *
     * @param img the image.
     * @param outputStream the stream, to write to
     * @throws IOException if I/O error has occurred. 
     */
    private void writeJpeg(RenderedImage img, OutputStream outputStream) throws IOException {
        // Uses the first registered "jpg" writer; with none registered, next throws
        // NoSuchElementException.
        Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
        ImageWriter writer = iter.next();
        ImageWriteParam iwp = writer.getDefaultWriteParam();
        // Explicit mode is required before setCompressionQuality takes effect; 0.9 is on ImageIO's
        // 0 to 1 quality scale.
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwp.setCompressionQuality(.9f);

        MemoryCacheImageOutputStream cacheStream = new MemoryCacheImageOutputStream(outputStream);
        writer.setOutput(cacheStream);
        // Writes the image with no metadata or thumbnails.
        writer.write(null, new IIOImage(img, null, null), iwp);
        // Closing the cache stream flushes its buffered bytes into outputStream.
        cacheStream.close();

        writer.dispose();
    }

    /**
     * The image, loaded from the raw data if needed.
     *
     * @return the image
     * @throws IllegalStateException if the raw data could not be read.
     */
    public Image getImage() throws IllegalStateException {
        // Lazy decode of rawData; ImageIO.read returns null when no reader recognises the bytes,
        // in which case image stays null.
        if (image == null) {
            try {
                image = ImageIO.read(new FastByteArrayInputStream(rawData));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return image;
    }

    private BufferedImage getBufferedImage() {
        // Three cases: an existing BufferedImage is returned as is, rawData is decoded, or any
        // other Image is redrawn.
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        if (image == null) {
            // ImageIO.read produces a BufferedImage or null, so the cast holds for any non-null
            // result.
            BufferedImage img = (BufferedImage)getImage();
            if (img != null) {
                return img;
            }
        }

        // The ARGB copy replaces image, so later calls return it directly from the first branch.
        BufferedImage buffImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = buffImage.getGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        image = buffImage;
        return (BufferedImage)image;
    }

    @Override
    public long getSizeInMemory() {
        int size;
        size = 628; // SerializableImage-Member-Variables
        size += 864; // BufferedImage-Member-Variables
        if (image != null) {
            size += 187;
            if (image instanceof BufferedImage) {
                BufferedImage imageCasted = (BufferedImage)image;
                WritableRaster raster = imageCasted.getRaster();
                DataBuffer dataBuffer = raster.getDataBuffer();
                int dataSize = 1;
                // Element size in bytes for the buffer's data type; types with no case here, such
                // as TYPE_USHORT, keep the value 1.
                switch (dataBuffer.getDataType()) {
                    case DataBuffer.TYPE_BYTE:
                        dataSize = 1;
                        break;
                    case DataBuffer.TYPE_SHORT:
                        dataSize = 2;
                        break;
                    case DataBuffer.TYPE_INT:
                        dataSize = 4;
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        dataSize = 4;
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        dataSize = 8;
                        break;
                    default:
                        break;
                }
                // For a 100x100 TYPE_INT_ARGB image, one data element per pixel and 10,000 buffer
                // elements add 1*4 + 10000*4 = 40,004.
                size = size + raster.getNumDataElements() * dataSize + dataBuffer.getSize() * dataSize; // data buffer
                size += 408;
            } else {
                // For other images the estimate becomes width times height times components; 10x10
                // with 4 components gives 400.
                size = getWidth() * getHeight() * getColorModel().getNumComponents();
            }
        }
        if (rawData != null) {
            // The encoded bytes are counted on top of whatever the image part contributed.
            size += rawData.length + 24;
        }
        return size;
    }

    @Override
    public int getWidth(ImageObserver observer) {
        return getBufferedImage().getWidth(observer);
    }

    @Override
    public int getHeight(ImageObserver observer) {
        return getBufferedImage().getHeight(observer);
    }

    @Override
    public ImageProducer getSource() {
        return getBufferedImage().getSource();
    }

    @Override
    public Graphics getGraphics() {
        // Drawing onto this wrapper through getGraphics is refused with an IllegalStateException.
        throw new IllegalStateException("Not supported call for this immutable image");
    }

    @Override
    public Object getProperty(String name, ImageObserver observer) {
        return getBufferedImage().getProperty(name, observer);
    }

    /**
     * Returns the key which is used to store this object in a persistent cache.
     *
     * @return the key or null if this object should not be saved as persistent
     */
    @Nullable
    public PersistenceKey getPersistenceKey() {
        // Null means the object should not be stored in a persistent cache.
        return persistenceKey;
    }

    /**
     * Sets the key which is used to store this object in a persistent cache.
     *
     * @param key for persistence, this may be null to not store the object in a persistent cache
     */
    public void setPersistenceKey(@Nullable PersistenceKey key) {
        this.persistenceKey = key;
    }

    @Override
    public ImageSerializer getSerializer() {
        // Always the shared static instance, never a new serializer per object.
        return serializer;
    }
}
