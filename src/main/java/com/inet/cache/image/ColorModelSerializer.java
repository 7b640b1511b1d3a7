package com.inet.cache.image;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialize and deserialize the standard implementations of ColorModel.
 */
public class ColorModelSerializer {

    /**
     * The ordinal is what gets stored. Reordering or inserting constants changes the meaning of
     * data already written, so only append.
     */
    private enum ColorModelType {
        Direct(DirectColorModel.class),
        Component(ComponentColorModel.class),
        Index(IndexColorModel.class);

        private Class<?> colorModelClass;

        private ColorModelType(Class<?> colorModelClass) {
            this.colorModelClass = colorModelClass;
        }
    }

    private static ColorModelType typeOf(ColorModel colorModel) {
        for (ColorModelType type : ColorModelType.values()) {
            // Exact class match: subclasses of these models are not supported and canWrite returns
            // false for them.
            if (type.colorModelClass == colorModel.getClass()) {
                return type;
            }
        }
        return null;
    }

    /**
     * Check if the color model can be written to an stream.
     *
     * @param colorModel the color model, to check.
     * @return true, if it can be written with this serializer.
     */
    public static boolean canWrite(ColorModel colorModel) {
        return typeOf(colorModel) != null;
    }

    /**
     * Write the color model to the specific stream.
     *
     * @param colorModel the color model, to write.
     * @param out the stream, to write to.
     * @throws IOException if there is any I/O error during writing. In this case no further action should be performed with the stream.
     * @throws NotSerializableException if the color model is not serializable.
     */
    public static void write(final ColorModel colorModel, final ObjectOutputStream out) throws IOException, NotSerializableException {
        ColorModelType type = typeOf(colorModel);
        if (type == null) {
            throw new NotSerializableException("ColorModel of type '" + colorModel.getClass() + "' is not supported");
        }
        // Stream layout: type ordinal, transfer type, then the type-specific fields. read() must
        // consume them in exactly this order.
        out.writeInt(type.ordinal());
        out.writeInt(colorModel.getTransferType());
        switch (type) {
            case Direct:
                DirectColorModel direct = (DirectColorModel)colorModel;
                out.writeObject(direct.getColorSpace());
                out.writeInt(direct.getPixelSize());
                out.writeInt(direct.getRedMask());
                out.writeInt(direct.getGreenMask());
                out.writeInt(direct.getBlueMask());
                out.writeInt(direct.getAlphaMask());
                out.writeBoolean(direct.isAlphaPremultiplied());
                break;
            case Component:
                ComponentColorModel component = (ComponentColorModel)colorModel;
                out.writeObject(component.getColorSpace());
                out.writeObject(component.getComponentSize());
                out.writeBoolean(component.hasAlpha());
                out.writeBoolean(component.isAlphaPremultiplied());
                out.writeInt(component.getTransparency());
                break;
            case Index:
                IndexColorModel index = (IndexColorModel)colorModel;
                int[] rgbs = new int[index.getMapSize()];
                index.getRGBs(rgbs);
                // No color space is written for Index. Reading recreates it with the constructor's
                // default space.
                out.writeInt(index.getPixelSize());
                out.writeObject(rgbs);
                out.writeBoolean(index.hasAlpha());
                out.writeInt(index.getTransparentPixel());
                break;
            default:
                break;
        }
    }

    /**
     * Read a color model from the specific stream.
     *
     * @param in the stream, to read from.
     * @return the created color model.
     * @throws IOException if there is any I/O error during reading. In this case no further action should be performed with the stream.
     * @throws ClassNotFoundException if a class of the color space or of an array is not found in classloader.
     */
    public static ColorModel read(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // An ordinal outside the enum fails here with ArrayIndexOutOfBoundsException, not
        // IOException.
        ColorModelType type = ColorModelType.values()[in.readInt()];
        int transferType = in.readInt();
        switch (type) {
            case Direct:
                ColorSpace directSpace = (ColorSpace)in.readObject();
                int bits = in.readInt();
                int redMask = in.readInt();
                int greenMask = in.readInt();
                int blueMask = in.readInt();
                int alphaMask = in.readInt();
                boolean premultiplied = in.readBoolean();
                return new DirectColorModel(directSpace, bits, redMask, greenMask, blueMask, alphaMask, premultiplied, transferType);
            case Component:
                ColorSpace componentSpace = (ColorSpace)in.readObject();
                int[] componentSizes = (int[])in.readObject();
                boolean hasAlpha = in.readBoolean();
                // The cases share one scope, so variables declared in the Direct case are reused
                // here and below.
                premultiplied = in.readBoolean();
                int transparency = in.readInt();
                return new ComponentColorModel(componentSpace, componentSizes, hasAlpha, premultiplied, transparency, transferType);
            case Index:
                bits = in.readInt();
                int[] rgbs = (int[])in.readObject();
                hasAlpha = in.readBoolean();
                int transparentPixel = in.readInt();
                // The map size is taken from the array length, starting at entry 0.
                return new IndexColorModel(bits, rgbs.length, rgbs, 0, hasAlpha, transparentPixel, transferType);
            // Never reached, because values() yields only the three handled constants.
            default:
                throw new IOException("Unknown ColorModel type: " + type);
        }
    }
}
