package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state that all readers share: the target map for unknown fields and the cache used by
 * dedupe.
 */
abstract class ReaderBase {

    /**
     * Keyed by the Java object. Null means unknown fields are not allowed, and putExtraFieldValue
     * then throws.
     */
    private final Map<Object, Map<String, Object>> extraFields;

    /**
     * Key and value are the same instance, so a lookup by equals and hashCode returns the first of
     * several equal objects.
     */
    private final HashMap<Object, Object> references = new HashMap<>();

    final JsonTypeResolver typeResolver;

    ReaderBase( Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver ) {
        this.extraFields = extraFields;
        this.typeResolver = typeResolver;
    }

    /**
     * Returns the object from the cache, if exist. If not the new object will add to the cache and returned.
     *
     * @param <T> the type of the object
     * @param obj the object
     * @return the cached object
     */
    <T> T dedupe( T obj ) {
        Object cachedValue = references.get( obj );
        if( cachedValue != null ) {
            return (T )cachedValue;
        }
        references.put( obj, obj );
        return obj;
    }

    /**
     * Puts the given field into the collection of extra fields. This is a field which should store but don't define in
     * the java object.
     *
     * After that the next value was read by {@link #readValue()}.
     *
     * @param obj the Java object
     * @param name the name of the field
     * @throws JsonException if extra fields are not allowed
     * @throws IOException if an I/O error occurs
     */
    void putExtraField( Object obj, String name ) throws JsonException, IOException {
        putExtraFieldValue( obj, name, null, true );
    }

    /**
     * Puts the given field into the collection of extra fields. This is a field which should store but don't define in
     * the java object.
     *
     * @param obj the Java object
     * @param name the name of the field
     * @param value the value. Can be null if it should read from stream
     * @param readStream if true then the value was reading from stream
     * @throws JsonException if extra fields are not allowed
     * @throws IOException if readStream=true and an I/O error occurs
     */
    void putExtraFieldValue( Object obj, String name, Object value, boolean readStream )
            throws JsonException, IOException {
        if( extraFields == null ) {
            throw new JsonException( "Field '" + name + "' not found in " + obj.getClass().getName() + "." );
        }
        Map<String, Object> targetMap = extraFields.get( obj );
        if( targetMap == null ) {
            targetMap = new HashMap<>();
            extraFields.put( obj, targetMap );
        }
        if( readStream ) {
            value = readValue();
        }
        targetMap.put( name, value );
    }
 
    abstract Object readValue() throws JsonException, IOException;


    /**
     * Collects the fields of an object whose concrete type is only known after all its fields are
     * read. typedFields hold finished values. untypedFields hold raw JSON text that is parsed once
     * the field type of the chosen class is known.
     */
    class PendingObject {

        private TypeInfo info;

        HashMap<String, Object> typedFields = new HashMap<>();

        HashMap<String, Object> untypedFields = new HashMap<>();

        PendingObject( TypeInfo info ) {
            this.info = info;
        }

        Object build() throws IOException {
            // The sub type resolver sees all fields. The resulting type replaces info, so getField
            // and newInstance work on that subtype.
            Type type = info.resolveType( typedFields, untypedFields );
            info = TypeInfo.get( type );
            Object obj = info.newInstance();
            fillFields( obj, typedFields.entrySet(), false );
            fillFields( obj, untypedFields.entrySet(), true );
            return obj;
        }

        private void fillFields( Object obj, Set entrySet, boolean stream ) throws IOException {
            Iterator<Map.Entry<String, Object>> it = entrySet.iterator();
            while( it.hasNext() ) {
                Map.Entry<String, Object> entry = it.next();
                String fName = entry.getKey();
                Field field = info.getField( fName );
                Object value = entry.getValue();
                if( field == null ) {
                    // A name without a field is stored in its String form; this throws if extra
                    // fields are not allowed.
                    putExtraFieldValue( obj, fName, String.valueOf( value ), false );
                } else {
                    Type type = typeResolver.getGenericType( obj, field );
                    // Only a reader of exactly the class JsonStreamReader parses the raw text
                    // again, with a new reader that shares extraFields and the resolver. For other
                    // readers the stored value is set as it is.
                    if( stream && ReaderBase.this.getClass() == JsonStreamReader.class ) {
                        JsonStreamReader streamReader = new JsonStreamReader( new FastStringReader( (String )value ), (Map)extraFields, typeResolver );
                        value = streamReader.parseValue( type );
                    }
                    try {
                        field.set( obj, value );
                    } catch( IllegalAccessException ex ) {
                        // The access failure is only printed; the field keeps its default and the
                        // loop goes on.
                        ex.printStackTrace( System.err );
                    }
                }
            }
        }
    }
}
