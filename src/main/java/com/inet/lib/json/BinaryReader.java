/*
 * Decodes a binary token stream into Java objects shaped by a requested Type. Each value starts
 * with one token byte, and readToken dispatches on it. Constants, small integers and short string
 * lengths are packed into the token itself; other values are varint-prefixed integers, strings and
 * byte arrays, big-endian floats and doubles, or lists and objects ended by a '+' byte. Lists and
 * objects recurse through readToken and readTyped for each element, and scalars pass through the
 * inherited dedupe cache. Object keys can be written once and later referenced by index through
 * readObjects, so keys must be decoded in stream order.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class BinaryReader extends ReaderBase {

    private final InputStream input;
    
    /**
     * Key strings seen by readRef, stored under their arrival order (0, 1, 2, ...); a later
     * integer key token looks its string up here, so entries accumulate for the whole read.
     */
    private final HashMap<Integer, Object> readObjects = new HashMap<>();

    BinaryReader( InputStream input, Map<Object, Map<String, Object>> extraFields, JsonTypeResolver typeResolver ) throws IOException {
        super( extraFields, typeResolver );
        this.input = input;
        // A stream shorter than three bytes also fails here, because read() then returns -1, which
        // matches none of the letters.
        if( (input.read() != 'B') || (input.read() != 'O') || (input.read() != 'N') ) {
            throw new JsonException( "No valid BON data." );
        }
        // skip the byte after the header
        input.read();
    }

    /**
     * Read one byte from input.
     * 
     * @return the byte
     * @throws IOException if i/o fail
     */
    private int readByte() throws IOException {
        int read = input.read();
        // Turns end of stream into a JsonException so callers never treat -1 as a token or data
        // byte.
        if( read<0 ) {
            throw new JsonException( "Unexpected end of stream" );
        }
        return read;
    }
    
    /**
     * Read a typed value from input.
     * 
     * @param type the value type
     * @return the value
     * @throws IOException if i/o fail
     * @throws JsonException if the object type and the stream data do not match
     */
    Object readTyped( Type type ) throws IOException, JsonException {
        int tToken = readByte();
        return readToken( tToken, type );
    }
    
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private Object readToken( int tToken, Type type ) throws IOException {
        // The token alone decides how many bytes follow; the requested type only steers how the
        // decoded value is converted.
        switch( tToken ) {
        // null, true, false
        case '!':
            return null;
        case '"':
            return false;
        case '#':
            return true;
        
        // numbers
        case '$':
            return readInteger( readVarint(), type );
        case '%':
            // Negative numbers are stored as the bitwise complement of a non-negative varint, so a
            // varint of 0 yields -1 and 5 yields -6.
            return readInteger( ~readVarint(), type );
        case '&':
            return readFloat( type );
        case '\'':
            return readDouble( type );
        
        // array
        case '(':
            return readList( type );
        
        // object
        case ')':
            return readObject( type, true );
        case '*':
            return readObject( type, false );
        
        case ',': // 0x2C
            // Long strings carry a varint length after the token; short ones pack the length into
            // the token itself (below).
            return readString( readLength(), type );
        
        case '-': // 0x2D
            return readBytes();
            
        // string length
        case '@': // 0x40
        case 'A':
        case 'B':
        case 'C':
        case 'D':
        case 'E':
        case 'F':
        case 'G':
        case 'H':
        case 'I':
        case 'J':
        case 'K':
        case 'L':
        case 'M':
        case 'N':
        case 'O':
        case 'P':
        case 'Q':
        case 'R':
        case 'S':
        case 'T':
        case 'U':
        case 'V':
        case 'W':
        case 'X':
        case 'Y':
        case 'Z':
        case 0x5B:
        case 0x5C:
        case 0x5D:
        case 0x5E:
        case 0x5F:
        case 0x60:
        case 0x61:
        case 'b':
        case 'c':
        case 'd':
        case 'e':
        case 'f':
        case 'g':
        case 'h':
        case 'i':
        case 'j':
        case 'k':
        case 'l':
        case 'm':
        case 'n':
        case 'o':
        case 'p':
        case 'q':
        case 'r':
        case 's':
        case 't':
        case 'u':
        case 'v':
        case 'w':
        case 'x':
        case 'y':
        case 'z':
        case '{':
        case '|':
        case '}':
        case '~':
        case 0x7F:
            // Tokens 0x40 to 0x7F hold a string length of 0 to 63 in their low six bits, e.g. 'E'
            // (0x45) means a 5-character string follows.
            return readString( tToken & 0x3F, type );
            

        case 0x80:
        case 0x81:
        case 0x82:
        case 0x83:
        case 0x84:
        case 0x85:
        case 0x86:
        case 0x87:
        case 0x88:
        case 0x89:
        case 0x8A:
        case 0x8B:
        case 0x8C:
        case 0x8D:
        case 0x8E:
        case 0x8F:
        case 0x90:
        case 0x91:
        case 0x92:
        case 0x93:
        case 0x94:
        case 0x95:
        case 0x96:
        case 0x97:
        case 0x98:
        case 0x99:
        case 0x9A:
        case 0x9B:
        case 0x9C:
        case 0x9D:
        case 0x9E:
        case 0x9F:
            // Tokens 0x80 to 0x9F are the integers 0 to 31 in their low five bits, e.g. 0x85 is 5.
            return readInteger( (tToken & 0x1F), type );
        case 0xA0:
        case 0xA1:
        case 0xA2:
        case 0xA3:
        case 0xA4:
        case 0xA5:
        case 0xA6:
        case 0xA7:
        case 0xA8:
        case 0xA9:
        case 0xAA:
        case 0xAB:
        case 0xAC:
        case 0xAD:
        case 0xAE:
        case 0xAF:
        case 0xB0:
        case 0xB1:
        case 0xB2:
        case 0xB3:
        case 0xB4:
        case 0xB5:
        case 0xB6:
        case 0xB7:
        case 0xB8:
        case 0xB9:
        case 0xBA:
        case 0xBB:
        case 0xBC:
        case 0xBD:
        case 0xBE:
        case 0xBF:
            // Tokens 0xA0 to 0xBF are complemented, giving -1 to -32, e.g. 0xA5 is ~5 = -6.
            return readInteger( ~(tToken & 0x1F), type );
        default:
            throw new JsonException( "Unknown type token: " + tToken );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private Object readList( Type type ) throws IOException, JsonException {
        TypeInfo info = TypeInfo.get( type );
        Class rawClass = info.getRawClass();
        Collection list;
        Class arrayClass;
        // determine element type
        Type elementType;
        // The first type argument, if any, is the element type; without one, elements are read as
        // Object.
        Type[] typeArgs = info.getTypeArguments();
        if( typeArgs != null ) {
            elementType = typeArgs[0];
        } else {
            elementType = Object.class;
        }
        if( rawClass.isArray() ) {
            list = new ArrayList();
            // For array targets the component type replaces any type argument, and values are
            // gathered in an ArrayList because the length is only known at the end marker.
            elementType = arrayClass = rawClass.getComponentType();
        } else {
            // A raw Object target becomes an ArrayList; any other class is instantiated through
            // TypeInfo and must be a Collection for the cast to hold.
            list = rawClass == Object.class ? new ArrayList() : (Collection )TypeInfo.get( type ).newInstance(); // an untyped list
            arrayClass = null;
        }
        while( true ) {
            int tToken = readByte();
            if( tToken == '+' ) { // end of the list
                if( arrayClass != null ) {
                    // Array.set also handles primitive component types, unboxing each collected
                    // value.
                    Object array = Array.newInstance( arrayClass, list.size() );
                    int index = 0;
                    for( Object value : list ) {
                        Array.set( array, index++, value );
                    }
                    return array;
                }
                return list;
            }
            // The token byte already consumed is handed on, so readToken reads only the rest of
            // the element.
            list.add( readToken( tToken, elementType ) );
        }
    }

    /**
     * Reads key/value pairs until '+'. When key is true, keys go through readRef so they can be
     * back-references; otherwise they are read as ordinary tokens of keyType.
     */
    @SuppressWarnings( { "rawtypes" } )
    Object readObject( Type type, boolean key ) throws IOException, JsonException {
        TypeInfo info = TypeInfo.get( type );
        Object obj;
        // objType 0 fills fields of a plain instance, 1 fills a Map, and 2 buffers values in a
        // PendingObject until the concrete type is known.
        int objType = 0;
        Type keyType = String.class;
        Type valueType = null;
        if( info.hasSubTypeResolver() ) {
            // With a sub type resolver the concrete class depends on field values, so nothing is
            // instantiated until build() runs at the end marker.
            obj = new PendingObject( info );
            objType = 2;
        } else {
            obj = info.getRawClass() == Object.class ? new HashMap() : info.newInstance(); // an untyped object is a map
            if( obj instanceof Map ) {
                objType = 1;
                // map, determine value type
                Type[] typeArgs = info.getTypeArguments();
                if( typeArgs != null ) {
                    keyType = typeArgs[0];
                    valueType = typeArgs[1];
                } else {
                    // A Map without type arguments keeps keys and values as they decode, typed
                    // Object.
                    keyType = Object.class;
                    valueType = Object.class;
                }
            }
        }
        while( true ) {
            int tToken = readByte();
            if( tToken == '+' ) { // end of the object
                if( objType == 2 ) {
                    return ((PendingObject )obj).build();
                }
                return obj;
            }
            String fname;
            Object fkey;
            if( key ) {
                fkey = readRef( tToken );
            } else {
                fkey = readToken( tToken, keyType );
            }
            switch( objType ) {
             // normal object
            default:
                fname = String.valueOf( fkey );
                Field field = info.getField( fname );
                if( field == null ) {
                    // putExtraField reads the value itself through readValue, so the stream stays
                    // aligned; it throws when no extraFields map was supplied.
                    putExtraField( obj, fname );
                } else {
                    // The resolver can refine the field's declared type using the instance being
                    // filled.
                    Type fType = typeResolver.getGenericType( obj, field );
                    Object fValue = readTyped( fType );
                    try {
                        field.set( obj, fValue );
                    } catch( IllegalAccessException e ) {
                        // An inaccessible field is reported on System.err and its value dropped;
                        // reading continues with the next pair.
                        e.printStackTrace( System.err );
                    }
                }
                break;

             // map
            case 1:
                // The resolver may pick the value type per key; valueType is the map's second type
                // argument or Object.
                Type mValueType = typeResolver.getMapValueType( fkey, valueType );
                Object mapValue = readTyped( mValueType );
                ((Map )obj).put( fkey, mapValue );
                break;
              
             // object with sub type resolver 
            case 2:
                fname = String.valueOf( fkey );
                Field fld = info.getField( fname );
                if( fld == null ) {
                    // Names unknown to the declared type are still read, untyped, so resolveType
                    // in build() can inspect them.
                    Object _fValue = readTyped( Object.class );
                    ((PendingObject )obj).untypedFields.put( fname, _fValue );
                } else {
                    Type _fType = fld.getGenericType();
                    Object _fValue = readTyped( _fType );
                    ((PendingObject )obj).typedFields.put( fname, _fValue );
                }
                break;
            }
        }
    }

    @Override
    Object readValue() throws JsonException, IOException {
        return readTyped( Object.class );
    }

    /**
     * Integer tokens ('$' and 0x80 to 0x9F) are indices into readObjects; any other token is a new
     * key, read as a String and stored under the next index. E.g. after keys "a" and "b", token
     * 0x81 yields "b". An index never stored yields null.
     */
    private Object readRef( int tToken ) throws IOException {
        switch( tToken ) {
        case '$':
        // numbers
        case 0x80:
        case 0x81:
        case 0x82:
        case 0x83:
        case 0x84:
        case 0x85:
        case 0x86:
        case 0x87:
        case 0x88:
        case 0x89:
        case 0x8A:
        case 0x8B:
        case 0x8C:
        case 0x8D:
        case 0x8E:
        case 0x8F:
        case 0x90:
        case 0x91:
        case 0x92:
        case 0x93:
        case 0x94:
        case 0x95:
        case 0x96:
        case 0x97:
        case 0x98:
        case 0x99:
        case 0x9A:
        case 0x9B:
        case 0x9C:
        case 0x9D:
        case 0x9E:
        case 0x9F:
            // Read with Integer as the target so the boxed index matches the Integer keys stored
            // below.
            Object ref = readToken( tToken, Integer.class );
            return readObjects.get( ref );
        default:
            Object obj = readToken( tToken, String.class );
            readObjects.put( readObjects.size(), obj );
            return obj;
        }
    }

    private Object readString( int length, Type type ) throws IOException {
        UTF8StreamReader reader = new UTF8StreamReader( input );
        // The length counts chars decoded from UTF-8, not bytes. The buffer holds at most 8192
        // chars, so a large declared length is not allocated up front.
        char[] buf = new char[Math.min( length, 8192 )];
        StringBuilder builder = new StringBuilder( buf.length );
        // A single read may return fewer chars than asked, so the loop repeats until exactly
        // length chars are gathered.
        while( builder.length() < length ) {
            int read = reader.read( buf, 0, Math.min( buf.length, length - builder.length() ) );
            if( read < 0 ) {
                throw new JsonException( "Unexpected end of stream" );
            }
            builder.append( buf, 0, read );
        }
        String str = builder.toString();
        Object obj = TypeInfo.get( type ).convertValue( str, true );
        // Only an unconverted String goes through dedupe, so equal strings share one instance;
        // converted values are returned as convertValue made them.
        if( obj == str ) {
            obj = dedupe( obj );
        }
        return obj;
    }

    private Object readBytes() throws IOException, JsonException {
        int length = readLength();
        // The array starts at no more than 8192 bytes and doubles only as data arrives, capped at
        // length; e.g. length 20000 grows 8192, 16384, 20000.
        byte[] data = new byte[Math.min( length, 8192 )];
        int offset = 0;
        while( length - offset > 0 ) {
            if( offset == data.length ) {
                data = Arrays.copyOf( data, (int )Math.min( length, (long )data.length * 2 ) );
            }
            // input.read may return fewer bytes than asked; offset tracks how many have arrived.
            int read = input.read( data, offset, data.length - offset );
            if( read<0 ) {
                throw new JsonException( "Unexpected end of stream" );
            }
            offset += read;
        }
        return data;
    }

    private Object readInteger( long value, Type type ) {
        TypeInfo info = TypeInfo.get( type );
        int jsonType = info.getJsonType();
        // The target's json type code picks the boxed result, and every result goes through dedupe
        // so equal values share an instance.
        switch( jsonType ) {
        case 9: // boolean
            return dedupe( value != 0 );
        case 16: // char
            return dedupe( (char )value );
        case 8: // date
            return dedupe( new Date( value ) );
        case 15: // double
            return dedupe( Double.valueOf( value ) );
        case 14: // float
            return dedupe( Float.valueOf( value ) );
        case 7: // object, int if in range else long
            // For Object targets, 7 comes back as Integer, while 3000000000 exceeds int range and
            // comes back as Long.
            if( value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ) {
                return dedupe( Integer.valueOf( (int )value ) );
            }
            return dedupe( value );
        case 12: // int
            return dedupe( Integer.valueOf( (int )value ) );
        case 13: // long
            return dedupe( value );
        case 10: // byte
            // Narrowing casts keep only the low bits, e.g. 300 as byte is 44.
            return dedupe( (byte )value );
        case 11: // short
            return dedupe( (short )value );
        default:
            throw new JsonException( "Unknown number type: " + jsonType );
        }
    }

    private int readLength() throws IOException {
        long length = readVarint();
        // Lengths must fit an int because they size arrays and strings.
        if( length < 0 || length > Integer.MAX_VALUE ) {
            throw new JsonException( "Invalid length: " + length );
        }
        return (int )length;
    }

    private long readVarint() throws IOException {
        // Seven bits per byte, most significant group first, and a byte with its high bit set ends
        // the number. E.g. 0x05 then 0x83 gives (5<<7)+3 = 643. More than nine bytes shift the
        // earliest bits out of the long.
        long len = 0;
        int b;
        do {
            b = readByte();
            // write every 7 bits
            len = (len<<7)+(b & 0x7F);
        } while( (b & 0x80)==0 ); // if bit 8 is set, then this is the last byte
        return len;
    }

    private Object readFloat( Type type ) throws IOException {
        // Four bytes, most significant first, reinterpreted as IEEE float bits; Java evaluates the
        // reads left to right, so the byte order holds.
        float value = Float.intBitsToFloat( (readByte()<<24) | (readByte()<<16) | (readByte()<<8) | readByte() );
        TypeInfo info = TypeInfo.get( type );
        int jsonType = info.getJsonType();
        switch( jsonType ) {
        case 9: // boolean
            return dedupe( value != 0 );
        case 16: // char
            return dedupe( (char )value );
        case 13: // long
            return dedupe( (long )value );
        case 15: // double
            return dedupe( Double.valueOf( value ) );
        // Object targets keep the value as a Float.
        case 7: // object
        case 14: // float
            return dedupe( Float.valueOf( value ) );
        case 12: // int
            // Casts to integral types truncate toward zero, e.g. 2.9f gives 2.
            return dedupe( (int )value );
        case 10: // byte
            return dedupe( (byte )value );
        case 11: // short
            return dedupe( (short )value );
        default:
            throw new JsonException( "Unknown number type: " + jsonType );
        }
    }

    private Object readDouble( Type type ) throws IOException {
        // Eight bytes, most significant first. The high word is built as an int that may be
        // negative, and its sign-extended bits vanish in the << 32. The low word casts its first
        // byte to long so <<24 stays positive and cannot set the upper 32 bits.
        double value = Double.longBitsToDouble( (long )((readByte()<<24) | (readByte()<<16) | (readByte()<<8) | readByte()) << 32 | (((long )readByte()<<24) | (readByte()<<16) | (readByte()<<8) | readByte()) );
        TypeInfo info = TypeInfo.get( type );
        int jsonType = info.getJsonType();
        switch( jsonType ) {
        case 9: // boolean
            return dedupe( value != 0 );
        case 16: // char
            return dedupe( (char )value );
        // Object targets keep the value as a Double.
        case 7: // object
        case 15: // double
            return dedupe( Double.valueOf( value ) );
        case 14: // float
            return dedupe( Float.valueOf( (float )value ) );
        case 13: // long
            return dedupe( (long )value );
        case 12: // int
            return dedupe( (int )value );
        case 10: // byte
            return dedupe( (byte )value );
        case 11: // short
            return dedupe( (short )value );
        default:
            throw new JsonException( "Unknown number type: " + jsonType );
        }
    }
}
