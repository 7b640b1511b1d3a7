package com.inet.cache.image;

import com.inet.cache.InetSerializable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Writes and reads a {@link SerializableImage} for a persistent cache. The image is written with its raster and color
 * model, or with its raw data if it was created from raw data.
 */
public class ImageSerializer implements InetSerializable.Serializer<SerializableImage> {

    @Override
    public void write(SerializableImage value, ObjectOutput out) throws IOException {
        // Java serialization runs the private writeObject of SerializableImage, which chooses
        // between raster data and raw data.
        out.writeObject(value);
    }

    @Override
    public SerializableImage read(ObjectInput in) throws IOException, ClassNotFoundException {
        // A stream that holds another type fails here with a ClassCastException.
        return (SerializableImage)in.readObject();
    }
}
