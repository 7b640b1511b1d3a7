package com.inet.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * This reader will read the stream without any pre-buffering. It reads character by character from the given reader.
 */
class JsonStreamReader extends ReaderBase {

  private final Reader                   input;

  /**
   * Only one character can be pushed back. A second pushBack before a read overwrites the first
   * one.
   */
  private boolean                        hasPushedBack;

  private int                            pushedBackChar;

  private final StringBuilder            textBuffer = new StringBuilder();

  /**
   * Create a new reader instance
   *
   * @param reader the stream to read from
   * @param typeVariables the type variables map that contain the assigned types
   * @param provider resolve abstract types on de-serialize
   */
  JsonStreamReader( Reader reader, Map<Object, Map<String, String>> typeVariables, JsonTypeResolver provider ) {
    super( (Map)typeVariables, provider );
    this.input = reader;
  }

  /**
   * Parse the reader as an array.
   *
   * @param returnTypes the array with the root level component types. The array must have as many entries as the array on the stream.
   * @return the array with the parsed JSON values.
   * @throws IOException occurs on I/O error
   * @throws JsonException occurs on an unexpected character
   */
  Object[] parseArray( Type[] returnTypes ) throws IOException, JsonException {
    Object[] root = new Object[returnTypes.length];
    // The stream must hold exactly returnTypes.length entries. With two types, "[1,2]" passes, but
    // "[1]" fails at ']' for i = 0 and "[1,2,3]" fails at the second ','. With no types nothing is
    // read after '['.
    int next = nextNonSpace();
    if( next == '[' ) {
      // parse all array components till the end array char is detected
      for( int i = 0; i < returnTypes.length; i++ ) {
        root[i] = parseValue( returnTypes[i] );
        next = nextNonSpace();
        switch( next ) {
          case -1 : {
            throw new EOFException( "Unexpected end of stream" );
          }
          case ']' : {
            if( i < returnTypes.length - 1 ) {
              throw new JsonException( "Unexpected character: " + (char)next );
            }
            break;
          }
          case ',' : {
            if( i >= returnTypes.length - 1 ) {
              throw new JsonException( "Unexpected character: " + (char)next );
            }
            break;
          }
          default : {
            throw new JsonException( "Unexpected character: " + (char)next + " [" + next + "]" );
          }
        }
      }
    } else if( next == -1 ) {
      throw new EOFException( "Unexpected end of stream, no data at all" );
    } else {
      throw new JsonException( "Unexpected character: " + (char)next + " [" + next + "]" );
    }
    return root;
  }

  /**
   * Parse a JSON value from the current position of the stream. The value can be a simple value, a list or an object/map.
   *
   * @param type the lowest return type
   * @return parsed JSON data as primitive type, array or list or map
   * @throws IOException occurs on stream error
   */
  Object parseValue( Type type ) throws IOException {
    int next = nextNonSpace();
    switch( next ) {
      case -1 : {
        throw new EOFException( "Unexpected end of JSON data" );
      }
      case '[' :
        return parseList( type );
      case '{' :
        return parseObject( type );
      case '"' :
      // Single quotes are accepted as well as double quotes. Inside a string, the other quote char
      // is plain text.
      case '\'' : {
        String text = parseQuotedString( (char)next );
        return convertString( text, type );
      }
      default :
        // The first char of the literal was already consumed, so it must be restored for
        // parseBareValue.
        pushBack( next ); // unknown character => try to parse primitive
        String valueText = parseBareValue();
        return convertLiteral( valueText, type );
    }
  }

