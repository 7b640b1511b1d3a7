/*
 * Converts a parentless raster whose data buffer and sample model are among a fixed set of
 * standard AWT classes into a flat run of ints and primitive arrays on an ObjectOutputStream, and
 * rebuilds a WritableRaster from that run. canWrite performs the same class lookups as write, so
 * callers can choose another path instead of catching NotSerializableException. write emits the
 * raster geometry, then the data-buffer kind and banks, then the sample-model kind and its
 * parameters, and read must consume them in exactly that order. Both kinds are stored as enum
 * ordinals, so the order of the enum constants is part of the stream format.
 */
package com.inet.cache.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialize and deserialize standard implementations of WritableRaster.
 */
public class RasterSerializer {

    /**
     * Each constant's ordinal is the number written for its sample model class. Lookups compare
     * classes with ==, so only exact classes match: a PixelInterleavedSampleModel, although it
     * extends ComponentSampleModel, resolves to PixelInterleaved, and any other subclass is
     * rejected.
     */
    private enum SampleModelType {
        ComponentSample(ComponentSampleModel.class),
        BandedSample(BandedSampleModel.class),
        PixelInterleaved(PixelInterleavedSampleModel.class),
        MultiPixel(MultiPixelPackedSampleModel.class),
        SinglePixel(SinglePixelPackedSampleModel.class);

        /**
         * The exact runtime class this constant stands for, compared by identity in canWrite and
         * write.
         */
        private Class<?> sampleModelClass;

        private SampleModelType(Class<?> sampleModel) {
            this.sampleModelClass = sampleModel;
        }
    }

    /**
     * The ordinal of each constant is the number written for its data buffer class. read indexes
     * values() with that number, so reordering or removing constants changes how existing streams
     * decode.
     */
    private enum DataBufferType {

        type_byte(DataBufferByte.class),

        type_int(DataBufferInt.class),

        type_float(DataBufferFloat.class),

        type_double(DataBufferDouble.class),

        type_short(DataBufferShort.class),

        /**
         * Pairs with DataBufferUShort; its bank data is a short[][] like type_short, and only the
         * buffer class built in read differs.
         */
        type_ushport(DataBufferUShort.class);

        private Class<?> dataBufferClass;

        private DataBufferType(Class<?> dataBufferClass) {
            this.dataBufferClass = dataBufferClass;
        }

    }

    /**
     * Check if the raster can be written to an stream.
     *
     * @param raster the raster, to check.
     * @return true, if it can be written with this serializer.
     */
    public static boolean canWrite(Raster raster) {
        // A child raster shares its parent's data buffer, and the stream format has no place for
        // the parent link, so such rasters are refused here just as write refuses them.
        if (raster.getParent() != null) {
            return false;
        }

        DataBuffer dataBuffer = raster.getDataBuffer();
        DataBufferType dataBufferType = null;
        for (DataBufferType dbType : DataBufferType.values()) {
            // Identity comparison, so a subclass of one of the listed buffer classes leaves
            // dataBufferType null and the raster is refused.
            if (dbType.dataBufferClass == dataBuffer.getClass()) {
                dataBufferType = dbType;
                break;
            }
        }
        if (dataBufferType == null) {
            return false;
        }

        SampleModel sampleModel = raster.getSampleModel();
        SampleModelType sampleModelType = null;
        for (SampleModelType smType : SampleModelType.values()) {
            if (sampleModel.getClass() == smType.sampleModelClass) {
                sampleModelType = smType;
                break;
            }
        }
        // true only when both the data buffer lookup and the sample model lookup found a match.
        return sampleModelType != null;
    }

