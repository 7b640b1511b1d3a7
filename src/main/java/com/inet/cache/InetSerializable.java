package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.annotation.Nonnull;

/**
 * A value that can be stored in a {@link PersistenceStoreMap}. Its serializer writes and reads it.
 *
 * @param <T> the type of the value itself
 * @param <S> the type of the serializer
 */
@InternalApi
public interface InetSerializable<T extends InetSerializable<T, S>, S extends InetSerializable.Serializer<T>>
{
    /**
     * Returns the serializer that writes and reads this value. The class of the serializer must have a public
     * constructor without parameters, because it is created again when the value is read after a restart.
     *
     * @return the serializer
     */
    @Nonnull
    public S getSerializer();

    /**
     * Writes and reads values of a type.
     *
     * @param <T> the type of the values
     */
    public interface Serializer<T>
    {
        /**
         * Writes the value.
         *
         * @param value the value
         * @param out the output
         * @throws IOException if writing fails
         */
        public void write( @Nonnull T value, @Nonnull ObjectOutput out ) throws IOException;

        /**
         * Reads a value that was written with {@link #write(Object, ObjectOutput)}.
         *
         * @param in the input
         * @return the value
         * @throws IOException if reading fails
         * @throws ClassNotFoundException if a class of the data can not be found
         */
        @Nonnull
        public T read( @Nonnull ObjectInput in ) throws IOException, ClassNotFoundException;
    }
}