  /**
   * Parse a JSON object with a starting '{' char and ending '}' char.
   *
   * @param baseType the generic type that is defined
   * @return type could be a HashMap or an object.
   * @throws IOException if any I/O error occurs
   */
  Object parseObject( Type baseType ) throws IOException {
    TypeInfo typeInfo = TypeInfo.get( baseType );
    Object packedObject = null; // special storage of fields if a sub type resolver is defined
    Object rawObject = null;
    Type mapKeyType;
    Type mapValueType;
    // 2 means fields are collected for the sub type resolver, 1 means the target is a map, and 0
    // means fields are set directly on a plain object.
    int objectType;

    if( typeInfo.hasSubTypeResolver() ) {
      packedObject = new PendingObject( typeInfo );

      // the fields are parsed and only stored in the PendingObject, the final object is built at the end
      mapKeyType = String.class;
      mapValueType = null;
      objectType = 2;
    } else {
      // With a sub type resolver, no instance exists until '}', because only then is the concrete
      // type known.
      rawObject = typeInfo.getRawClass() == Object.class ? new HashMap<>() : typeInfo.newInstance(); // an untyped JSON object is a map
      if( rawObject instanceof Map ) {
        Type[] arguments = typeInfo.getTypeArguments();
        mapKeyType = arguments != null ? arguments[0] : Object.class;
        mapValueType = arguments != null ? arguments[1] : Object.class;
        objectType = 1;
      } else {
        mapKeyType = String.class;
        mapValueType = null;
        objectType = 0;
      }
    }
    int nextValue;
    boolean beginKey = true;
    do {
      nextValue = nextNonSpace();
      switch( nextValue ) {
        case ',' : {
          // A ',' is accepted only after a complete pair, so a leading comma or two commas in a
          // row throw. '}' does not check this flag, so "{}" and a trailing comma both end the
          // object.
          if( !beginKey ) {
            beginKey = true;
          } else {
            throw new JsonException( "Unexpected character: " + (char)nextValue );
          }
          break;
        }
        case '}' : {
          // finish
          if( objectType == 2 ) {
            return ( (PendingObject)packedObject ).build();
          }
          return rawObject;

        }
        case -1 : {
          throw new EOFException( "Unexpected end of JSON data" );
        }
        default : {
          pushBack( nextValue );

          // first parse the key name of the key : value pair
          Object qKey = parseValue( mapKeyType );
          nextValue = nextNonSpace();
          if( nextValue == ':' ) {
            // next parse the value of the pair
            switch( objectType ) {
              case 1 : {
                // The type returned for one key becomes the input for the next key, not the
                // declared type argument.
                mapValueType = typeResolver.getMapValueType( qKey, mapValueType );
                Object value = parseValue( mapValueType );
                ( (Map)rawObject ).put( qKey, value );
                break;
              }
              case 2 : { // a object with defined field stored in the packed object
                Field field = typeInfo.getField( String.valueOf( qKey ) );
                if( field == null ) {
                  // Fields the base type does not declare are kept as unconverted JSON text, for
                  // the resolver's context map.
                  Object value = parseRawValue();
                  ( (PendingObject)packedObject ).untypedFields.put( String.valueOf( qKey ), value );
                  break;
                }
                Object value = parseValue( field.getGenericType() );
                // First store the field in the packedObject.
                ( (PendingObject)packedObject ).typedFields.put( String.valueOf( qKey ), value );
                break;
              }
              default : {
                Field field = typeInfo.getField( String.valueOf( qKey ) );
                if( field == null ) {
                  putExtraField( rawObject, String.valueOf( qKey ) );
                  break;
                }
                // The value is consumed before set, so a failed set only loses this field and
                // parsing continues.
                Object value = parseValue( typeResolver.getGenericType( rawObject, field ) );
                try {
                  field.set( rawObject, value );
                } catch( IllegalAccessException ex ) {
                  ex.printStackTrace( System.err );
                }
                break;
              }
            }
          } else {
            // A missing ':' after a key is an error, even at end of stream.
            throw new JsonException( "Expected a character ':' after a key name." );
          }
          beginKey = false;
        }
      }
    } while( true );
  }

  /**
   * Read one value from stream return a raw data. This means a String that represent the values.
   * <p>
   * The reader returns after the value. This means before the next ',' or '}' or ']'.
   *
   * @return the object
   * @throws IOException if any I/O error occurs
   */
  @Override
  Object readValue() throws JsonException, IOException {
    return parseRawValue();
  }

