package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Converts objects to and from binary JSON. Failures reach callers as the unchecked JsonException,
 * except the InputStream readers, which also pass on IOException.
 */
public class Bon {

    public byte[] toBinary( Object obj ) {
        FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
        toBinary( obj, bout );
        byte[] data = bout.toByteArray();
        return data;
    }

    /**
     * Any failure, including an IOException from out, is wrapped in JsonException. The stream is
     * left open.
     */
    public void toBinary( Object obj, OutputStream out ) {
        try {
            BinaryWriter writer = new BinaryWriter( out );
            writer.writeObject( obj );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    public <T> T fromBinary( byte[] data, Class<T> clazz ) {
        // No extra fields are collected and the default type resolver is used.
        return fromBinary( data, clazz, null, null );
    }

    public <T> T fromBinary( byte[] data, Type clazz ) {
        return fromBinary( data, clazz, null, null );
    }

    /**
     * Create a Java object from binary JSON.
     *
     * @param <T> the returned type
     * @param data the binary JSON data
     * @param type the type
     * @param extraFields the field which are not part of the translated object
     * @param resolver the type resolver or null
     * @return the Java object
     */
    public <T> T fromBinary( byte[] data, Type type, Map<Object, Map<String, Object>> extraFields,
                             JsonTypeResolver resolver ) {
        // The array form declares no checked exception, so I/O errors are wrapped as well.
        try {
            return fromBinary( new FastByteArrayInputStream( data ), type, extraFields, resolver);
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Create a Java object from binary JSON.
     *
     * @param <T> the returned type
     * @param input the binary JSON reader
     * @param clazz the type of the object
     * @return the Java object
     * @throws IOException If an I/O error occurs
     */
    public <T> T fromBinary( InputStream input, Class<T> clazz ) throws IOException {
        return fromBinary( input, clazz, null, null );
    }

    /**
     * Create a Java object from binary JSON.
     *
     * @param <T> the returned type
     * @param input the binary JSON reader
     * @param type the type of the object
     * @param extraFields the field which are not part of the translated object
     * @param resolver the type resolver or null
     * @return the Java object
     * @throws IOException If an I/O error occurs
     */
    public <T> T fromBinary( InputStream input, Type type, Map<Object, Map<String, Object>> extraFields,
                             JsonTypeResolver resolver ) throws IOException {
        try {
            // A null resolver means the default one.
            if( resolver == null ) {
                resolver = JsonTypeResolver.DEFAULT;
            }
            BinaryReader binaryReader = new BinaryReader( input, extraFields, resolver );
            // Unchecked cast: if T does not match the decoded value, the ClassCastException
            // appears at the caller's assignment.
            T o = (T )binaryReader.readTyped( type );
            return o;
        } catch( IOException ex ) {
            throw ex;
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }
}
