/*
 * Turns a value into compact JSON text with no whitespace, appended piece by piece to an
 * Appendable. writeObject picks the form from the JSON type that TypeInfo gives for the value's
 * runtime class. The array, map and field writers call writeObject back for each nested value, so
 * a whole object graph is written depth first. Every string, map key and field name goes through
 * writeString for quoting and escaping.
 */
package com.inet.lib.json;

import static com.inet.lib.json.TypeInfo.*;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Writes objects as JSON text in the form that {@link JsonStreamReader} reads: objects with all their fields (see
 * {@link TypeInfo#getFields()}), collections and arrays as JSON arrays, maps as JSON objects with quoted keys, enums by
 * name, dates as milliseconds.
 */
class JsonTextWriter {

    private final Appendable out;

    /**
     * Create a writer.
     *
     * @param out the target of the text
     */
    JsonTextWriter( Appendable out ) {
        this.out = out;
    }

    /**
     * Write a value.
     *
     * @param object the value, can be null
     * @throws IOException if writing fails
     */
    void writeObject( Object object ) throws IOException {
        if( object == null ) {
            out.append( "null" );
            return;
        }
        // The JSON type is looked up by the runtime class, not the declared type, so a field of
        // type Object that holds a Date is still written as milliseconds.
        TypeInfo typeInfo = TypeInfo.get( object.getClass() );
        switch( typeInfo.getJsonType() ) {
            case JSON_QUOTE:
            case JSON_CHAR:
                writeString( object.toString() );
                return;
            case JSON_ENUM:
                writeString( ((Enum<?>)object).name() );
                return;
            case JSON_DATE:
                out.append( String.valueOf( ((Date)object).getTime() ) );
                return;
            case JSON_COLLECTION:
                writeElements( ((Collection<?>)object).toArray() );
                return;
            // Arrays and byte arrays are read through reflection so that primitive arrays such as
            // int[] work too; each element is boxed and written like any other value.
            case JSON_ARRAY:
            case JSON_BYTES:
                writeElements( toObjectArray( object ) );
                return;
            case JSON_MAP:
                writeMap( (Map<?, ?>)object );
                return;
            case JSON_OBJECT:
                writeFields( object, typeInfo );
                return;
            default: // boolean and numbers
                out.append( object.toString() );
        }
    }

    private static Object[] toObjectArray( Object array ) {
        Object[] elements = new Object[Array.getLength( array )];
        for( int i = 0; i < elements.length; i++ ) {
            elements[i] = Array.get( array, i );
        }
        return elements;
    }

    /**
     * A comma goes before every element but the first, so an empty array gives [] and a single
     * element gives [x].
     */
    private void writeElements( Object[] elements ) throws IOException {
        out.append( '[' );
        for( int i = 0; i < elements.length; i++ ) {
            if( i > 0 ) {
                out.append( ',' );
            }
            writeObject( elements[i] );
        }
        out.append( ']' );
    }

    private void writeMap( Map<?, ?> map ) throws IOException {
        out.append( '{' );
        boolean first = true;
        for( Map.Entry<?, ?> entry : map.entrySet() ) {
            if( !first ) {
                out.append( ',' );
            }
            first = false;
            Object key = entry.getKey();
            // JSON keys must be strings, so each key becomes text the way a value of its kind
            // would. An enum key becomes its name, and a Date key becomes its milliseconds in
            // quotes, so a Date of 1000 ms gives "1000". Any other key goes through
            // String.valueOf, which turns a null key into the string "null".
            writeString( key instanceof Enum ? ((Enum<?>)key).name()
                            : key instanceof Date ? String.valueOf( ((Date)key).getTime() ) : String.valueOf( key ) );
            out.append( ':' );
            writeObject( entry.getValue() );
        }
        out.append( '}' );
    }

    private void writeFields( Object object, TypeInfo typeInfo ) throws IOException {
        out.append( '{' );
        Field[] fields = typeInfo.getFields();
        for( int i = 0; i < fields.length; i++ ) {
            if( i > 0 ) {
                out.append( ',' );
            }
            writeString( fields[i].getName() );
            out.append( ':' );
            try {
                writeObject( fields[i].get( object ) );
            } catch( IllegalAccessException ex ) {
                // A field that reflection cannot read is rethrown as a JsonException, which stops
                // the output partway through the object.
                throw JsonException.create( ex );
            }
        }
        out.append( '}' );
    }

    /**
     * Write a quoted string with the escapes of JSON.
     *
     * @param str the string
     * @throws IOException if writing fails
     */
    private void writeString( String str ) throws IOException {
        out.append( '"' );
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            switch( ch ) {
                case '"':
                case '\\':
                    out.append( '\\' ).append( ch );
                    break;
                case '\b':
                    out.append( "\\b" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\f':
                    out.append( "\\f" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                default:
                    if( ch < 0x20 ) {
                        out.append( "\\u00" ).append( Character.forDigit( ch >> 4, 16 ) ).append( Character.forDigit( ch & 0xF, 16 ) );
                    } else {
                        out.append( ch );
                    }
            }
        }
        out.append( '"' );
    }
}