  /**
   * Parse and return a JSON array structure.
   *
   * @param type the ResultType
   * @return the list as a array or List or ArrayList
   * @throws IOException occurs on stream error
   */
  private Object parseList( Type type ) throws IOException {
    Type valueType;
    Object rawList;
    Type[] arguments;
    TypeInfo typeInfo = TypeInfo.get( type );
    Class<?> componentType = null;
    Class rawClass = typeInfo.getRawClass();
    arguments = typeInfo.getTypeArguments();
    if( rawClass.isArray() ) {
      // always create a List<> and later convert to array
      rawList = new ArrayList();
      componentType = rawClass.getComponentType();
      valueType = arguments != null ? arguments[0] : componentType;
    } else {
      valueType = arguments != null ? arguments[0] : Object.class;
      rawList = rawClass == Object.class ? new ArrayList<>() : TypeInfo.get( type ).newInstance(); // an untyped JSON list is a list
    }
    boolean first = true;
    do {
      int next = nextNonSpace();
      switch( next ) {
        case -1 : {
          throw new EOFException( "Unexpected end of JSON data" );
        }
        case ']' : {
          if( componentType != null ) {
            Object array = Array.newInstance( componentType, ( (Collection)rawList ).size() );
            int index = 0;
            Iterator it = ( (Collection)rawList ).iterator();
            while( it.hasNext() ) {
              // Array.set unwraps boxed values, so a primitive component type such as int[] is
              // filled from Integer elements.
              Array.set( array, index++, it.next() );
            }
            return array;
          }
          return rawList; // final step
        }
        case ',' : {
          if( !first ) {
            first = true;
          } else {
            throw new JsonException( "Unexpected character: " + (char)next );
          }
          break;
        }
        default : {
          pushBack( next );
          first = false;
          Type itemType = TypeHelper.getCollectionValueType( (Collection)rawList, valueType );
          Object value = parseValue( itemType );
          ( (Collection)rawList ).add( value );
          break;
        }
      }
    } while( true );
  }

  /**
   * Read the next char from stream that is not space or control char.
   *
   * @return the 16bit char or -1
   * @throws IOException occurs on stream error
   */
  private int nextNonSpace() throws IOException {
    int ch;
    do {
      // Every char from 0 to 32 is skipped, which covers blanks, tabs, line breaks and other
      // control chars. End of stream (-1) stops the loop.
      ch = readChar();
    } while( ch <= 32 && ch >= 0 );
    return ch;
  }

  /**
   * Read one character from stream.
   *
   * @return character as integer value or -1 at the end of stream
   * @throws IOException occurs on stream error
   */
  private int readChar() throws IOException {
    if( hasPushedBack ) {
      hasPushedBack = false;
      return pushedBackChar;
    }
    return input.read();
  }

  /**
   * Undo the last read char. This means the 'ch' char is the next char the reader will return.
   *
   * @param ch the char to restore
   */
  private void pushBack( int ch ) {
    pushedBackChar = ch;
    hasPushedBack = true;
  }

  /**
   * Parse a quoted text. The current position of the reader must be behind the first quotation char.
   *
   * @param quotationChar the opening quotation char '"' or '\''
   * @return the gathered string
   * @throws IOException occurs by reading the stream
   */
  private String parseQuotedString( char quotationChar ) throws IOException {
    // This buffer is shared with parseBareValue and parseRawValue. It is cleared on entry, and its
    // text is copied out with toString before any other parse can reuse it.
    StringBuilder buf = textBuffer;
    buf.setLength( 0 );

    // read a string
    int ch;
    do {
      ch = readChar();
      switch( ch ) {
        case '\n' :
        case '\r' :
        // A raw line break inside quotes is rejected. It has to be written as \n or \r.
        case -1 :
          throw new JsonException( "Quotation mark not closed." );
        case '\\' : { // read the next char
          ch = readChar();
          switch( ch ) {
            case 'b' :
              buf.append( '\b' );
              break;
            case 't' :
              buf.append( '\t' );
              break;
            case 'n' :
              buf.append( '\n' );
              break;
            case 'f' :
              buf.append( '\f' );
              break;
            case 'r' :
              buf.append( '\r' );
              break;
            case 'u' : {
              StringBuilder txt = new StringBuilder();
              // Exactly four chars are read and parsed as hex, for example "0041" gives 0x41. A
              // non-hex char makes Integer.parseInt throw NumberFormatException.
              for( int i = 0; i < 4; i++ ) {
                txt.append( (char)readChar() );
              }
              int value = Integer.parseInt( txt.toString(), 16 );
              buf.append( (char)value );
              break;
            }
            case '\\' :
            case '/' :
            case '"' :
            case '\'' :
              buf.append( (char)ch );
              break;
            default :
              throw new JsonException( "Illegal escape character:" + (char)ch );
          }
          break;
        }
        default : {
          if( ch == quotationChar ) {
            return dedupe( buf.toString() );
          }
          buf.append( (char)ch );
          break;
        }
      }
    } while( true );
  }

  /**
   * Return a bare value from the reader. Bare value means a number, true, false, NaN or NULL
   *
   * @return the string till the next ',' or '}' or ']' or the end of stream; can be empty.
   * @throws IOException occurs on reader error
   */
  private String parseBareValue() throws IOException {
    StringBuilder buf = textBuffer;
    buf.setLength( 0 );
    int ch;
    do {
      ch = readChar();
      switch( ch ) {
        case -1 :
          // Blanks are kept here. convertLiteral trims them.
          return buf.toString();
        case '}' :
        case ']' :
        case ',' :
          // The terminator is left for the caller, which decides between ',' and the closing
          // bracket.
          pushBack( ch );
          return buf.toString();
        default :
          buf.append( (char)ch );
          break;
      }
    } while( true );
  }