    /**
     * Write the raster to the specific stream.
     *
     * @param raster the raster, to write.
     * @param out the stream, to write to.
     * @throws IOException if there is any I/O error during writing. In this case no further action should be performed with the stream.
     * @throws NotSerializableException if the raster is not serializable.
     */
    public static void write(final Raster raster, final ObjectOutputStream out) throws IOException, NotSerializableException {
        // Same three checks as canWrite, but each throws NotSerializableException naming the
        // unsupported part; all of them run before the first write, so a refused raster leaves the
        // stream untouched.
        if (raster.getParent() != null) {
            throw new NotSerializableException("Raster with parent is not supported");
        }

        DataBuffer dataBuffer = raster.getDataBuffer();
        DataBufferType dataBufferType = null;
        for (DataBufferType dbType : DataBufferType.values()) {
            if (dbType.dataBufferClass == dataBuffer.getClass()) {
                dataBufferType = dbType;
                break;
            }
        }
        if (dataBufferType == null) {
            throw new NotSerializableException("DataBuffer of type '" + dataBuffer.getClass() + "' is not supported");
        }

        SampleModel sampleModel = raster.getSampleModel();
        SampleModelType sampleModelType = null;
        for (SampleModelType smType : SampleModelType.values()) {
            if (sampleModel.getClass() == smType.sampleModelClass) {
                sampleModelType = smType;
                break;
            }
        }
        if (sampleModelType == null) {
            throw new NotSerializableException("SampleModel of type '" + sampleModel.getClass() + "' is not supported");
        }

        // Raster part of the layout: minX, minY, width, height, translateX, translateY, then the
        // buffer ordinal, the offsets array and the bank arrays; read takes these back in the same
        // order.
        out.writeInt(raster.getMinX());
        out.writeInt(raster.getMinY());
        out.writeInt(raster.getWidth());
        out.writeInt(raster.getHeight());
        out.writeInt(raster.getSampleModelTranslateX());
        out.writeInt(raster.getSampleModelTranslateY());
        out.writeInt(dataBufferType.ordinal());
        // One offset per bank; read hands this array straight to the matching DataBuffer
        // constructor.
        out.writeObject(dataBuffer.getOffsets());
        switch (dataBufferType) {
            case type_byte:
                // getBankData returns every bank as a two-dimensional array, so the whole buffer
                // is written, including any elements outside this raster's bounds.
                out.writeObject(((DataBufferByte) dataBuffer).getBankData());
                break;
            case type_int:
                out.writeObject(((DataBufferInt) dataBuffer).getBankData());
                break;
            case type_double:
                out.writeObject(((DataBufferDouble) dataBuffer).getBankData());
                break;
            case type_float:
                out.writeObject(((DataBufferFloat) dataBuffer).getBankData());
                break;
            case type_short:
                out.writeObject(((DataBufferShort) dataBuffer).getBankData());
                break;
            case type_ushport:
                out.writeObject(((DataBufferUShort) dataBuffer).getBankData());
                break;
            default:
                break;
        }

        // Sample model part: the ordinal, width, height and data type shared by all kinds,
        // followed by the fields specific to the kind.
        out.writeInt(sampleModelType.ordinal());
        out.writeInt(sampleModel.getWidth());
        out.writeInt(sampleModel.getHeight());
        out.writeInt(sampleModel.getDataType());
        switch (sampleModelType) {
            case SinglePixel:
                SinglePixelPackedSampleModel singleSampleModel = (SinglePixelPackedSampleModel) sampleModel;
                // The masks array carries one mask per band, so on reading the band count follows
                // from its length.
                out.writeObject(singleSampleModel.getBitMasks());
                out.writeInt(singleSampleModel.getScanlineStride());
                break;
            case MultiPixel:
                MultiPixelPackedSampleModel multiSampleModel = (MultiPixelPackedSampleModel) sampleModel;
                // Multi-pixel packing is described entirely by its bits per pixel, scanline stride
                // and starting bit offset; these three ints are read back in this order.
                out.writeInt(multiSampleModel.getPixelBitStride());
                out.writeInt(multiSampleModel.getScanlineStride());
                out.writeInt(multiSampleModel.getDataBitOffset());
                break;
            case BandedSample:
                BandedSampleModel bandedSampleModel = (BandedSampleModel) sampleModel;
                out.writeInt(bandedSampleModel.getScanlineStride());
                // No pixel stride is written for the banded kind; BandedSampleModel fixes it at
                // one element, and read's constructor call needs none.
                out.writeObject(bandedSampleModel.getBankIndices());
                out.writeObject(bandedSampleModel.getBandOffsets());
                break;
            case ComponentSample:
                ComponentSampleModel componentSampleModel = (ComponentSampleModel) sampleModel;
                // The component kind needs all four fields: pixel stride, scanline stride, bank
                // indices and band offsets.
                out.writeInt(componentSampleModel.getPixelStride());
                out.writeInt(componentSampleModel.getScanlineStride());
                out.writeObject(componentSampleModel.getBankIndices());
                out.writeObject(componentSampleModel.getBandOffsets());
                break;
            case PixelInterleaved:
                PixelInterleavedSampleModel pixelsampleModel = (PixelInterleavedSampleModel) sampleModel;
                // No bank indices are written; the PixelInterleavedSampleModel constructor used in
                // read places every band in bank 0.
                out.writeInt(pixelsampleModel.getPixelStride());
                out.writeInt(pixelsampleModel.getScanlineStride());
                out.writeObject(pixelsampleModel.getBandOffsets());
                break;
            default:
                break;
        }
    }

