package com.inet.lib.json;

/**
 * A exception is thrown by read errors or by errors during converting the data to a Java object.
 */
public class JsonException extends RuntimeException {

  JsonException( String message ) {
    super( message );
  }

  private JsonException( Throwable cause ) {
    super( cause );
  }

  static public JsonException create( Throwable cause ) {
    // Returned as is, so it is never wrapped twice.
    if( cause instanceof JsonException ) {
      return (JsonException )cause;
    }
    return new JsonException( cause );
  }
}