  /**
   * Parse a raw value till ']' or '}' or ',' appear on the top level
   *
   * @return the raw JSON value as string. Inside quoted strings or nested structures it can also contain ']' or '}' or ','.
   * @throws IOException occurs on stream reading
   */
  private String parseRawValue() throws IOException {
    StringBuilder buf = textBuffer;
    buf.setLength( 0 );
    Stack<Character> nestings = new Stack<Character>();
    int nestingClose = -1;
    do {
      int ch = readChar();
      switch( ch ) {
        case -1 : {
          if( nestings.size() == 0 ) {
            return buf.toString();
          }
          throw new EOFException( "Unexpected end of JSON data" );
        }
        case ']' :
        case '}' :
        case ',' : {
          if( nestings.size() == 0 ) {
            pushBack( ch );
            return buf.toString();
          }
          break;
        }
        case '"' : { // a quoted string in the value. Read till next not masked "
          buf.append( (char)ch );
          boolean prevBackSlash = false;
          do {
            ch = readChar();
            if( ch == -1 ) {
              break;
            }
            buf.append( (char)ch );
            if( ch == '"' && !prevBackSlash ) {
              break;
            }
            // A backslash escapes only the next char. Two backslashes cancel each other, so in
            // "a\\" the quote after them closes the string.
            prevBackSlash = !prevBackSlash & ch == '\\';
          } while( true );
          // The quoted text is already in the buffer, so the append at the end of the loop must be
          // skipped.
          continue;
        }
        case '{' : {
          nestings.push( new Character( (char)nestingClose ) );
          nestingClose = '}';
          buf.append( (char)ch );
          continue;
        }
        case '[' : {
          nestings.push( new Character( (char)nestingClose ) );
          nestingClose = ']';
          buf.append( (char)ch );
          continue;
        }
      }
      // Only the expected closer pops the stack. For "{"a":[1,2]}", '[' expects ']', and that ']'
      // restores '}'.
      if( ch == nestingClose ) {
        nestingClose = nestings.pop().charValue();
      }
      buf.append( (char)ch );
    } while( true );
  }

  /**
   * Convert the parsed text into the result type.
   *
   * @param text the parsed text
   * @param type the result type
   * @return the new object instance based on the text and result type
   */
  private Object convertString( String text, Type type ) {
    // Quoted text is neither trimmed nor checked for null, so "null" in quotes stays text for the
    // type to convert.
    return convertScalar( text, type, true );
  }

  /**
   * Convert the parsed literal into the result type.
   *
   * @param text the parsed text. This text will be trimmed and can contain NULL
   * @param type the result type
   * @return the new object instance based on the text and result type
   */
  private Object convertLiteral( String text, Type type ) {
    String trimmed = text.trim();
    // Case is ignored, so NULL and Null also give null.
    if( trimmed.equalsIgnoreCase( "null" ) ) {
      return null;
    }
    return convertScalar( trimmed, type, false );
  }

  private Object convertScalar( String trimmed, Type type, boolean isString ) {
    TypeInfo typeInfo = TypeInfo.get( type );
    switch( typeInfo.getJsonType() ) {
      case 8 : {
        // The text is milliseconds since the epoch, so "0" gives the epoch itself. This matches
        // what JsonTextWriter writes.
        return new Date( Long.parseLong( trimmed ) );
      }
      case 9 : {
        // Only "true" or "1", with any case, give true. Anything else, including "yes", gives
        // false.
        return trimmed.equalsIgnoreCase( "true" ) || trimmed.equalsIgnoreCase( "1" );
      }
      case 10 :
        // valueOf does not accept values out of range: "128" throws NumberFormatException for
        // Byte.
        return dedupe( Byte.valueOf( trimmed ) );
      case 11 :
        return dedupe( Short.valueOf( trimmed ) );
      case 12 :
        return dedupe( Integer.valueOf( trimmed ) );
      case 13 :
        return dedupe( Long.valueOf( trimmed ) );
      case 14 :
        return dedupe( Float.valueOf( trimmed ) );
      case 15 :
        return dedupe( Double.valueOf( trimmed ) );
      default :
        return typeInfo.convertValue( trimmed, isString );
    }
  }
}