    /**
     * Read a raster for the specific stream.
     *
     * @param in the stream, to read from.
     * @return the created raster.
     * @throws IOException if there is any I/O error during reading. In this case no further action should be performed with the stream.
     * @throws ClassNotFoundException if an arrays of primitive values -byte[],int[],.. is not found in classloader.
     */
    public static WritableRaster read(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads the six raster ints in the order write produced them; any mismatch in order or
        // count shifts every later value.
        int rasterMinX = in.readInt();
        int rasterMinY = in.readInt();
        int rasterWidth = in.readInt();
        int rasterHeight = in.readInt();
        int rasterSampleModelTranslateX = in.readInt();
        int rasterSampleModelTranslateY = in.readInt();
        // The ordinal indexes values() directly, so a number outside the enum range raises
        // ArrayIndexOutOfBoundsException rather than an IOException.
        DataBufferType dataBufferType = DataBufferType.values()[in.readInt()];
        int dataOffets[] = (int[])in.readObject();
        DataBuffer dataBuffer = null;
        switch (dataBufferType) {
            case type_byte:
                byte bankDataByte[][] = (byte[][])in.readObject();
                // The buffer size is the length of bank 0, so every bank is taken to be as long as
                // the first; for example, banks of 1200 and 1200 bytes give a size of 1200.
                dataBuffer = new DataBufferByte(bankDataByte, bankDataByte[0].length, dataOffets);
                break;
            case type_int:
                int bankDataInt[][] = (int[][])in.readObject();
                dataBuffer = new DataBufferInt(bankDataInt, bankDataInt[0].length, dataOffets);
                break;
            case type_double:
                double bankDataDouble[][] = (double[][])in.readObject();
                dataBuffer = new DataBufferDouble(bankDataDouble, bankDataDouble[0].length, dataOffets);
                break;
            case type_float:
                float bankDataFloat[][] = (float[][])in.readObject();
                dataBuffer = new DataBufferFloat(bankDataFloat, bankDataFloat[0].length, dataOffets);
                break;
            case type_short:
                short bankDataShort[][] = (short[][])in.readObject();
                dataBuffer = new DataBufferShort(bankDataShort, bankDataShort[0].length, dataOffets);
                break;
            case type_ushport:
                short bankDataUShort[][] = (short[][])in.readObject();
                dataBuffer = new DataBufferUShort(bankDataUShort, bankDataUShort[0].length, dataOffets);
                break;
            default:
                break;
        }

        // Sample model kind and common fields, read in the same order write used after the bank
        // data.
        SampleModelType sampleModelType = SampleModelType.values()[in.readInt()];
        int sampleModelWidth = in.readInt();
        int sampleModelHeight = in.readInt();
        int sampleModelDataType = in.readInt();
        SampleModel sampleModel = null;
        switch (sampleModelType) {
            case SinglePixel:
                int masks[] = (int[])in.readObject();
                int scanlineStride = in.readInt();
                sampleModel = new SinglePixelPackedSampleModel(sampleModelDataType, sampleModelWidth, sampleModelHeight, scanlineStride, masks);
                break;
            case MultiPixel:
                int pixelBitStride = in.readInt();
                scanlineStride = in.readInt();
                int dataBitOffset = in.readInt();
                sampleModel = new MultiPixelPackedSampleModel(sampleModelDataType, sampleModelWidth, sampleModelHeight, pixelBitStride, scanlineStride, dataBitOffset);
                break;
            case BandedSample:
                scanlineStride = in.readInt();
                int bankIndices[] = (int[])in.readObject();
                int bandOffsets[] = (int[])in.readObject();
                sampleModel = new BandedSampleModel(sampleModelDataType, sampleModelWidth, sampleModelHeight, scanlineStride, bankIndices, bandOffsets);
                break;
            case ComponentSample:
                // The pixelBitStride local is reused here to hold the pixel stride that write
                // stored for the component kind.
                pixelBitStride = in.readInt();
                scanlineStride = in.readInt();
                bankIndices = (int[])in.readObject();
                bandOffsets = (int[])in.readObject();
                sampleModel = new ComponentSampleModel(sampleModelDataType, sampleModelWidth, sampleModelHeight, pixelBitStride, scanlineStride, bankIndices, bandOffsets);
                break;
            case PixelInterleaved:
                // Again pixelBitStride carries the pixel stride; the band offsets alone fix the
                // band count, with all bands in bank 0.
                pixelBitStride = in.readInt();
                scanlineStride = in.readInt();
                bandOffsets = (int[])in.readObject();
                sampleModel = new PixelInterleavedSampleModel(sampleModelDataType, sampleModelWidth, sampleModelHeight, pixelBitStride, scanlineStride, bandOffsets);
                break;
            default:
                break;
        }
        // Bounds and translate are rebuilt from the first six ints read; the sample model's own
        // width and height were restored separately above.
        Rectangle r = new Rectangle(rasterMinX, rasterMinY, rasterWidth, rasterHeight);
        Point p = new Point(rasterSampleModelTranslateX, rasterSampleModelTranslateY);
        // The parent is always null, matching write's rule that only parentless rasters are
        // stored.
        return new DeserializedWritableRaster(sampleModel, dataBuffer, r, p, null);
    }

    /**
     * WritableRaster created from deserialized sample model and data buffer.
     */
    public static class DeserializedWritableRaster extends WritableRaster {
        /**
         * Forwards everything to WritableRaster's protected constructor; read needs this subclass
         * because that constructor cannot be called from outside a subclass.
         */
        protected DeserializedWritableRaster(SampleModel sampleModel, DataBuffer dataBuffer, Rectangle aRegion,
                Point sampleModelTranslate, WritableRaster parent) {
            super(sampleModel, dataBuffer, aRegion, sampleModelTranslate, parent);
        }
    }

}
