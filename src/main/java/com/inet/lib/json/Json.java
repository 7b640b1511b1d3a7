package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Json is used to read/write object in human readable form.
 */
public class Json {

  /**
   * "UTF8" is a standard alias of the UTF-8 charset.
   */
  public final static Charset UTF8 = Charset.forName( "UTF8" );

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the stream for the JSON data
   * @param expected    the expected Java class type
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( InputStream data, Class<T> expected ) throws IOException {
    // A null resolver is replaced with JsonTypeResolver.DEFAULT in the Reader overload.
    return fromJson( data, expected, null, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the stream for the JSON data
   * @param expected    the expected Java class type
   * @param resolver    the SubTypeReader can return a other class
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( InputStream data, Class<T> expected, JsonTypeResolver resolver ) throws IOException {
    return fromJson( data, expected, null, resolver );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the stream for the JSON data
   * @param type        the type
   * @param extraFields the list of fields which are not inside the Java object
   * @param resolver    the type resolver or null
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( InputStream data, Type type, Map<Object, Map<String, String>> extraFields,
                         JsonTypeResolver resolver ) throws IOException {
    // The stream is decoded as UTF-8 without any BOM handling, so a leading byte order mark
    // reaches the parser as U+FEFF.
    return fromJson( new UTF8StreamReader( data ), type, extraFields, resolver );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param expected    the expected Java class type
   * @return Java object
   */
  public <T> T fromJson( String data, Class<T> expected ) {
    return fromJson( data, expected, null, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param expected    the expected Java class type
   * @param resolver    the SubTypeReader can return a other class
   * @return Java object
   */
  public <T> T fromJson( String data, Class<T> expected, JsonTypeResolver resolver ) {
    return fromJson( data, expected, null, resolver );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the JSON data
   * @param type        the type
   * @return Java object
   */
  public <T> T fromJson( String data, Type type ) {
    return fromJson( data, type, null, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the JSON data
   * @param type        the type
   * @param extraFields the list of fields which are not inside the Java object
   * @return Java object
   */
  public <T> T fromJson( String data, Type type, Map<Object, Map<String, String>> extraFields ) {
    return fromJson( data, type, extraFields, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the JSON data
   * @param type        the type
   * @param extraFields the list of fields which are not inside the Java object
   * @param resolver    the type resolver or null
   * @return Java object
   */
  public <T> T fromJson( String data, Type type, Map<Object, Map<String, String>> extraFields,
                         JsonTypeResolver resolver ) {
    try {
      // Every exception, including an IOException, is wrapped by JsonException.create, so the
      // String overloads throw no checked exception.
      return fromJson( new FastStringReader( data), type, extraFields, resolver );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param expected    the expected Java class type
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Class<T> expected ) throws IOException {
    return fromJson( data, expected, null, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param expected    the expected Java class type
   * @param resolver    the SubTypeReader can return a other class
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Class<T> expected, JsonTypeResolver resolver ) throws IOException {
    return fromJson( data, expected, null, resolver );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param expected    the expected Java class type
   * @param extraFields the field which are not part of the translated object
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Class<T> expected, Map<Object, Map<String, String>> extraFields )
    throws IOException {
    return fromJson( data, expected, extraFields, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the JSON data
   * @param type        the type
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Type type ) throws IOException {
    return fromJson( data, type, null, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the JSON data
   * @param type        the type
   * @param resolver    the SubTypeReader can return a other class
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Type type, JsonTypeResolver resolver ) throws IOException {
    return fromJson( data, type, null, resolver );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param type        the type
   * @param extraFields the field which are not part of the translated object
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Type type, Map<Object, Map<String, String>> extraFields ) throws IOException {
    return fromJson( data, type, extraFields, null );
  }

  /**
   * Create a Java object from JSON.
   *
   * @param data        the JSON data
   * @param type        the type
   * @param extraFields the field which are not part of the translated object
   * @param resolver    the SubTypeReader can return a other class
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Type type, Map<Object, Map<String, String>> extraFields,
                         JsonTypeResolver resolver ) throws IOException {
    try {
      if( resolver == null ) {
        // This is the only place where a null resolver is replaced, and every fromJson overload
        // that has a resolver parameter ends here.
        resolver = JsonTypeResolver.DEFAULT;
      }
      JsonStreamReader reader = new JsonStreamReader( data, extraFields, resolver );
      // The cast to T is unchecked. A wrong type fails in the caller with a ClassCastException.
      return (T )reader.parseValue( type );
    } catch( IOException ex ) {
      // This clause must stay before catch(Exception) so I/O errors keep their type. Everything
      // else is wrapped.
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the JSON data
   * @param expected    the expected class type
   * @param generic     the generic parameter for the expected class type
   * @return Java object
   */
  public <T> T fromJson( String data, Class<T> expected, Type... generic ) {
    try {
      // A call without generic arguments resolves to the non-varargs overload instead.
      return fromJson( new FastStringReader( data), expected, generic );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a Java object from JSON.
   *
   * @param <T>         the returned type
   * @param data        the reader for the JSON data
   * @param expected    the expected class type
   * @param generic     the generic parameter for the expected class type
   * @return Java object
   * @throws IOException If an I/O error occurs
   */
  public <T> T fromJson( Reader data, Class<T> expected, Type... generic ) throws IOException {
    try {
      // This path always uses the default resolver and collects no extra fields.
      JsonStreamReader reader = new JsonStreamReader( data, null, JsonTypeResolver.DEFAULT );
      return (T )reader.parseValue( new JsonParameterizedType(expected, generic) );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a object array from JSON. The data must be an array.
   *
   * @param data        the JSON data
   * @param types       the expected class type of the array entries
   * @return Java object array
   * @exception IOException If an I/O error occurs
   */
  public Object[] fromJson( Reader data, Type[] types ) throws IOException {
    try {
      JsonStreamReader reader = new JsonStreamReader( data, null, JsonTypeResolver.DEFAULT );
      // Each array entry is parsed with its matching entry in types.
      return reader.parseArray( types );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a JSON string from a Java object.
   *
   * @param obj the JAva object
   * @return the JSON string
   */
  public String toJson( Object obj ) {
    StringBuilder sb = new StringBuilder();
    // This resolves to the StringBuilder overload, which throws no checked exception.
    toJson( obj, sb );
    return sb.toString();
  }

  /**
   * Create a JSON string from a Java object.
   *
   * @param obj the JAva object
   * @param out the Appendable
   * @exception IOException If an I/O error occurs
   */
  public void toJson( Object obj, Appendable out ) throws IOException {
    try {
      JsonTextWriter writer = new JsonTextWriter( out );
      writer.writeObject( obj );
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a JSON string from a Java object.
   *
   * @param obj the JAva object
   * @param out the StringBuilder
   */
  public void toJson( Object obj, StringBuilder out ) {
    try {
      // Same as the Appendable overload, but an IOException is wrapped too.
      JsonTextWriter writer = new JsonTextWriter( out );
      writer.writeObject( obj );
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Create a JSON string from a Java object.
   *
   * @param obj the JAva object
   * @param out the OutputStream
   * @exception IOException If an I/O error occurs
   */
  public void toJson( Object obj, OutputStream out ) throws IOException {
    UTF8StreamWriter writer = new UTF8StreamWriter( out );
    // A UTF8StreamWriter is an Appendable, so this resolves to the Appendable overload. It writes
    // straight to the stream, which stays open and belongs to the caller.
    toJson( obj, writer );
    try {
      // This only flushes the stream and does not write a pending high surrogate.
      writer.flush();
    } catch( IOException ex ) {
      throw ex;
    } catch( Exception ex ) {
      throw JsonException.create( ex );
    }
  }

  /**
   * Define how to get the sub type from an object.
   *
   * @param <T>             the type
   * @param clazz           the class
   * @param subTypeResolver the SubTypeResolver that can return a other class
   */
  public static <T> void registerTypeResolver( Class<T> clazz, JsonSubTypeResolver<T> subTypeResolver ) {
    // The resolver is stored in the TypeInfo of the class, not in a Json instance. BinaryReader
    // checks hasSubTypeResolver and reads such objects through PendingObject.
    TypeInfo typeInfo = TypeInfo.get( clazz );
    typeInfo.setSubTypeResolver( subTypeResolver );
  }
}
